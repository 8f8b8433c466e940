/*
 * Posts one PB_ImGroupMessage together with an INT64 in_msg_id that is kept outside the message
 * body.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImPostGroupMsgReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long in_msg_id;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_ImGroupMessage msg;

	public PB_ImPostGroupMsgReq() {
		super(new Builder());
	}

	/**
	 * Every setter writes into the instance m() creates on first use, so setting in_msg_id and
	 * then msg yields the same object as the reverse order.
	 */
	public static final class Builder extends Message.Builder<PB_ImPostGroupMsgReq> {
		private PB_ImPostGroupMsgReq m;

		private PB_ImPostGroupMsgReq m() {
			if (m == null) m = new PB_ImPostGroupMsgReq();
			return m;
		}

		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }
		public Builder msg(PB_ImGroupMessage v) { m().msg = v; return this; }

		@Override
		public PB_ImPostGroupMsgReq build() {
			return m();
		}
	}
}
