/*
 * Response holding an INT32 result under tag 1 and an INT64 count under tag 2, built through the
 * single-instance Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstResultRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * count is 64-bit while result is 32-bit, so the count setter takes a Long, not an Integer.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long count;

	public PB_RstResultRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstResultRsp> {
		private PB_RstResultRsp m;

		private PB_RstResultRsp m() {
			if (m == null) m = new PB_RstResultRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder count(Long v) { m().count = v; return this; }

		@Override
		public PB_RstResultRsp build() {
			return m();
		}
	}
}
