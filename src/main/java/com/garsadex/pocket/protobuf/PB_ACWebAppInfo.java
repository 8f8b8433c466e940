/*
 * Describes a web app by url and a signed 32-bit type, both nullable; setters on the Builder write
 * straight into one instance that build() returns.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ACWebAppInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String url;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer type;

	public PB_ACWebAppInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACWebAppInfo> {
		private PB_ACWebAppInfo m;

		/**
		 * Lazy creation keeps construction from recursing through new Builder().
		 */
		private PB_ACWebAppInfo m() {
			if (m == null) m = new PB_ACWebAppInfo();
			return m;
		}

		public Builder url(String v) { m().url = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }

		@Override
		public PB_ACWebAppInfo build() {
			return m();
		}
	}
}
