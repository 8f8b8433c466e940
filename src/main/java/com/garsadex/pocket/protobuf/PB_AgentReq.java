/*
 * Sends an agent request type with a list of PB_AgentItem entries; the Builder lazily makes one
 * message and build() returns it each time it is called.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AgentReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer type;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_AgentItem> items;

	public PB_AgentReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AgentReq> {
		private PB_AgentReq m;

		private PB_AgentReq m() {
			if (m == null) m = new PB_AgentReq();
			return m;
		}

		public Builder type(Integer v) { m().type = v; return this; }
		/**
		 * The list is kept by reference, so adding items after build() changes the message.
		 */
		public Builder items(List<PB_AgentItem> v) { m().items = v; return this; }

		@Override
		public PB_AgentReq build() {
			return m();
		}
	}
}
