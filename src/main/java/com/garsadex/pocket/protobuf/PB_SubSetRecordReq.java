/*
 * Sends an int64 id with an int32 status as a two-field request. Its Builder lazily creates the
 * message, and each setter call overwrites the previous value; for example, status(1).status(0)
 * leaves status at 0.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SubSetRecordReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer status;

	public PB_SubSetRecordReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SubSetRecordReq> {
		private PB_SubSetRecordReq m;

		private PB_SubSetRecordReq m() {
			if (m == null) m = new PB_SubSetRecordReq();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder status(Integer v) { m().status = v; return this; }

		@Override
		public PB_SubSetRecordReq build() {
			return m();
		}
	}
}
