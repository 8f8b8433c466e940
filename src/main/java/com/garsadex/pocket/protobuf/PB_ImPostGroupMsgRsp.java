/*
 * Post reply with an INT32 result and a 64-bit msg_id; it has the same field layout as
 * PB_ImPostUserMsgRsp, so the bytes of one decode as the other.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImPostGroupMsgRsp extends Message {

	/**
	 * Result code as a boxed Integer; null means the field was absent.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long msg_id;

	public PB_ImPostGroupMsgRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImPostGroupMsgRsp> {
		private PB_ImPostGroupMsgRsp m;

		private PB_ImPostGroupMsgRsp m() {
			if (m == null) m = new PB_ImPostGroupMsgRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder msg_id(Long v) { m().msg_id = v; return this; }

		@Override
		public PB_ImPostGroupMsgRsp build() {
			return m();
		}
	}
}
