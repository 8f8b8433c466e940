/*
 * Holds a third-party app's download url, jump info and package name as nullable strings; these
 * are the same three names as in PB_ACThirdAppAndroidInfo but under tags 1, 2 and 3 instead of 3,
 * 4 and 1, so bytes of one cannot be read as the other without mixing fields.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ACThirdAppPlatformInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String download_url;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String jump_info;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String packet_name;

	public PB_ACThirdAppPlatformInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACThirdAppPlatformInfo> {
		private PB_ACThirdAppPlatformInfo m;

		private PB_ACThirdAppPlatformInfo m() {
			if (m == null) m = new PB_ACThirdAppPlatformInfo();
			return m;
		}

		public Builder download_url(String v) { m().download_url = v; return this; }
		public Builder jump_info(String v) { m().jump_info = v; return this; }
		public Builder packet_name(String v) { m().packet_name = v; return this; }

		@Override
		public PB_ACThirdAppPlatformInfo build() {
			return m();
		}
	}
}
