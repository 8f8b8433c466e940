/*
 * Carries an int64 sid, an int32 version, an int64 schedule_time and an int32 valid as a small
 * message that PB_SdGetListReq, PB_SdGetReq and PB_SdRelateSynReq send in lists. The Builder fills
 * one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdVsInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long sid;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long schedule_time;

	/**
	 * valid is an int32 here, not a bool, so it can hold values other than 0 and 1.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer valid;

	public PB_SdVsInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdVsInfo> {
		private PB_SdVsInfo m;

		private PB_SdVsInfo m() {
			if (m == null) m = new PB_SdVsInfo();
			return m;
		}

		public Builder sid(Long v) { m().sid = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder schedule_time(Long v) { m().schedule_time = v; return this; }
		public Builder valid(Integer v) { m().valid = v; return this; }

		@Override
		public PB_SdVsInfo build() {
			return m();
		}
	}
}
