/*
 * Wire protobuf response with one PB_WaPosition under tag 1 and a repeated list of them under tag
 * 2, built by a lazy single-instance Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaStdPositionRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_WaPosition std_position;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaPosition> positions;

	public PB_WaStdPositionRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaStdPositionRsp> {
		private PB_WaStdPositionRsp m;

		private PB_WaStdPositionRsp m() {
			if (m == null) m = new PB_WaStdPositionRsp();
			return m;
		}

		public Builder std_position(PB_WaPosition v) { m().std_position = v; return this; }
		/**
		 * Keeps the caller's list reference as given; passing null leaves the repeated field null.
		 */
		public Builder positions(List<PB_WaPosition> v) { m().positions = v; return this; }

		@Override
		public PB_WaStdPositionRsp build() {
			return m();
		}
	}
}
