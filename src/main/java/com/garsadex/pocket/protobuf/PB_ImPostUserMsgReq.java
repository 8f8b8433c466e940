/*
 * Posting request for a PB_ImUserMessage, laid out like PB_ImPostGroupMsgReq with in_msg_id at tag
 * 1 and the message at tag 2.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImPostUserMsgReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long in_msg_id;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_ImUserMessage msg;

	public PB_ImPostUserMsgReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImPostUserMsgReq> {
		private PB_ImPostUserMsgReq m;

		private PB_ImPostUserMsgReq m() {
			if (m == null) m = new PB_ImPostUserMsgReq();
			return m;
		}

		/**
		 * Takes a Long, so passing null clears an earlier value instead of writing 0.
		 */
		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }
		public Builder msg(PB_ImUserMessage v) { m().msg = v; return this; }

		@Override
		public PB_ImPostUserMsgReq build() {
			return m();
		}
	}
}
