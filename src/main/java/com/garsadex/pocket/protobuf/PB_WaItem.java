/*
 * Wire message for one listed item: server_id, name, a PB_WaMode mode, member_count, update_time
 * and a nested PB_WaItemSetReq as rule. PB_WaItemsRsp carries a repeated list of these, and the
 * Builder sets each field on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaItem extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 3, type = Message.Datatype.ENUM)
	public PB_WaMode mode;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer member_count;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long update_time;

	/**
	 * Embeds the whole PB_WaItemSetReq message, which has its own server_id field alongside this
	 * item's server_id at tag 1; nothing here makes the two agree.
	 */
	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE)
	public PB_WaItemSetReq rule;

	public PB_WaItem() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaItem> {
		private PB_WaItem m;

		private PB_WaItem m() {
			if (m == null) m = new PB_WaItem();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder mode(PB_WaMode v) { m().mode = v; return this; }
		public Builder member_count(Integer v) { m().member_count = v; return this; }
		public Builder update_time(Long v) { m().update_time = v; return this; }
		public Builder rule(PB_WaItemSetReq v) { m().rule = v; return this; }

		@Override
		public PB_WaItem build() {
			return m();
		}
	}
}
