/*
 * Sends an auto_sign flag and a list of PB_WaSignSettingItem, matching PB_WaSignSettingRsp field
 * for field.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignSettingSetReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BOOL)
	public Boolean auto_sign;

	/**
	 * The Builder keeps the caller's list itself, so the same list object may end up shared with a
	 * response it came from.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaSignSettingItem> items;

	public PB_WaSignSettingSetReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignSettingSetReq> {
		private PB_WaSignSettingSetReq m;

		/**
		 * Lazily creates the request on the first setter or build() call.
		 */
		private PB_WaSignSettingSetReq m() {
			if (m == null) m = new PB_WaSignSettingSetReq();
			return m;
		}

		public Builder auto_sign(Boolean v) { m().auto_sign = v; return this; }
		public Builder items(List<PB_WaSignSettingItem> v) { m().items = v; return this; }

		@Override
		public PB_WaSignSettingSetReq build() {
			return m();
		}
	}
}
