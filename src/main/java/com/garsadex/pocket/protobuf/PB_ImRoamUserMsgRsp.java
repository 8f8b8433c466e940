/*
 * Roam reply for user messages, with result, msgs and next_id at tags 1 to 3, laid out like
 * PB_ImRoamGroupMsgRsp but with PB_ImUserMessage elements.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImRoamUserMsgRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * When unset, this stays null rather than an empty list, so iterate only after a null check.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImUserMessage> msgs;

	/**
	 * INT64 next_id, boxed so that a missing value is null, not 0.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long next_id;

	public PB_ImRoamUserMsgRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImRoamUserMsgRsp> {
		private PB_ImRoamUserMsgRsp m;

		private PB_ImRoamUserMsgRsp m() {
			if (m == null) m = new PB_ImRoamUserMsgRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder msgs(List<PB_ImUserMessage> v) { m().msgs = v; return this; }
		public Builder next_id(Long v) { m().next_id = v; return this; }

		@Override
		public PB_ImRoamUserMsgRsp build() {
			return m();
		}
	}
}
