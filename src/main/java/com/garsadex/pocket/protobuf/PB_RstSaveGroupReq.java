/*
 * Request wrapping one PB_RstDept as a group under tag 1.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstSaveGroupReq extends Message {

	/**
	 * The nested PB_RstDept is held by reference, so editing it after build() changes what this
	 * request carries.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_RstDept group;

	public PB_RstSaveGroupReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstSaveGroupReq> {
		private PB_RstSaveGroupReq m;

		private PB_RstSaveGroupReq m() {
			if (m == null) m = new PB_RstSaveGroupReq();
			return m;
		}

		public Builder group(PB_RstDept v) { m().group = v; return this; }

		@Override
		public PB_RstSaveGroupReq build() {
			return m();
		}
	}
}
