/*
 * One setting entry: an INT32 type, an enabled flag, INT32 begin and end values and an INT32
 * sign_mode. Lists of it travel in both PB_WaSignSettingRsp and PB_WaSignSettingSetReq.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignSettingItem extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer type;

	@ProtoField(tag = 2, type = Message.Datatype.BOOL)
	public Boolean enabled;

	/**
	 * begin_value and end_value are separate ints with no ordering check, so nothing here stops
	 * begin being above end.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer begin_value;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer end_value;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer sign_mode;

	public PB_WaSignSettingItem() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignSettingItem> {
		private PB_WaSignSettingItem m;

		/**
		 * Lazily creates the entry; build() returns the same object the setters filled.
		 */
		private PB_WaSignSettingItem m() {
			if (m == null) m = new PB_WaSignSettingItem();
			return m;
		}

		public Builder type(Integer v) { m().type = v; return this; }
		public Builder enabled(Boolean v) { m().enabled = v; return this; }
		public Builder begin_value(Integer v) { m().begin_value = v; return this; }
		public Builder end_value(Integer v) { m().end_value = v; return this; }
		public Builder sign_mode(Integer v) { m().sign_mode = v; return this; }

		@Override
		public PB_WaSignSettingItem build() {
			return m();
		}
	}
}
