/*
 * Wire response to a password change, carrying only a result code as a nullable Integer.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthModifyPasswordRsp extends Message {

	/**	
	 * 返回结果
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_AthModifyPasswordRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthModifyPasswordRsp> {
		private PB_AthModifyPasswordRsp m;

		private PB_AthModifyPasswordRsp m() {
			if (m == null) m = new PB_AthModifyPasswordRsp();
			return m;
		}

		/**
		 * A null result means the field was never set, which is distinct from any numeric code.
		 */
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_AthModifyPasswordRsp build() {
			return m();
		}
	}
}
