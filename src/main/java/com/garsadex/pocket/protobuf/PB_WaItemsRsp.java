/*
 * Wire response pairing a repeated list of PB_WaItem entries (tag 1) with an INT32 result code
 * (tag 2); the Builder sets both on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaItemsRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaItem> items;

	/** 结果码，0 为成功（应答总有内容） */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer result;

	public PB_WaItemsRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaItemsRsp> {
		private PB_WaItemsRsp m;

		private PB_WaItemsRsp m() {
			if (m == null) m = new PB_WaItemsRsp();
			return m;
		}

		/**
		 * Stores the given list as it is; if this setter is never called, items stays null rather
		 * than empty.
		 */
		public Builder items(List<PB_WaItem> v) { m().items = v; return this; }
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_WaItemsRsp build() {
			return m();
		}
	}
}
