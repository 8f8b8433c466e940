/*
 * Returns an int32 result together with one nested PB_SrvmapDomain. The Builder stores the given
 * domain object by reference, and build() returns the lazily created message.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 查询公司(域)信息的应答
 */
public final class PB_SrvmapDomainFindRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * smdom is null unless smdom() is called, so readers must check it before reading its did or
	 * name.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_SrvmapDomain smdom;

	public PB_SrvmapDomainFindRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SrvmapDomainFindRsp> {
		private PB_SrvmapDomainFindRsp m;

		private PB_SrvmapDomainFindRsp m() {
			if (m == null) m = new PB_SrvmapDomainFindRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder smdom(PB_SrvmapDomain v) { m().smdom = v; return this; }

		@Override
		public PB_SrvmapDomainFindRsp build() {
			return m();
		}
	}
}
