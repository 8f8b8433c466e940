/*
 * Selector for a company-settings change: op holds a PB_DomainSetContralType value for all or
 * part, and in part mode each INT32 flag equal to 1 marks the same-named PB_DomainSet field to
 * apply.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 修改公司设置时选中的项: op 为 PB_DomainSetContralType 的序号, 部分修改时值为 1 的项才被修改
 */
public final class PB_DomainSetContral extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer op;

	/**
	 * A flag, not the name itself; PB_DomainSet carries the organization text as a STRING.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer organization;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer hide_account;

	public PB_DomainSetContral() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_DomainSetContral> {
		private PB_DomainSetContral m;

		private PB_DomainSetContral m() {
			if (m == null) m = new PB_DomainSetContral();
			return m;
		}

		public Builder op(Integer v) { m().op = v; return this; }
		public Builder organization(Integer v) { m().organization = v; return this; }
		public Builder hide_account(Integer v) { m().hide_account = v; return this; }

		@Override
		public PB_DomainSetContral build() {
			return m();
		}
	}
}
