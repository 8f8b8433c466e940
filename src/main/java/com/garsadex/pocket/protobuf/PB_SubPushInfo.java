/*
 * Holds a string push_display and an int64 push_flag, which PB_Subscription nests as push_info.
 * The Builder creates the message on first use and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SubPushInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String push_display;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long push_flag;

	public PB_SubPushInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SubPushInfo> {
		private PB_SubPushInfo m;

		private PB_SubPushInfo m() {
			if (m == null) m = new PB_SubPushInfo();
			return m;
		}

		public Builder push_display(String v) { m().push_display = v; return this; }
		public Builder push_flag(Long v) { m().push_flag = v; return this; }

		@Override
		public PB_SubPushInfo build() {
			return m();
		}
	}
}
