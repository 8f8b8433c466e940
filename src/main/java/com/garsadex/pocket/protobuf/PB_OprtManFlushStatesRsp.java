/*
 * Reply with an INT32 result, a repeated list of PB_OprtManDocInfo entries, a total_count and a
 * next_hash string. next_hash has the same STRING type as start_hash in PB_OprtManFlushStatesReq,
 * so it can be passed back in a later request unchanged.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManFlushStatesRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, label = Message.Label.REPEATED)
	public List<PB_OprtManDocInfo> doc_info;

	/**
	 * total_count is a separate field from doc_info, so it need not equal the size of that list.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer total_count;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String next_hash;

	public PB_OprtManFlushStatesRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManFlushStatesRsp> {
		private PB_OprtManFlushStatesRsp m;

		private PB_OprtManFlushStatesRsp m() {
			if (m == null) m = new PB_OprtManFlushStatesRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder doc_info(List<PB_OprtManDocInfo> v) { m().doc_info = v; return this; }
		public Builder total_count(Integer v) { m().total_count = v; return this; }
		public Builder next_hash(String v) { m().next_hash = v; return this; }

		@Override
		public PB_OprtManFlushStatesRsp build() {
			return m();
		}
	}
}
