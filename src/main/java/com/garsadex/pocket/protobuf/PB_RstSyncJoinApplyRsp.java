/*
 * Response carrying an INT32 result, an INT64 version and a list of PB_RstJoinApply entries, built
 * through the single-instance Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstSyncJoinApplyRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * This version is INT64 while the organization and person messages use INT32. Code handling
	 * both must not narrow this one to int.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long version;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstJoinApply> applies;

	public PB_RstSyncJoinApplyRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstSyncJoinApplyRsp> {
		private PB_RstSyncJoinApplyRsp m;

		private PB_RstSyncJoinApplyRsp m() {
			if (m == null) m = new PB_RstSyncJoinApplyRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder version(Long v) { m().version = v; return this; }
		public Builder applies(List<PB_RstJoinApply> v) { m().applies = v; return this; }

		@Override
		public PB_RstSyncJoinApplyRsp build() {
			return m();
		}
	}
}
