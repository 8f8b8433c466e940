/*
 * Versioned list of entry addresses, with version as INT32 and each element a PB_EntryIp. Builder
 * setters write straight into one shared instance, which build() returns.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_EntryIpPool extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 2, label = Message.Label.REPEATED)
	public List<PB_EntryIp> ips;

	public PB_EntryIpPool() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_EntryIpPool> {
		private PB_EntryIpPool m;

		private PB_EntryIpPool m() {
			if (m == null) m = new PB_EntryIpPool();
			return m;
		}

		public Builder version(Integer v) { m().version = v; return this; }
		/**
		 * Stores the caller's list reference itself, so changing that list afterwards also changes
		 * the message.
		 */
		public Builder ips(List<PB_EntryIp> v) { m().ips = v; return this; }

		@Override
		public PB_EntryIpPool build() {
			return m();
		}
	}
}
