/*
 * Answers an agent request with a result code and its own list of PB_AgentItem entries, each of
 * which also has a result field; the Builder fills one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AgentRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_AgentItem> items;

	public PB_AgentRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AgentRsp> {
		private PB_AgentRsp m;

		private PB_AgentRsp m() {
			if (m == null) m = new PB_AgentRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		/**
		 * Stores the list as passed; null leaves items null.
		 */
		public Builder items(List<PB_AgentItem> v) { m().items = v; return this; }

		@Override
		public PB_AgentRsp build() {
			return m();
		}
	}
}
