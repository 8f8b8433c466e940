/*
 * Pairs two 64-bit values, pid under tag 1 and far_gid under tag 2, and fills them through the
 * nested Builder. Both are boxed Long, so a field that is never set stays null rather than zero.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstCheckPidsDepartmentResult extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long far_gid;

	public PB_RstCheckPidsDepartmentResult() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstCheckPidsDepartmentResult> {
		private PB_RstCheckPidsDepartmentResult m;

		private PB_RstCheckPidsDepartmentResult m() {
			if (m == null) m = new PB_RstCheckPidsDepartmentResult();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		/**
		 * Every setter returns the same Builder so calls chain, as in new
		 * Builder().pid(5L).far_gid(7L).build().
		 */
		public Builder far_gid(Long v) { m().far_gid = v; return this; }

		@Override
		public PB_RstCheckPidsDepartmentResult build() {
			return m();
		}
	}
}
