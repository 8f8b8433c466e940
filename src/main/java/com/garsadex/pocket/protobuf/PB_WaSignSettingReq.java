/*
 * Request with a single sync_auto_sign flag, paired by name with PB_WaSignSettingRsp; a null flag
 * is left out of the encoding rather than sent as false.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignSettingReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BOOL)
	public Boolean sync_auto_sign;

	public PB_WaSignSettingReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignSettingReq> {
		private PB_WaSignSettingReq m;

		private PB_WaSignSettingReq m() {
			if (m == null) m = new PB_WaSignSettingReq();
			return m;
		}

		public Builder sync_auto_sign(Boolean v) { m().sync_auto_sign = v; return this; }

		@Override
		public PB_WaSignSettingReq build() {
			return m();
		}
	}
}
