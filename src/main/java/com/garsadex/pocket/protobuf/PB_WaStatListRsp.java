/*
 * Returns PB_WaSignRecord entries and PB_WaPosition entries as two separate repeated fields;
 * nothing here links an item in one list to an item in the other.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaStatListRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaSignRecord> records;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaPosition> positions;

	public PB_WaStatListRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaStatListRsp> {
		private PB_WaStatListRsp m;

		/**
		 * Creates the response once and returns it from build().
		 */
		private PB_WaStatListRsp m() {
			if (m == null) m = new PB_WaStatListRsp();
			return m;
		}

		public Builder records(List<PB_WaSignRecord> v) { m().records = v; return this; }
		public Builder positions(List<PB_WaPosition> v) { m().positions = v; return this; }

		@Override
		public PB_WaStatListRsp build() {
			return m();
		}
	}
}
