/*
 * Shared reply holding only a result code, null until set; the Builder writes into one lazily
 * created instance and build() returns that same object, so later setter calls still change it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 只带结果码的应答（0 成功）
 */
public final class PB_ACResultRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_ACResultRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACResultRsp> {
		private PB_ACResultRsp m;

		private PB_ACResultRsp m() {
			if (m == null) m = new PB_ACResultRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_ACResultRsp build() {
			return m();
		}
	}
}
