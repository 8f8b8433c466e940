/*
 * Carries only a list of 64-bit ids under repeated tag 1, built through the lazy single-instance
 * Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetGroupsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> ids;

	public PB_RstGetGroupsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetGroupsReq> {
		private PB_RstGetGroupsReq m;

		private PB_RstGetGroupsReq m() {
			if (m == null) m = new PB_RstGetGroupsReq();
			return m;
		}

		/**
		 * The list is kept by reference. Nothing here checks it, so duplicates or an empty list
		 * pass through unchanged.
		 */
		public Builder ids(List<Long> v) { m().ids = v; return this; }

		@Override
		public PB_RstGetGroupsReq build() {
			return m();
		}
	}
}
