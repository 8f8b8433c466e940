/*
 * Push of one user message, shaped like PB_ImNotifyGroupMsg but wrapping a PB_ImUserMessage.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImNotifyUserMsg extends Message {

	/**
	 * A nested message field; when it is null, it is left out of the encoding entirely.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_ImUserMessage msg;

	@ProtoField(tag = 2, type = Message.Datatype.BOOL)
	public Boolean need_report;

	public PB_ImNotifyUserMsg() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImNotifyUserMsg> {
		private PB_ImNotifyUserMsg m;

		private PB_ImNotifyUserMsg m() {
			if (m == null) m = new PB_ImNotifyUserMsg();
			return m;
		}

		public Builder msg(PB_ImUserMessage v) { m().msg = v; return this; }
		public Builder need_report(Boolean v) { m().need_report = v; return this; }

		@Override
		public PB_ImNotifyUserMsg build() {
			return m();
		}
	}
}
