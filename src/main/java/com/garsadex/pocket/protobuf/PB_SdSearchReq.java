/*
 * Declares a request message with no fields, so every instance encodes to zero bytes; its Builder
 * only creates and returns an empty instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdSearchReq extends Message {

	public PB_SdSearchReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdSearchReq> {
		private PB_SdSearchReq m;

		private PB_SdSearchReq m() {
			if (m == null) m = new PB_SdSearchReq();
			return m;
		}

		@Override
		public PB_SdSearchReq build() {
			return m();
		}
	}
}
