/*
 * Returns a result code plus change items for the app list, each item saying whether an app was
 * added, modified or deleted; the Builder lazily creates one instance and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 获取我的应用的应答：本地已有版本之外的变化
 */
public final class PB_ACAppGetListRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ACAppListItem> items;

	public PB_ACAppGetListRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppGetListRsp> {
		private PB_ACAppGetListRsp m;

		private PB_ACAppGetListRsp m() {
			if (m == null) m = new PB_ACAppGetListRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		/**
		 * Keeps the passed list itself, so later changes to that list show in the built message.
		 */
		public Builder items(List<PB_ACAppListItem> v) { m().items = v; return this; }

		@Override
		public PB_ACAppGetListRsp build() {
			return m();
		}
	}
}
