/*
 * Per-group sync position: a gid with an INT64 in_msg_id, listed in
 * PB_ImSyncAllMsgReq.in_group_infos, with tags and types matching PB_ImReportGroupSyncInfo.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncGroupMsgInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long gid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long in_msg_id;

	public PB_ImSyncGroupMsgInfo() {
		super(new Builder());
	}

	/**
	 * build() returns the same object each time it is called on one Builder, not a new copy.
	 */
	public static final class Builder extends Message.Builder<PB_ImSyncGroupMsgInfo> {
		private PB_ImSyncGroupMsgInfo m;

		private PB_ImSyncGroupMsgInfo m() {
			if (m == null) m = new PB_ImSyncGroupMsgInfo();
			return m;
		}

		public Builder gid(Long v) { m().gid = v; return this; }
		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }

		@Override
		public PB_ImSyncGroupMsgInfo build() {
			return m();
		}
	}
}
