/*
 * Wire message with two INT32 fields, list_type (tag 1) and sort_type (tag 2), and the code gives
 * no meaning to their values; either field stays null if its setter is never called.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_TaskFilter extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer list_type;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer sort_type;

	public PB_TaskFilter() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_TaskFilter> {
		private PB_TaskFilter m;

		private PB_TaskFilter m() {
			if (m == null) m = new PB_TaskFilter();
			return m;
		}

		public Builder list_type(Integer v) { m().list_type = v; return this; }
		public Builder sort_type(Integer v) { m().sort_type = v; return this; }

		@Override
		public PB_TaskFilter build() {
			// Returns the builder's single instance, so setters called after build() change the
			// message already handed out.
			return m();
		}
	}
}
