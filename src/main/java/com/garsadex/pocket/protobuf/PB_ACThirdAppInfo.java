/*
 * Wraps the third-party platform details for Android as one nested message at tag 1; the Builder
 * lazily makes one instance and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ACThirdAppInfo extends Message {

	/**
	 * Only the tag is given; the field's Java type names the nested message.
	 */
	@ProtoField(tag = 1)
	public PB_ACThirdAppPlatformInfo android;

	public PB_ACThirdAppInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACThirdAppInfo> {
		private PB_ACThirdAppInfo m;

		private PB_ACThirdAppInfo m() {
			if (m == null) m = new PB_ACThirdAppInfo();
			return m;
		}

		public Builder android(PB_ACThirdAppPlatformInfo v) { m().android = v; return this; }

		@Override
		public PB_ACThirdAppInfo build() {
			return m();
		}
	}
}
