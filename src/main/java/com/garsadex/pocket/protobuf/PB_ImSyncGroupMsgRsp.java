/*
 * Carries an INT32 result and a repeated list of PB_ImGroupMessage entries. The nested Builder's
 * setters fill one lazily created instance, and build() hands back that same instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncGroupMsgRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImGroupMessage> msgs;

	public PB_ImSyncGroupMsgRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSyncGroupMsgRsp> {
		private PB_ImSyncGroupMsgRsp m;

		private PB_ImSyncGroupMsgRsp m() {
			if (m == null) m = new PB_ImSyncGroupMsgRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		/**
		 * Stores the caller's list reference as it is, so later changes to that list show in the
		 * message.
		 */
		public Builder msgs(List<PB_ImGroupMessage> v) { m().msgs = v; return this; }

		@Override
		public PB_ImSyncGroupMsgRsp build() {
			return m();
		}
	}
}
