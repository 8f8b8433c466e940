/*
 * Describes one channel relation: a channel name, an INT32 relate_type, a unique_code, an admin
 * flag, a mobile string and a 64-bit did. Chained Builder calls set the fields, each writing into
 * the single instance that m() creates on first use.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtChannelRelate extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String channel;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer relate_type;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String unique_code;

	/**
	 * Boolean rather than boolean, so null means the flag was never set, which is not the same as
	 * false.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.BOOL)
	public Boolean admin;

	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String mobile;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long did;

	public PB_OprtChannelRelate() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtChannelRelate> {
		private PB_OprtChannelRelate m;

		private PB_OprtChannelRelate m() {
			if (m == null) m = new PB_OprtChannelRelate();
			return m;
		}

		public Builder channel(String v) { m().channel = v; return this; }
		public Builder relate_type(Integer v) { m().relate_type = v; return this; }
		public Builder unique_code(String v) { m().unique_code = v; return this; }
		public Builder admin(Boolean v) { m().admin = v; return this; }
		public Builder mobile(String v) { m().mobile = v; return this; }
		/**
		 * Every Builder method returns this, so calls chain in any order before build().
		 */
		public Builder did(Long v) { m().did = v; return this; }

		@Override
		public PB_OprtChannelRelate build() {
			return m();
		}
	}
}
