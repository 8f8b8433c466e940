/*
 * Wire protobuf message with six optional tagged fields: two enums, a count, an order direction
 * with an order id, and an index. The nested Builder writes every setter into one lazily created
 * instance, and build returns that same instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaStatSignKey extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public PB_WaSignBoundType bound_type;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 3, type = Message.Datatype.ENUM)
	public PB_WaStatOrderType order_type;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long order_id;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer index;

	/** 准时、迟到或早退的列表；不设时为迟到和早退 */
	@ProtoField(tag = 6, type = Message.Datatype.ENUM)
	public PB_WaSignTimeType time_type;

	/**
	 * The Builder passed up is empty and makes no message until a setter or build runs, so
	 * constructing here does not recurse.
	 */
	public PB_WaStatSignKey() {
		super(new Builder());
	}

	/**
	 * Holds at most one message, made on first use by m(); each setter returns this for chaining.
	 */
	public static final class Builder extends Message.Builder<PB_WaStatSignKey> {
		private PB_WaStatSignKey m;

		private PB_WaStatSignKey m() {
			if (m == null) m = new PB_WaStatSignKey();
			return m;
		}

		public Builder bound_type(PB_WaSignBoundType v) { m().bound_type = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder order_type(PB_WaStatOrderType v) { m().order_type = v; return this; }
		public Builder order_id(Long v) { m().order_id = v; return this; }
		public Builder index(Integer v) { m().index = v; return this; }
		public Builder time_type(PB_WaSignTimeType v) { m().time_type = v; return this; }

		@Override
		public PB_WaStatSignKey build() {
			// Returns the same object on every call, so setters used after build still change a
			// message already handed out.
			return m();
		}
	}
}
