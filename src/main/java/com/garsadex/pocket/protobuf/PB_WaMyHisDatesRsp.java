/*
 * Wire response pairing a repeated list of PB_WaHisDate entries (tag 1) with an INT32 result code
 * (tag 2), set through a Builder on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaMyHisDatesRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaHisDate> dates;

	/** 结果码，0 为成功（应答总有内容） */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer result;

	public PB_WaMyHisDatesRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaMyHisDatesRsp> {
		private PB_WaMyHisDatesRsp m;

		private PB_WaMyHisDatesRsp m() {
			if (m == null) m = new PB_WaMyHisDatesRsp();
			return m;
		}

		/**
		 * Keeps the caller's list reference, so edits made to that list after this call appear in
		 * the built message.
		 */
		public Builder dates(List<PB_WaHisDate> v) { m().dates = v; return this; }
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_WaMyHisDatesRsp build() {
			return m();
		}
	}
}
