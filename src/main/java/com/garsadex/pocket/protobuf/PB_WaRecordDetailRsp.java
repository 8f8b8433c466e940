/*
 * Response to PB_WaRecordDetailReq: a list of PB_Attachment and a PB_WaSignBoundType, which is
 * WA_BOUND_VALID or WA_BOUND_INVALID.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaRecordDetailRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> attachments;

	@ProtoField(tag = 2, type = Message.Datatype.ENUM)
	public PB_WaSignBoundType bound_type;

	public PB_WaRecordDetailRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaRecordDetailRsp> {
		private PB_WaRecordDetailRsp m;

		/**
		 * The first call creates the message; build() returns that same object instead of a copy.
		 */
		private PB_WaRecordDetailRsp m() {
			if (m == null) m = new PB_WaRecordDetailRsp();
			return m;
		}

		public Builder attachments(List<PB_Attachment> v) { m().attachments = v; return this; }
		public Builder bound_type(PB_WaSignBoundType v) { m().bound_type = v; return this; }

		@Override
		public PB_WaRecordDetailRsp build() {
			return m();
		}
	}
}
