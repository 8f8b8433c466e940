/*
 * Wire request for fetching the app list: a time-increment parameter plus the PB_ACApp entries
 * still waiting for update, built through a lazy Builder that returns the filled instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

/**
 * Fields are declared as tag 2 and then tag 1; the tags, not this order, decide the wire layout.
 */
public final class PB_ACAppGetListReq extends Message {

	/**
	 * 获取时间增量参数
	 */
	@ProtoField(tag = 2, type = Message.Datatype.UINT32)
	public Integer cdt;

	/**
	 * 更新请求时,同时携带的暂未更新的列表
	 */
	@ProtoField(tag = 1, label = Message.Label.REPEATED)
	public List<PB_ACApp> apps;

	public PB_ACAppGetListReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppGetListReq> {
		private PB_ACAppGetListReq m;

		private PB_ACAppGetListReq m() {
			if (m == null) m = new PB_ACAppGetListReq();
			return m;
		}

		public Builder cdt(Integer v) { m().cdt = v; return this; }
		/**
		 * Stores the caller's list reference directly; a null list leaves the repeated field
		 * unset.
		 */
		public Builder apps(List<PB_ACApp> v) { m().apps = v; return this; }

		@Override
		public PB_ACAppGetListReq build() {
			return m();
		}
	}
}
