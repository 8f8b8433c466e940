/*
 * Holds an auto_sign flag and a list of PB_WaSignSettingItem, with the same two fields and tags as
 * PB_WaSignSettingSetReq, so the items of one can be passed to the other's Builder as they are.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignSettingRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BOOL)
	public Boolean auto_sign;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaSignSettingItem> items;

	public PB_WaSignSettingRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignSettingRsp> {
		private PB_WaSignSettingRsp m;

		/**
		 * Created once on first use and returned by build() without copying.
		 */
		private PB_WaSignSettingRsp m() {
			if (m == null) m = new PB_WaSignSettingRsp();
			return m;
		}

		public Builder auto_sign(Boolean v) { m().auto_sign = v; return this; }
		public Builder items(List<PB_WaSignSettingItem> v) { m().items = v; return this; }

		@Override
		public PB_WaSignSettingRsp build() {
			return m();
		}
	}
}
