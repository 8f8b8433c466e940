/*
 * Describes an H5 app by server type, client version string and an Android download url with its
 * file check string; all four fields are nullable and filled directly or by the Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ACH5AppInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer servertype;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String client_version;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String android_url;

	/**
	 * Stored as a plain string, so no check format is enforced by this class.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String android_file_check;

	public PB_ACH5AppInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACH5AppInfo> {
		private PB_ACH5AppInfo m;

		/**
		 * Lazy creation keeps new Builder() in the message constructor from building another
		 * message.
		 */
		private PB_ACH5AppInfo m() {
			if (m == null) m = new PB_ACH5AppInfo();
			return m;
		}

		public Builder servertype(Integer v) { m().servertype = v; return this; }
		public Builder client_version(String v) { m().client_version = v; return this; }
		public Builder android_url(String v) { m().android_url = v; return this; }
		public Builder android_file_check(String v) { m().android_file_check = v; return this; }

		@Override
		public PB_ACH5AppInfo build() {
			return m();
		}
	}
}
