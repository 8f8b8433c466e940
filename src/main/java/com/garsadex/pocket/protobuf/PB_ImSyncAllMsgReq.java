/*
 * Full sync request: a single in_msg_id plus one PB_ImSyncGroupMsgInfo per group, each giving that
 * group's own in_msg_id.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncAllMsgReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long in_msg_id;

	/**
	 * An empty list and a null list both encode to nothing, so the receiver cannot tell them
	 * apart.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImSyncGroupMsgInfo> in_group_infos;

	public PB_ImSyncAllMsgReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSyncAllMsgReq> {
		private PB_ImSyncAllMsgReq m;

		private PB_ImSyncAllMsgReq m() {
			if (m == null) m = new PB_ImSyncAllMsgReq();
			return m;
		}

		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }
		public Builder in_group_infos(List<PB_ImSyncGroupMsgInfo> v) { m().in_group_infos = v; return this; }

		@Override
		public PB_ImSyncAllMsgReq build() {
			return m();
		}
	}
}
