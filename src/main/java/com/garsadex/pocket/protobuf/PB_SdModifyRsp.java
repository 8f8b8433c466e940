/*
 * Carries an int32 result and quit_status, an int32 version, three int64 values and a Boolean
 * valid flag. These are filled through a Builder that creates one instance on first use and
 * returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdModifyRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * This is the same int32 width as PB_SdInfo.version, so a value from one fits the other
	 * without conversion.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long modify_time;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long last_schedule_time;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long next_schedule_time;

	@ProtoField(tag = 6, type = Message.Datatype.INT32)
	public Integer quit_status;

	/**
	 * valid is a protobuf bool held as Boolean, so in Java it has three states: true, false, and
	 * null when never set. PB_SdVsInfo keeps its valid as an int32 instead.
	 */
	@ProtoField(tag = 7, type = Message.Datatype.BOOL)
	public Boolean valid;

	public PB_SdModifyRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdModifyRsp> {
		private PB_SdModifyRsp m;

		private PB_SdModifyRsp m() {
			if (m == null) m = new PB_SdModifyRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder modify_time(Long v) { m().modify_time = v; return this; }
		public Builder last_schedule_time(Long v) { m().last_schedule_time = v; return this; }
		public Builder next_schedule_time(Long v) { m().next_schedule_time = v; return this; }
		public Builder quit_status(Integer v) { m().quit_status = v; return this; }
		public Builder valid(Boolean v) { m().valid = v; return this; }

		@Override
		public PB_SdModifyRsp build() {
			return m();
		}
	}
}
