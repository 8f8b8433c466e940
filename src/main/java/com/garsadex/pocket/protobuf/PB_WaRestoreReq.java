/*
 * Request carrying only a server_id; a Builder with no setter called yields a message whose
 * server_id is null and so is left off the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaRestoreReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	public PB_WaRestoreReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaRestoreReq> {
		private PB_WaRestoreReq m;

		private PB_WaRestoreReq m() {
			if (m == null) m = new PB_WaRestoreReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }

		@Override
		public PB_WaRestoreReq build() {
			return m();
		}
	}
}
