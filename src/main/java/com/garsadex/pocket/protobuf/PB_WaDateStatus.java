/*
 * Wire message combining two enums, a nested message and a number: a PB_WaType type, a
 * PB_WaTimePoint time, an INT32 index and a PB_WaStatus status, set field by field on one lazily
 * created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaDateStatus extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public PB_WaType type;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_WaTimePoint time;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer index;

	@ProtoField(tag = 4, type = Message.Datatype.ENUM)
	public PB_WaStatus status;

	public PB_WaDateStatus() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaDateStatus> {
		private PB_WaDateStatus m;

		private PB_WaDateStatus m() {
			if (m == null) m = new PB_WaDateStatus();
			return m;
		}

		public Builder type(PB_WaType v) { m().type = v; return this; }
		/**
		 * Stores the given PB_WaTimePoint reference itself, so later changes to that object also
		 * appear in this message.
		 */
		public Builder time(PB_WaTimePoint v) { m().time = v; return this; }
		public Builder index(Integer v) { m().index = v; return this; }
		public Builder status(PB_WaStatus v) { m().status = v; return this; }

		@Override
		public PB_WaDateStatus build() {
			return m();
		}
	}
}
