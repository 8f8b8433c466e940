package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RecommendGetRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_RecommendGetRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RecommendGetRsp> {
		private PB_RecommendGetRsp m;

		private PB_RecommendGetRsp m() {
			if (m == null) m = new PB_RecommendGetRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_RecommendGetRsp build() {
			return m();
		}
	}
}
