/*
 * One entry with five fields: an INT64 apply_id, username and phone strings, an INT32 status and
 * an INT64 apply_time. PB_RstSyncJoinApplyRsp returns a list of these.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstJoinApply extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long apply_id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String username;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String phone;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer status;

	/**
	 * apply_time is a raw 64-bit number, and this class fixes no unit or epoch for it. Converting
	 * it to a date depends on what the sender put in.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long apply_time;

	public PB_RstJoinApply() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstJoinApply> {
		private PB_RstJoinApply m;

		private PB_RstJoinApply m() {
			if (m == null) m = new PB_RstJoinApply();
			return m;
		}

		public Builder apply_id(Long v) { m().apply_id = v; return this; }
		public Builder username(String v) { m().username = v; return this; }
		public Builder phone(String v) { m().phone = v; return this; }
		public Builder status(Integer v) { m().status = v; return this; }
		public Builder apply_time(Long v) { m().apply_time = v; return this; }

		@Override
		public PB_RstJoinApply build() {
			return m();
		}
	}
}
