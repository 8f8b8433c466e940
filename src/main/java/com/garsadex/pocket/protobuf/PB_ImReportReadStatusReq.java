/*
 * Reports a read_msg_id for a pid, sharing tags and types with PB_ImReadStatus and
 * PB_ImPushReadStatus.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImReportReadStatusReq extends Message {

	/**
	 * Tag 1 must stay an INT64 pid for this layout to remain interchangeable with the other two
	 * read-status messages.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long read_msg_id;

	public PB_ImReportReadStatusReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImReportReadStatusReq> {
		private PB_ImReportReadStatusReq m;

		private PB_ImReportReadStatusReq m() {
			if (m == null) m = new PB_ImReportReadStatusReq();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder read_msg_id(Long v) { m().read_msg_id = v; return this; }

		@Override
		public PB_ImReportReadStatusReq build() {
			return m();
		}
	}
}
