/*
 * Holds one named client log: a STRING name and a BYTES payload, built through the nested Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_MonitorClientLog extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String logname;

	/**
	 * ByteString carries arbitrary raw bytes, so no text encoding is applied to the content.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.BYTES)
	public ByteString content;

	public PB_MonitorClientLog() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_MonitorClientLog> {
		private PB_MonitorClientLog m;

		private PB_MonitorClientLog m() {
			if (m == null) m = new PB_MonitorClientLog();
			return m;
		}

		public Builder logname(String v) { m().logname = v; return this; }
		public Builder content(ByteString v) { m().content = v; return this; }

		@Override
		public PB_MonitorClientLog build() {
			return m();
		}
	}
}
