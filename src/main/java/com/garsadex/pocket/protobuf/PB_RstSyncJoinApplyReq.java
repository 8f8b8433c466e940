/*
 * Request with a single INT64 version under tag 1.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstSyncJoinApplyReq extends Message {

	/**
	 * Declared Long to match version in PB_RstSyncJoinApplyRsp, so a version returned there can be
	 * stored and sent back here without narrowing.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long version;

	public PB_RstSyncJoinApplyReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstSyncJoinApplyReq> {
		private PB_RstSyncJoinApplyReq m;

		private PB_RstSyncJoinApplyReq m() {
			if (m == null) m = new PB_RstSyncJoinApplyReq();
			return m;
		}

		public Builder version(Long v) { m().version = v; return this; }

		@Override
		public PB_RstSyncJoinApplyReq build() {
			return m();
		}
	}
}
