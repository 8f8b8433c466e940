/*
 * Response holding two 32-bit integers, result under tag 1 and need_transfer under tag 2. The
 * Builder fills one lazily created instance, and build() hands that instance back.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstCheckTransferRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * need_transfer is an Integer, not a Boolean, so callers compare numbers. If it was never set,
	 * unboxing it throws NullPointerException.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer need_transfer;

	public PB_RstCheckTransferRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstCheckTransferRsp> {
		private PB_RstCheckTransferRsp m;

		private PB_RstCheckTransferRsp m() {
			if (m == null) m = new PB_RstCheckTransferRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder need_transfer(Integer v) { m().need_transfer = v; return this; }

		@Override
		public PB_RstCheckTransferRsp build() {
			return m();
		}
	}
}
