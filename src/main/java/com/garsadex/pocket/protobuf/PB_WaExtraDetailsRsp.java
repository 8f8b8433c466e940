/*
 * Wire response pairing a repeated list of PB_WaExtraDetail records (tag 1) with an INT32 result
 * code (tag 2); the Builder sets both on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaExtraDetailsRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaExtraDetail> details;

	/** 结果码，0 为成功（应答总有内容） */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer result;

	public PB_WaExtraDetailsRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaExtraDetailsRsp> {
		private PB_WaExtraDetailsRsp m;

		private PB_WaExtraDetailsRsp m() {
			if (m == null) m = new PB_WaExtraDetailsRsp();
			return m;
		}

		/**
		 * Keeps the given list reference; if details is never set it reads as null, not as an
		 * empty list.
		 */
		public Builder details(List<PB_WaExtraDetail> v) { m().details = v; return this; }
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_WaExtraDetailsRsp build() {
			return m();
		}
	}
}
