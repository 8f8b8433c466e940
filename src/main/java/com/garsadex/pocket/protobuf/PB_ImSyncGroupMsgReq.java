/*
 * Group sync request with six fields: the ids did, pid and gid, an INT32 count, an INT64
 * in_msg_id, and a PB_ImSyncGroupType mode stored as an enum. Like the other messages, it is
 * filled through a Builder that lazily creates one instance and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncGroupMsgReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long gid;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long in_msg_id;

	/**
	 * ENUM field, so it holds a PB_ImSyncGroupType constant; a null here leaves the mode out of
	 * the encoding.
	 */
	@ProtoField(tag = 6, type = Message.Datatype.ENUM)
	public PB_ImSyncGroupType type;

	public PB_ImSyncGroupMsgReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSyncGroupMsgReq> {
		private PB_ImSyncGroupMsgReq m;

		private PB_ImSyncGroupMsgReq m() {
			if (m == null) m = new PB_ImSyncGroupMsgReq();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder gid(Long v) { m().gid = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder in_msg_id(Long v) { m().in_msg_id = v; return this; }
		public Builder type(PB_ImSyncGroupType v) { m().type = v; return this; }

		@Override
		public PB_ImSyncGroupMsgReq build() {
			return m();
		}
	}
}
