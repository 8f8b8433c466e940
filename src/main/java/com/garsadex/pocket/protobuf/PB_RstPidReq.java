/*
 * Request carrying one INT64 pid under tag 1. A message built without calling pid() leaves it
 * null.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstPidReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	public PB_RstPidReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstPidReq> {
		private PB_RstPidReq m;

		private PB_RstPidReq m() {
			if (m == null) m = new PB_RstPidReq();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }

		@Override
		public PB_RstPidReq build() {
			// Returns the lazily made instance, creating an empty one if no setter ran first.
			return m();
		}
	}
}
