/*
 * Wire protobuf message of two optional strings, ssid and bssid, under tags 1 and 2. The nested
 * Builder fills one lazily created instance and build returns it, so repeated builds share one
 * object.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaWifi extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String ssid;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String bssid;

	public PB_WaWifi() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaWifi> {
		private PB_WaWifi m;

		private PB_WaWifi m() {
			if (m == null) m = new PB_WaWifi();
			return m;
		}

		public Builder ssid(String v) { m().ssid = v; return this; }
		public Builder bssid(String v) { m().bssid = v; return this; }

		@Override
		public PB_WaWifi build() {
			return m();
		}
	}
}
