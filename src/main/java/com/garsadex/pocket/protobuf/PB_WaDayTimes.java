/*
 * Wire message holding an INT64 date, an INT32 weekday and a repeated list of time strings.
 * PB_WaItemSetReq uses it as the element type of both its weeks and special_days lists.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaDayTimes extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long date;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer weekday;

	/**
	 * Repeated STRING field; nothing here checks the format of each time string.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> times;

	public PB_WaDayTimes() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaDayTimes> {
		private PB_WaDayTimes m;

		private PB_WaDayTimes m() {
			if (m == null) m = new PB_WaDayTimes();
			return m;
		}

		public Builder date(Long v) { m().date = v; return this; }
		public Builder weekday(Integer v) { m().weekday = v; return this; }
		public Builder times(List<String> v) { m().times = v; return this; }

		@Override
		public PB_WaDayTimes build() {
			return m();
		}
	}
}
