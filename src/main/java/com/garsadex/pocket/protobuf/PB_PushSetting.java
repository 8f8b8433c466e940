/*
 * Settings with enable, show_detail, all_day, voice and shake flags, plus an optional time window
 * held in the nested PB_WorkingTime message. The outer message and PB_WorkingTime each have their
 * own Builder, and each Builder fills one lazily created instance. Build the window first, then
 * pass it to workingtime().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_PushSetting extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BOOL)
	public Boolean enable;

	@ProtoField(tag = 2, type = Message.Datatype.BOOL)
	public Boolean show_detail;

	@ProtoField(tag = 3, type = Message.Datatype.BOOL)
	public Boolean all_day;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE)
	public PB_WorkingTime workingtime;

	@ProtoField(tag = 5, type = Message.Datatype.BOOL)
	public Boolean voice;

	@ProtoField(tag = 6, type = Message.Datatype.BOOL)
	public Boolean shake;

	public PB_PushSetting() {
		super(new Builder());
	}

	/**
	 * Nested message holding starttime and endtime as INT64 values; nothing in this code checks
	 * that starttime comes before endtime.
	 */
	public static final class PB_WorkingTime extends Message {

		@ProtoField(tag = 1, type = Message.Datatype.INT64)
		public Long starttime;

		@ProtoField(tag = 2, type = Message.Datatype.INT64)
		public Long endtime;

		public PB_WorkingTime() {
			super(new Builder());
		}

		public static final class Builder extends Message.Builder<PB_WorkingTime> {
			private PB_WorkingTime m;

			private PB_WorkingTime m() {
				if (m == null) m = new PB_WorkingTime();
				return m;
			}

			public Builder starttime(Long v) { m().starttime = v; return this; }
			public Builder endtime(Long v) { m().endtime = v; return this; }

			@Override
			public PB_WorkingTime build() {
				return m();
			}
		}
	}

	/**
	 * Outer Builder. Its workingtime() expects a PB_WorkingTime made by that class's own nested
	 * Builder, because the two Builder classes are distinct types.
	 */
	public static final class Builder extends Message.Builder<PB_PushSetting> {
		private PB_PushSetting m;

		private PB_PushSetting m() {
			if (m == null) m = new PB_PushSetting();
			return m;
		}

		public Builder enable(Boolean v) { m().enable = v; return this; }
		public Builder show_detail(Boolean v) { m().show_detail = v; return this; }
		public Builder all_day(Boolean v) { m().all_day = v; return this; }
		public Builder workingtime(PB_WorkingTime v) { m().workingtime = v; return this; }
		public Builder voice(Boolean v) { m().voice = v; return this; }
		public Builder shake(Boolean v) { m().shake = v; return this; }

		@Override
		public PB_PushSetting build() {
			return m();
		}
	}
}
