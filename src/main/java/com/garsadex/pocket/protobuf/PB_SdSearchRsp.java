/*
 * Holds just an int32 result, set through a lazily created Builder. If result() is never called,
 * build() returns a message whose result stays null rather than zero.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdSearchRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_SdSearchRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdSearchRsp> {
		private PB_SdSearchRsp m;

		private PB_SdSearchRsp m() {
			if (m == null) m = new PB_SdSearchRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_SdSearchRsp build() {
			return m();
		}
	}
}
