/*
 * Describes one Sd record as a Wire message of twenty fields: mostly int64 and int32 scalars,
 * repeated int32 and int64 lists, and nested PB_Attachment contents. PB_SdGetListRsp, PB_SdGetRsp,
 * PB_SdRelateSynRsp and PB_SdModifyReq embed it. Its Builder fills one lazily created instance
 * that build() returns as is. Every field starts null and stays null unless its setter runs, so
 * readers must null-check before unboxing.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdInfo extends Message {

	/**
	 * This is a boxed Long rather than long, so an unset sid is null, and unboxing it through a
	 * cast or arithmetic throws NullPointerException.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long sid;

	/**
	 * Repeated nested PB_Attachment messages; the list reference is stored exactly as given.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> contents;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long begin_time;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long end_time;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long awoke_time;

	@ProtoField(tag = 6, type = Message.Datatype.INT32)
	public Integer repeat_type;

	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer repeat_frequency;

	@ProtoField(tag = 8, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> repeat_days;

	@ProtoField(tag = 9, type = Message.Datatype.INT64)
	public Long repeat_end_time;

	@ProtoField(tag = 10, type = Message.Datatype.INT64)
	public Long last_awoke_time;

	@ProtoField(tag = 11, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> awoke_pids;

	@ProtoField(tag = 12, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> awoke_gids;

	@ProtoField(tag = 13, type = Message.Datatype.INT64)
	public Long relate_id;

	@ProtoField(tag = 14, type = Message.Datatype.INT32)
	public Integer relate_module;

	/**
	 * version is int32 here, while PB_Subscription.version is int64, so values cannot move from
	 * that field to this one without a narrowing conversion.
	 */
	@ProtoField(tag = 15, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 16, type = Message.Datatype.INT64)
	public Long create_time;

	@ProtoField(tag = 17, type = Message.Datatype.INT64)
	public Long create_pid;

	@ProtoField(tag = 18, type = Message.Datatype.INT64)
	public Long last_schedule_time;

	@ProtoField(tag = 19, type = Message.Datatype.INT64)
	public Long next_schedule_time;

	@ProtoField(tag = 20, type = Message.Datatype.INT32)
	public Integer status;

	/**
	 * Each call yields a message with all twenty fields null; the Builder passed to super holds no
	 * message of its own until it is used.
	 */
	public PB_SdInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdInfo> {
		private PB_SdInfo m;

		/**
		 * This is the only place the message is created, so a Builder ever holds at most one
		 * message.
		 */
		private PB_SdInfo m() {
			if (m == null) m = new PB_SdInfo();
			return m;
		}

		/**
		 * Setters return this for chaining; for example, new Builder().sid(7L).version(2).build()
		 * yields a message with sid 7, version 2 and the other eighteen fields null.
		 */
		public Builder sid(Long v) { m().sid = v; return this; }
		public Builder contents(List<PB_Attachment> v) { m().contents = v; return this; }
		public Builder begin_time(Long v) { m().begin_time = v; return this; }
		public Builder end_time(Long v) { m().end_time = v; return this; }
		public Builder awoke_time(Long v) { m().awoke_time = v; return this; }
		public Builder repeat_type(Integer v) { m().repeat_type = v; return this; }
		public Builder repeat_frequency(Integer v) { m().repeat_frequency = v; return this; }
		public Builder repeat_days(List<Integer> v) { m().repeat_days = v; return this; }
		public Builder repeat_end_time(Long v) { m().repeat_end_time = v; return this; }
		public Builder last_awoke_time(Long v) { m().last_awoke_time = v; return this; }
		public Builder awoke_pids(List<Long> v) { m().awoke_pids = v; return this; }
		public Builder awoke_gids(List<Long> v) { m().awoke_gids = v; return this; }
		public Builder relate_id(Long v) { m().relate_id = v; return this; }
		public Builder relate_module(Integer v) { m().relate_module = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder create_pid(Long v) { m().create_pid = v; return this; }
		public Builder last_schedule_time(Long v) { m().last_schedule_time = v; return this; }
		public Builder next_schedule_time(Long v) { m().next_schedule_time = v; return this; }
		public Builder status(Integer v) { m().status = v; return this; }

		@Override
		public PB_SdInfo build() {
			// Calling build() twice returns the same object, and calling it before any setter
			// still returns a message, with every field null.
			return m();
		}
	}
}
