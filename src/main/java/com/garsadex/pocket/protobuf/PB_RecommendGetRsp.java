/*
 * Reply with an INT32 result, a count and an optional nested PB_RecommendInfo. The Builder sets
 * them on one lazily created instance and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RecommendGetRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/** 已推荐成功的人数 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer count;

	/** 推荐配置, 只在服务端版本高于请求中的版本时给出 */
	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE)
	public PB_RecommendInfo info;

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
		public Builder count(Integer v) { m().count = v; return this; }
		/**
		 * Passing null leaves info out, so the reply then carries only result and count.
		 */
		public Builder info(PB_RecommendInfo v) { m().info = v; return this; }

		@Override
		public PB_RecommendGetRsp build() {
			return m();
		}
	}
}
