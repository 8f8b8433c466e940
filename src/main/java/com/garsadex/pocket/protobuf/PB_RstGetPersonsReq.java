/*
 * Request with two repeated fields, INT64 pids under tag 1 and INT32 versions under tag 2, built
 * through the nested Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetPersonsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> pids;

	/**
	 * The two lists are set separately, and nothing here checks that they have the same length.
	 * For example, three pids with two versions builds without error.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> versions;

	public PB_RstGetPersonsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetPersonsReq> {
		private PB_RstGetPersonsReq m;

		private PB_RstGetPersonsReq m() {
			if (m == null) m = new PB_RstGetPersonsReq();
			return m;
		}

		public Builder pids(List<Long> v) { m().pids = v; return this; }
		public Builder versions(List<Integer> v) { m().versions = v; return this; }

		@Override
		public PB_RstGetPersonsReq build() {
			return m();
		}
	}
}
