/*
 * Declares a Wire message with no fields; its Builder offers only build(), which returns one
 * lazily created empty instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ChannelInfo extends Message {


	public PB_ChannelInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ChannelInfo> {
		private PB_ChannelInfo m;

		private PB_ChannelInfo m() {
			if (m == null) m = new PB_ChannelInfo();
			return m;
		}

		@Override
		public PB_ChannelInfo build() {
			return m();
		}
	}
}
