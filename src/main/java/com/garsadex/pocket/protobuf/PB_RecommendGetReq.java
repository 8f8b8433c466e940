/*
 * Request with a single INT32 version field, built by a Builder that returns its one instance;
 * leaving version null sends no version at all.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RecommendGetReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer version;

	public PB_RecommendGetReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RecommendGetReq> {
		private PB_RecommendGetReq m;

		private PB_RecommendGetReq m() {
			if (m == null) m = new PB_RecommendGetReq();
			return m;
		}

		/**
		 * Returns this so the call can chain straight into build().
		 */
		public Builder version(Integer v) { m().version = v; return this; }

		@Override
		public PB_RecommendGetReq build() {
			return m();
		}
	}
}
