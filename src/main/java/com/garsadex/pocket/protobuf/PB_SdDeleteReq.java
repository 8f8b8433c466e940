/*
 * Request carrying a repeated INT64 sids list under tag 1.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdDeleteReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> sids;

	public PB_SdDeleteReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdDeleteReq> {
		private PB_SdDeleteReq m;

		private PB_SdDeleteReq m() {
			if (m == null) m = new PB_SdDeleteReq();
			return m;
		}

		/**
		 * The list is stored as passed, so an empty or null list builds without error and
		 * duplicates are kept.
		 */
		public Builder sids(List<Long> v) { m().sids = v; return this; }

		@Override
		public PB_SdDeleteReq build() {
			return m();
		}
	}
}
