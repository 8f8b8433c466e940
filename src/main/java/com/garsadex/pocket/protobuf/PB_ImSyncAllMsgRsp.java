/*
 * Full sync reply that splits messages into user_msgs and group_msgs next to an INT32 result; each
 * list uses the same message types as the post and roam messages.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncAllMsgRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImUserMessage> user_msgs;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImGroupMessage> group_msgs;

	public PB_ImSyncAllMsgRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSyncAllMsgRsp> {
		private PB_ImSyncAllMsgRsp m;

		private PB_ImSyncAllMsgRsp m() {
			if (m == null) m = new PB_ImSyncAllMsgRsp();
			return m;
		}

		/**
		 * All three setters target the one instance from m(), so setting user_msgs twice keeps
		 * only the second list.
		 */
		public Builder result(Integer v) { m().result = v; return this; }
		public Builder user_msgs(List<PB_ImUserMessage> v) { m().user_msgs = v; return this; }
		public Builder group_msgs(List<PB_ImGroupMessage> v) { m().group_msgs = v; return this; }

		@Override
		public PB_ImSyncAllMsgRsp build() {
			return m();
		}
	}
}
