/*
 * Company-settings change request: domain_set holds the new values, and contral says whether all
 * of them or only the flagged ones take effect.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 修改公司设置的请求, 应答为 PB_RstResultRsp
 */
public final class PB_DomainSetReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_DomainSet domain_set;

	/**
	 * With op 1 and only hide_account flagged 1, the organization value in domain_set is sent but
	 * not applied.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_DomainSetContral contral;

	public PB_DomainSetReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_DomainSetReq> {
		private PB_DomainSetReq m;

		private PB_DomainSetReq m() {
			if (m == null) m = new PB_DomainSetReq();
			return m;
		}

		public Builder domain_set(PB_DomainSet v) { m().domain_set = v; return this; }
		public Builder contral(PB_DomainSetContral v) { m().contral = v; return this; }

		@Override
		public PB_DomainSetReq build() {
			return m();
		}
	}
}
