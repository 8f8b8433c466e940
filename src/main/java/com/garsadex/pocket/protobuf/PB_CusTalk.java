/*
 * Message with int64 id, customer_id, sales_id, created_by and created_time, a content string and
 * a repeated list of PB_Attachment messages. The Builder writes each value into one lazily created
 * instance and build() returns that instance, so later setter calls still change it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CusTalk extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long customer_id;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long sales_id;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String content;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long created_by;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long created_time;

	/**
	 * Each attachment is a full PB_Attachment whose value bytes travel inside this message, so a
	 * long list makes the encoded message large.
	 */
	@ProtoField(tag = 7, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> attachments;

	public PB_CusTalk() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CusTalk> {
		private PB_CusTalk m;

		private PB_CusTalk m() {
			if (m == null) m = new PB_CusTalk();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder customer_id(Long v) { m().customer_id = v; return this; }
		public Builder sales_id(Long v) { m().sales_id = v; return this; }
		public Builder content(String v) { m().content = v; return this; }
		public Builder created_by(Long v) { m().created_by = v; return this; }
		public Builder created_time(Long v) { m().created_time = v; return this; }
		public Builder attachments(List<PB_Attachment> v) { m().attachments = v; return this; }

		@Override
		public PB_CusTalk build() {
			return m();
		}
	}
}
