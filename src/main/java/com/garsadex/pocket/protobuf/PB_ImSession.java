/*
 * Session key holding a pid and a gid, both INT64; the class requires neither, so both may be set
 * or both left null.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImSession extends Message {

	/**
	 * Tag 1, encoded only when non-null.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long gid;

	public PB_ImSession() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImSession> {
		private PB_ImSession m;

		private PB_ImSession m() {
			if (m == null) m = new PB_ImSession();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder gid(Long v) { m().gid = v; return this; }

		@Override
		public PB_ImSession build() {
			return m();
		}
	}
}
