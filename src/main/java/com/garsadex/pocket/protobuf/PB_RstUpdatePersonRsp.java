/*
 * Response with an INT32 result and an INT32 version, built through the nested Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 修改成员资料的应答: 修改后的资料版本
 */
public final class PB_RstUpdatePersonRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Has the same INT32 type as PB_RstPerson.version, so the returned value fits straight into
	 * that field of a cached record.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer version;

	public PB_RstUpdatePersonRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstUpdatePersonRsp> {
		private PB_RstUpdatePersonRsp m;

		private PB_RstUpdatePersonRsp m() {
			if (m == null) m = new PB_RstUpdatePersonRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }

		@Override
		public PB_RstUpdatePersonRsp build() {
			// build() returns the same instance on every call.
			return m();
		}
	}
}
