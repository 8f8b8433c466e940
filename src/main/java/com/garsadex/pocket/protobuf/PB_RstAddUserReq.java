/*
 * Request with a name string and a repeated list of account strings, set through a Builder that
 * returns its single instance from build().
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 管理员以姓名和帐号(手机号)添加成员; 查询帐号状态时只带帐号
 */
public final class PB_RstAddUserReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String name;

	/**
	 * Repeated, so several accounts go in one request; each entry is a separate string, and
	 * nothing here checks its format.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> accounts;

	public PB_RstAddUserReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstAddUserReq> {
		private PB_RstAddUserReq m;

		private PB_RstAddUserReq m() {
			if (m == null) m = new PB_RstAddUserReq();
			return m;
		}

		public Builder name(String v) { m().name = v; return this; }
		public Builder accounts(List<String> v) { m().accounts = v; return this; }

		@Override
		public PB_RstAddUserReq build() {
			return m();
		}
	}
}
