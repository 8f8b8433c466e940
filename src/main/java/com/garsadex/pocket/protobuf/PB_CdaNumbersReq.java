/*
 * Request message holding a repeated list of PB_CdaRange values and an int32 module, assembled
 * through a Builder that lazily creates one instance and returns it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaNumbersReq extends Message {

	/**
	 * Each entry is a whole PB_CdaRange message, so one request can carry several separate
	 * time-and-id ranges.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CdaRange> ranges;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer module;

	public PB_CdaNumbersReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaNumbersReq> {
		private PB_CdaNumbersReq m;

		private PB_CdaNumbersReq m() {
			if (m == null) m = new PB_CdaNumbersReq();
			return m;
		}

		public Builder ranges(List<PB_CdaRange> v) { m().ranges = v; return this; }
		public Builder module(Integer v) { m().module = v; return this; }

		@Override
		public PB_CdaNumbersReq build() {
			return m();
		}
	}
}
