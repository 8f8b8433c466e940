/*
 * Wraps a single repeated list of PB_SdVsInfo entries as a request message. Its Builder lazily
 * creates the message and build() returns that one instance, so sd_vers holds whatever list
 * reference was last passed in.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdGetReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SdVsInfo> sd_vers;

	public PB_SdGetReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdGetReq> {
		private PB_SdGetReq m;

		private PB_SdGetReq m() {
			if (m == null) m = new PB_SdGetReq();
			return m;
		}

		public Builder sd_vers(List<PB_SdVsInfo> v) { m().sd_vers = v; return this; }

		@Override
		public PB_SdGetReq build() {
			return m();
		}
	}
}
