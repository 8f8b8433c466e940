/*
 * Request message wrapping a single PB_CloudDisk under tag 1, assembled through a Builder that
 * lazily creates one instance and then returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CDGetFileNewHashReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_CloudDisk cd;

	public PB_CDGetFileNewHashReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CDGetFileNewHashReq> {
		private PB_CDGetFileNewHashReq m;

		private PB_CDGetFileNewHashReq m() {
			if (m == null) m = new PB_CDGetFileNewHashReq();
			return m;
		}

		/**
		 * Stores the reference as given; cd stays null if this is never called.
		 */
		public Builder cd(PB_CloudDisk v) { m().cd = v; return this; }

		@Override
		public PB_CDGetFileNewHashReq build() {
			return m();
		}
	}
}
