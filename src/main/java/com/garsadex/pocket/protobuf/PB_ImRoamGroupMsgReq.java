/*
 * Roam request for group gid with an INT64 start_id and an INT32 count; its reply,
 * PB_ImRoamGroupMsgRsp, carries a next_id of the same INT64 type.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImRoamGroupMsgReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long gid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long start_id;

	/**
	 * INT32 with no range limit here, so zero or negative values are sent as given.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer count;

	public PB_ImRoamGroupMsgReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImRoamGroupMsgReq> {
		private PB_ImRoamGroupMsgReq m;

		private PB_ImRoamGroupMsgReq m() {
			if (m == null) m = new PB_ImRoamGroupMsgReq();
			return m;
		}

		public Builder gid(Long v) { m().gid = v; return this; }
		public Builder start_id(Long v) { m().start_id = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }

		@Override
		public PB_ImRoamGroupMsgReq build() {
			return m();
		}
	}
}
