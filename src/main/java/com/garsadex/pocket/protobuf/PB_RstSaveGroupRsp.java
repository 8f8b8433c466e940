/*
 * Response returning an INT32 result and a PB_RstDept group, the same nested type the save request
 * sends.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstSaveGroupRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * group is null when unset, so check it before reading its fields.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_RstDept group;

	public PB_RstSaveGroupRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstSaveGroupRsp> {
		private PB_RstSaveGroupRsp m;

		private PB_RstSaveGroupRsp m() {
			if (m == null) m = new PB_RstSaveGroupRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder group(PB_RstDept v) { m().group = v; return this; }

		@Override
		public PB_RstSaveGroupRsp build() {
			return m();
		}
	}
}
