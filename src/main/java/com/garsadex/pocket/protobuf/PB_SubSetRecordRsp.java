/*
 * Returns an int32 result and an int64 sub_time, the same name and type as
 * PB_Subscription.sub_time, through a Builder that lazily creates one message and returns it from
 * build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SubSetRecordRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long sub_time;

	public PB_SubSetRecordRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SubSetRecordRsp> {
		private PB_SubSetRecordRsp m;

		private PB_SubSetRecordRsp m() {
			if (m == null) m = new PB_SubSetRecordRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder sub_time(Long v) { m().sub_time = v; return this; }

		@Override
		public PB_SubSetRecordRsp build() {
			return m();
		}
	}
}
