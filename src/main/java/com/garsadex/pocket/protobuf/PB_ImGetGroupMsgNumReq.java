/*
 * Asks for a message count in one group: gid names the group, in_msg_id is a 64-bit message id,
 * and total_flag is an INT32.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImGetGroupMsgNumReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long gid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long in_msg_id;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer total_flag;

	public PB_ImGetGroupMsgNumReq() {
		super(new Builder());
	}

	/**
	 * m() creates the message only on the first setter or build() call, so calling build() with no
	 * setters yields an instance whose fields are all null.
	 */
	public static final class Builder extends Message.Builder<PB_ImGetGroupMsgNumReq> {
		private PB_ImGetGroupMsgNumReq m;

		private PB_ImGetGroupMsgNumReq m() {
			if (m == null) m = new PB_ImGetGroupMsgNumReq();
			return m;
		}

		public Builder gid(Long v) { m().gid = v; return this; }
		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }
		public Builder total_flag(Integer v) { m().total_flag = v; return this; }

		@Override
		public PB_ImGetGroupMsgNumReq build() {
			return m();
		}
	}
}
