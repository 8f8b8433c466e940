/*
 * Per-group sync report entry: a gid with its in_msg_id, both INT64, collected in
 * PB_ImReportSyncInfo.group_infos, in the same layout as PB_ImSyncGroupMsgInfo.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImReportGroupSyncInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long gid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long in_msg_id;

	public PB_ImReportGroupSyncInfo() {
		super(new Builder());
	}

	/**
	 * build() returns the cached instance, so changes made through this Builder after build() show
	 * up in the returned report.
	 */
	public static final class Builder extends Message.Builder<PB_ImReportGroupSyncInfo> {
		private PB_ImReportGroupSyncInfo m;

		private PB_ImReportGroupSyncInfo m() {
			if (m == null) m = new PB_ImReportGroupSyncInfo();
			return m;
		}

		public Builder gid(Long v) { m().gid = v; return this; }
		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }

		@Override
		public PB_ImReportGroupSyncInfo build() {
			return m();
		}
	}
}
