/*
 * Reply pairing an INT32 result with a repeated list of PB_ImReadStatus entries. Builder setters
 * write straight into one lazily made instance, and build() returns it without checking anything,
 * so unset fields stay null.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncReadStatusRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImReadStatus> reads;

	public PB_ImSyncReadStatusRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSyncReadStatusRsp> {
		/**
		 * Null until m() first runs; after that the same object is reused for the builder's whole
		 * life.
		 */
		private PB_ImSyncReadStatusRsp m;

		private PB_ImSyncReadStatusRsp m() {
			if (m == null) m = new PB_ImSyncReadStatusRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder reads(List<PB_ImReadStatus> v) { m().reads = v; return this; }

		@Override
		public PB_ImSyncReadStatusRsp build() {
			return m();
		}
	}
}
