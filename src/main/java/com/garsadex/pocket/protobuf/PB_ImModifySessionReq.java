/*
 * Session change request carrying a list of PB_ImSession entries and a single INT32 op for the
 * whole list.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImModifySessionReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ImSession> sessions;

	/**
	 * Plain INT32, so the value is encoded as given, with no enum check.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer op;

	public PB_ImModifySessionReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImModifySessionReq> {
		private PB_ImModifySessionReq m;

		private PB_ImModifySessionReq m() {
			if (m == null) m = new PB_ImModifySessionReq();
			return m;
		}

		public Builder sessions(List<PB_ImSession> v) { m().sessions = v; return this; }
		public Builder op(Integer v) { m().op = v; return this; }

		@Override
		public PB_ImModifySessionReq build() {
			return m();
		}
	}
}
