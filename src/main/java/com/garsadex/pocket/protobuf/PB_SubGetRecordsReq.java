/*
 * Sends only a repeated list of PB_Subscription messages. It is the same field at the same tag 1
 * as subs in PB_SubGetRecordListReq, but without the flag. The Builder lazily creates and returns
 * one instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SubGetRecordsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Subscription> subs;

	public PB_SubGetRecordsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SubGetRecordsReq> {
		private PB_SubGetRecordsReq m;

		private PB_SubGetRecordsReq m() {
			if (m == null) m = new PB_SubGetRecordsReq();
			return m;
		}

		public Builder subs(List<PB_Subscription> v) { m().subs = v; return this; }

		@Override
		public PB_SubGetRecordsReq build() {
			return m();
		}
	}
}
