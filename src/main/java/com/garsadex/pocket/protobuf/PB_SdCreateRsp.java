/*
 * Response with nine tags in all: an INT32 result, an INT64 id, an INT32 version, four INT64 time
 * fields, an INT32 quit_status and a Boolean valid. Each is set through its own chained Builder
 * method.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdCreateRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer version;

	/**
	 * The four time fields are bare INT64 values with no unit fixed here, and each is independent.
	 * Nothing checks, for example, that next_schedule_time comes after last_schedule_time.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long create_time;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long last_awoke_time;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long last_schedule_time;

	@ProtoField(tag = 7, type = Message.Datatype.INT64)
	public Long next_schedule_time;

	@ProtoField(tag = 8, type = Message.Datatype.INT32)
	public Integer quit_status;

	/**
	 * valid is a boxed Boolean with three states: true, false, and null when never set. Testing it
	 * directly in an if statement unboxes it, which throws NullPointerException in the null case.
	 */
	@ProtoField(tag = 9, type = Message.Datatype.BOOL)
	public Boolean valid;

	public PB_SdCreateRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdCreateRsp> {
		private PB_SdCreateRsp m;

		private PB_SdCreateRsp m() {
			if (m == null) m = new PB_SdCreateRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder id(Long v) { m().id = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder last_awoke_time(Long v) { m().last_awoke_time = v; return this; }
		public Builder last_schedule_time(Long v) { m().last_schedule_time = v; return this; }
		public Builder next_schedule_time(Long v) { m().next_schedule_time = v; return this; }
		public Builder quit_status(Integer v) { m().quit_status = v; return this; }
		public Builder valid(Boolean v) { m().valid = v; return this; }

		@Override
		public PB_SdCreateRsp build() {
			return m();
		}
	}
}
