/*
 * Sends a repeated list of int64 sids as a request. Its Builder lazily creates the message and
 * stores the caller's list reference without copying, and build() returns that same instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdQuitReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> sids;

	public PB_SdQuitReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdQuitReq> {
		private PB_SdQuitReq m;

		private PB_SdQuitReq m() {
			if (m == null) m = new PB_SdQuitReq();
			return m;
		}

		public Builder sids(List<Long> v) { m().sids = v; return this; }

		@Override
		public PB_SdQuitReq build() {
			return m();
		}
	}
}
