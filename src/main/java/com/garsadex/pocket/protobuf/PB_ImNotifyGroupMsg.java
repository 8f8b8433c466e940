/*
 * Push of one group message, wrapping a PB_ImGroupMessage together with a need_report flag.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImNotifyGroupMsg extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_ImGroupMessage msg;

	/**
	 * Boolean rather than boolean, so unset stays null and differs from false; unboxing a null
	 * here throws NullPointerException.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.BOOL)
	public Boolean need_report;

	public PB_ImNotifyGroupMsg() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImNotifyGroupMsg> {
		private PB_ImNotifyGroupMsg m;

		private PB_ImNotifyGroupMsg m() {
			if (m == null) m = new PB_ImNotifyGroupMsg();
			return m;
		}

		public Builder msg(PB_ImGroupMessage v) { m().msg = v; return this; }
		public Builder need_report(Boolean v) { m().need_report = v; return this; }

		@Override
		public PB_ImNotifyGroupMsg build() {
			return m();
		}
	}
}
