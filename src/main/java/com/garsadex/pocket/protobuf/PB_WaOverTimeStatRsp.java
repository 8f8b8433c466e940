/*
 * Wire response with two INT32 counts, work_count and unwork_count, a STRING original_address and
 * a repeated list of PB_WaPosition values; the Builder sets each field on one lazily created
 * instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaOverTimeStatRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer work_count;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer unwork_count;

	/**
	 * original_address is a plain string at tag 3, while positions at tag 4 are full PB_WaPosition
	 * messages; the two fields are set independently.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String original_address;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaPosition> positions;

	public PB_WaOverTimeStatRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaOverTimeStatRsp> {
		private PB_WaOverTimeStatRsp m;

		private PB_WaOverTimeStatRsp m() {
			if (m == null) m = new PB_WaOverTimeStatRsp();
			return m;
		}

		public Builder work_count(Integer v) { m().work_count = v; return this; }
		public Builder unwork_count(Integer v) { m().unwork_count = v; return this; }
		public Builder original_address(String v) { m().original_address = v; return this; }
		/**
		 * Stores the caller's list with no copy.
		 */
		public Builder positions(List<PB_WaPosition> v) { m().positions = v; return this; }

		@Override
		public PB_WaOverTimeStatRsp build() {
			return m();
		}
	}
}
