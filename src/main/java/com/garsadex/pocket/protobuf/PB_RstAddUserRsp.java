/*
 * Reply with an INT32 result and a repeated INT32 statuses list.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 各帐号的状态(PB_RstAccountStatus 的序号), 与请求中的帐号一一对应
 */
public final class PB_RstAddUserRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Stored as INT32 rather than as PB_RstAccountStatus, so the reader maps each number itself:
	 * for example, 2 corresponds to SAME_AUTH_DOMAIN, and any value above 3 has no matching
	 * constant.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> statuses;

	public PB_RstAddUserRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstAddUserRsp> {
		private PB_RstAddUserRsp m;

		private PB_RstAddUserRsp m() {
			if (m == null) m = new PB_RstAddUserRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder statuses(List<Integer> v) { m().statuses = v; return this; }

		@Override
		public PB_RstAddUserRsp build() {
			return m();
		}
	}
}
