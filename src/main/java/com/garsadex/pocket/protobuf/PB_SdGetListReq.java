/*
 * Declares a Wire protobuf request message with four scalar fields and two repeated lists of
 * PB_SdVsInfo entries, plus a Builder that fills it. The Builder creates one message lazily and
 * hands that same instance back from build(), so the values set through the chained setters are
 * exactly what the message holds.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdGetListReq extends Message {

	/**
	 * Tag numbers are the protobuf field numbers on the wire; changing one breaks decoding against
	 * peers that still use the old number.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer list_type;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long invalid_last_sid;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long invalid_last_schedule_time;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SdVsInfo> valid_vs_infos;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SdVsInfo> invalid_vs_infos;

	/**
	 * Passing a fresh Builder here is cheap because the Builder creates no message until a setter
	 * or build() runs; a Builder that built its message eagerly would construct a message, which
	 * constructs a Builder, without end.
	 */
	public PB_SdGetListReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdGetListReq> {
		private PB_SdGetListReq m;

		/**
		 * Creates the message on first use and reuses it afterward, so every setter and build()
		 * act on one shared instance.
		 */
		private PB_SdGetListReq m() {
			if (m == null) m = new PB_SdGetListReq();
			return m;
		}

		public Builder list_type(Integer v) { m().list_type = v; return this; }
		public Builder invalid_last_sid(Long v) { m().invalid_last_sid = v; return this; }
		public Builder invalid_last_schedule_time(Long v) { m().invalid_last_schedule_time = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		/**
		 * Stores the caller's list reference without copying, so later changes to that list show
		 * up in the message.
		 */
		public Builder valid_vs_infos(List<PB_SdVsInfo> v) { m().valid_vs_infos = v; return this; }
		public Builder invalid_vs_infos(List<PB_SdVsInfo> v) { m().invalid_vs_infos = v; return this; }

		@Override
		public PB_SdGetListReq build() {
			// Returns the same instance on every call; setters called after build() change a
			// message already handed out.
			return m();
		}
	}
}
