/*
 * Request for follow-ups of others, carrying a follow-up kind, a 64-bit etime and an INT32 count.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_GetFollowupsOfOthersReq extends Message {

	/**
	 * Declared as ENUM, so the field takes a PB_FollowUpType constant directly instead of the raw
	 * int used by the status and op fields elsewhere.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public PB_FollowUpType type;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long etime;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer count;

	public PB_GetFollowupsOfOthersReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_GetFollowupsOfOthersReq> {
		private PB_GetFollowupsOfOthersReq m;

		private PB_GetFollowupsOfOthersReq m() {
			if (m == null) m = new PB_GetFollowupsOfOthersReq();
			return m;
		}

		public Builder type(PB_FollowUpType v) { m().type = v; return this; }
		public Builder etime(Long v) { m().etime = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }

		@Override
		public PB_GetFollowupsOfOthersReq build() {
			return m();
		}
	}
}
