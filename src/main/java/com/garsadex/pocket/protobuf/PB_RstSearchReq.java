/*
 * Search request with a keyword string, an INT64 max_id, an INT32 limit, a repeated INT64
 * excluded_ids list and a nested PB_PersonContral. All of them are set through the chained
 * Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 在服务端按关键字搜索公司成员
 */
public final class PB_RstSearchReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String keyword;

	/**
	 * max_id and limit are independent boxed values. Leaving either unset keeps it null, which is
	 * a different state from zero.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long max_id;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer limit;

	/**
	 * excluded_ids is kept as the caller's list. An empty list and null are both possible, and
	 * they are distinct in Java.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> excluded_ids;

	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE)
	public PB_PersonContral control;

	public PB_RstSearchReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstSearchReq> {
		private PB_RstSearchReq m;

		private PB_RstSearchReq m() {
			if (m == null) m = new PB_RstSearchReq();
			return m;
		}

		public Builder keyword(String v) { m().keyword = v; return this; }
		public Builder max_id(Long v) { m().max_id = v; return this; }
		public Builder limit(Integer v) { m().limit = v; return this; }
		public Builder excluded_ids(List<Long> v) { m().excluded_ids = v; return this; }
		public Builder control(PB_PersonContral v) { m().control = v; return this; }

		@Override
		public PB_RstSearchReq build() {
			return m();
		}
	}
}
