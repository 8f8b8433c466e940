/*
 * Reply carrying only an INT32 result code. Its Builder creates the instance lazily and build()
 * returns it, leaving result null if it was never set.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_MonitorClientLogSaveRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_MonitorClientLogSaveRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_MonitorClientLogSaveRsp> {
		private PB_MonitorClientLogSaveRsp m;

		private PB_MonitorClientLogSaveRsp m() {
			if (m == null) m = new PB_MonitorClientLogSaveRsp();
			return m;
		}

		/**
		 * Accepts null, which leaves the field unset.
		 */
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_MonitorClientLogSaveRsp build() {
			return m();
		}
	}
}
