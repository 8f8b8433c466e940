/*
 * Request holding a repeated list of 64-bit pids. The Builder fills a single instance, created on
 * the first setter or build() call, and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSyncReadStatusReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> pids;

	public PB_ImSyncReadStatusReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSyncReadStatusReq> {
		private PB_ImSyncReadStatusReq m;

		private PB_ImSyncReadStatusReq m() {
			if (m == null) m = new PB_ImSyncReadStatusReq();
			return m;
		}

		/**
		 * Keeps the given list itself, not a copy.
		 */
		public Builder pids(List<Long> v) { m().pids = v; return this; }

		@Override
		public PB_ImSyncReadStatusReq build() {
			return m();
		}
	}
}
