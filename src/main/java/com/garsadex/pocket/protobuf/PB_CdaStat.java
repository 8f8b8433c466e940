/*
 * Message with an int64 id, an int32 total, an int64 time and a boolean read flag, set through
 * chained Builder calls on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaStat extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer total;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long time;

	/**
	 * Boxed Boolean gives three states: true, false, or null when never set, so callers should not
	 * unbox it without a null check.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.BOOL)
	public Boolean read;

	public PB_CdaStat() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaStat> {
		private PB_CdaStat m;

		private PB_CdaStat m() {
			if (m == null) m = new PB_CdaStat();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder total(Integer v) { m().total = v; return this; }
		public Builder time(Long v) { m().time = v; return this; }
		public Builder read(Boolean v) { m().read = v; return this; }

		@Override
		public PB_CdaStat build() {
			return m();
		}
	}
}
