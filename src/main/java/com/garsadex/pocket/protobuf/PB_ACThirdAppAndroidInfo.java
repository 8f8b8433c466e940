/*
 * Holds four Android strings for a third-party app: package name, action, download url and jump
 * info, each nullable and tagged 1 to 4.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 第三方应用的安卓信息
 */
public final class PB_ACThirdAppAndroidInfo extends Message {

	/**
	 * Tag 1 is this field's identity on the wire; renaming the Java field leaves the encoding
	 * unchanged, while changing the tag does not.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String packet_name;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String action;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String download_url;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String jump_info;

	public PB_ACThirdAppAndroidInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACThirdAppAndroidInfo> {
		private PB_ACThirdAppAndroidInfo m;

		/**
		 * Creating on demand keeps the message constructor's new Builder() from recursing.
		 */
		private PB_ACThirdAppAndroidInfo m() {
			if (m == null) m = new PB_ACThirdAppAndroidInfo();
			return m;
		}

		public Builder packet_name(String v) { m().packet_name = v; return this; }
		public Builder action(String v) { m().action = v; return this; }
		public Builder download_url(String v) { m().download_url = v; return this; }
		public Builder jump_info(String v) { m().jump_info = v; return this; }

		@Override
		public PB_ACThirdAppAndroidInfo build() {
			return m();
		}
	}
}
