/*
 * Sync report combining one INT64 in_msg_id with one PB_ImReportGroupSyncInfo per group, each
 * carrying that group's own in_msg_id.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImReportSyncInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long in_msg_id;

	/**
	 * Repeated nested messages; each list element is encoded as its own tag-2 entry, in list
	 * order.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImReportGroupSyncInfo> group_infos;

	public PB_ImReportSyncInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImReportSyncInfo> {
		private PB_ImReportSyncInfo m;

		private PB_ImReportSyncInfo m() {
			if (m == null) m = new PB_ImReportSyncInfo();
			return m;
		}

		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }
		public Builder group_infos(List<PB_ImReportGroupSyncInfo> v) { m().group_infos = v; return this; }

		@Override
		public PB_ImReportSyncInfo build() {
			return m();
		}
	}
}
