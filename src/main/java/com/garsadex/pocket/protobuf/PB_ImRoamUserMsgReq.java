/*
 * Roam request keyed by pid, with start_id and count, mirroring PB_ImRoamGroupMsgReq tag for tag
 * but with pid in place of gid.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImRoamUserMsgReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long start_id;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer count;

	public PB_ImRoamUserMsgReq() {
		super(new Builder());
	}

	/**
	 * Each setter writes through m(), so the first call to any setter or to build() creates the
	 * request, and later calls reuse it.
	 */
	public static final class Builder extends Message.Builder<PB_ImRoamUserMsgReq> {
		private PB_ImRoamUserMsgReq m;

		private PB_ImRoamUserMsgReq m() {
			if (m == null) m = new PB_ImRoamUserMsgReq();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder start_id(Long v) { m().start_id = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }

		@Override
		public PB_ImRoamUserMsgReq build() {
			return m();
		}
	}
}
