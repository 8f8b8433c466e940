/*
 * Response with an overall INT32 result and a repeated INT32 detail_results list.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdDeleteRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * detail_results is a separate list, and nothing in this class matches its length or order to
	 * the sids sent in PB_SdDeleteReq. For example, three sids may come back with any number of
	 * entries.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> detail_results;

	public PB_SdDeleteRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdDeleteRsp> {
		private PB_SdDeleteRsp m;

		private PB_SdDeleteRsp m() {
			if (m == null) m = new PB_SdDeleteRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder detail_results(List<Integer> v) { m().detail_results = v; return this; }

		@Override
		public PB_SdDeleteRsp build() {
			return m();
		}
	}
}
