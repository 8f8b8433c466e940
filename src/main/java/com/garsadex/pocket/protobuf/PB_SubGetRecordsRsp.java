/*
 * Returns an int32 result, a list of PB_Subscription messages and a repeated int64 del_ids list,
 * through a Builder that lazily creates one message.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SubGetRecordsRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Subscription> subs;

	/**
	 * Tag 3 is an int64 list here but a PB_Subscription list in PB_SubGetRecordListRsp, so bytes
	 * from one cannot be decoded as the other field for field.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> del_ids;

	public PB_SubGetRecordsRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SubGetRecordsRsp> {
		private PB_SubGetRecordsRsp m;

		private PB_SubGetRecordsRsp m() {
			if (m == null) m = new PB_SubGetRecordsRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder subs(List<PB_Subscription> v) { m().subs = v; return this; }
		public Builder del_ids(List<Long> v) { m().del_ids = v; return this; }

		@Override
		public PB_SubGetRecordsRsp build() {
			return m();
		}
	}
}
