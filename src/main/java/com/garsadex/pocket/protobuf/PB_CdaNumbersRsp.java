/*
 * Response message with an int32 result and a repeated int64 numbers list, set through a Builder
 * that lazily creates one instance and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaNumbersRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * The list is stored by reference as given; nothing here ties its length to the number of
	 * ranges in a PB_CdaNumbersReq.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> numbers;

	public PB_CdaNumbersRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaNumbersRsp> {
		private PB_CdaNumbersRsp m;

		private PB_CdaNumbersRsp m() {
			if (m == null) m = new PB_CdaNumbersRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder numbers(List<Long> v) { m().numbers = v; return this; }

		@Override
		public PB_CdaNumbersRsp build() {
			return m();
		}
	}
}
