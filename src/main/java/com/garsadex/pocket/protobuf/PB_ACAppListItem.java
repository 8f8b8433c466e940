/*
 * Describes one change in the app list, where type selects whether app or delid is meaningful;
 * nothing here checks that the filled field matches type.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 应用列表的一项：type 1 新增、2 修改（带 app）、3 删除（带 delid）
 */
public final class PB_ACAppListItem extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer type;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_ACApp app;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long delid;

	public PB_ACAppListItem() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppListItem> {
		private PB_ACAppListItem m;

		private PB_ACAppListItem m() {
			if (m == null) m = new PB_ACAppListItem();
			return m;
		}

		/**
		 * Setters may be called in any order and more than once; the last value set for a field
		 * wins.
		 */
		public Builder type(Integer v) { m().type = v; return this; }
		public Builder app(PB_ACApp v) { m().app = v; return this; }
		public Builder delid(Long v) { m().delid = v; return this; }

		@Override
		public PB_ACAppListItem build() {
			return m();
		}
	}
}
