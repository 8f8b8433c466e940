/*
 * Wire message with one INT32 field, status (tag 1), and the code gives no meaning to its values;
 * status stays null unless the Builder's setter is called before build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaBindStatusRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer status;

	public PB_WaBindStatusRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaBindStatusRsp> {
		private PB_WaBindStatusRsp m;

		private PB_WaBindStatusRsp m() {
			if (m == null) m = new PB_WaBindStatusRsp();
			return m;
		}

		public Builder status(Integer v) { m().status = v; return this; }

		@Override
		public PB_WaBindStatusRsp build() {
			return m();
		}
	}
}
