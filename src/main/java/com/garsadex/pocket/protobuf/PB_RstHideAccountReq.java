/*
 * Request carrying a repeated INT64 pids list under tag 1 and a repeated INT32 hides list under
 * tag 2, through the chained Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstHideAccountReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> pids;

	/**
	 * hides holds integers, not Booleans, and nothing in this class ties its length or order to
	 * pids.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> hides;

	public PB_RstHideAccountReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstHideAccountReq> {
		private PB_RstHideAccountReq m;

		private PB_RstHideAccountReq m() {
			if (m == null) m = new PB_RstHideAccountReq();
			return m;
		}

		public Builder pids(List<Long> v) { m().pids = v; return this; }
		public Builder hides(List<Integer> v) { m().hides = v; return this; }

		@Override
		public PB_RstHideAccountReq build() {
			return m();
		}
	}
}
