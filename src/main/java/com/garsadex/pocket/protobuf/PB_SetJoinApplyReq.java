/*
 * Applies one PB_Action to a repeated list of int64 apply_ids in a single request. The nested enum
 * fixes the wire values, and the Builder fills one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoEnum;
import com.squareup.wire.ProtoField;

public final class PB_SetJoinApplyReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> apply_ids;

	@ProtoField(tag = 2, type = Message.Datatype.ENUM)
	public PB_Action action;

	public PB_SetJoinApplyReq() {
		super(new Builder());
	}

	public enum PB_Action {
		@ProtoEnum(0) ACCEPT,
		@ProtoEnum(1) REJECT
	}

	public static final class Builder extends Message.Builder<PB_SetJoinApplyReq> {
		private PB_SetJoinApplyReq m;

		private PB_SetJoinApplyReq m() {
			if (m == null) m = new PB_SetJoinApplyReq();
			return m;
		}

		public Builder apply_ids(List<Long> v) { m().apply_ids = v; return this; }
		public Builder action(PB_Action v) { m().action = v; return this; }

		@Override
		public PB_SetJoinApplyReq build() {
			return m();
		}
	}
}
