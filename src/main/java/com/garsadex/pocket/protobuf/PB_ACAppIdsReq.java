/*
 * Sends a repeated list of 64-bit app ids; the Builder writes into one lazily made instance that
 * build() returns unchanged.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 按应用 id 的请求：开通、关闭应用（appids），取应用详情、第三方信息（第一个 id）
 */
public final class PB_ACAppIdsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> appids;

	public PB_ACAppIdsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppIdsReq> {
		private PB_ACAppIdsReq m;

		private PB_ACAppIdsReq m() {
			if (m == null) m = new PB_ACAppIdsReq();
			return m;
		}

		/**
		 * A null list leaves appids unset; the list object is stored, not copied.
		 */
		public Builder appids(List<Long> v) { m().appids = v; return this; }

		@Override
		public PB_ACAppIdsReq build() {
			return m();
		}
	}
}
