/*
 * Sends a list of PB_Subscription messages with an int32 flag. Its Builder creates the message
 * lazily and build() hands back that instance, so the list stays the caller's own object.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SubGetRecordListReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Subscription> subs;

	/**
	 * flag is a plain int32 with no enum attached, so any value is encoded as given.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer flag;

	public PB_SubGetRecordListReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SubGetRecordListReq> {
		private PB_SubGetRecordListReq m;

		private PB_SubGetRecordListReq m() {
			if (m == null) m = new PB_SubGetRecordListReq();
			return m;
		}

		public Builder subs(List<PB_Subscription> v) { m().subs = v; return this; }
		public Builder flag(Integer v) { m().flag = v; return this; }

		@Override
		public PB_SubGetRecordListReq build() {
			return m();
		}
	}
}
