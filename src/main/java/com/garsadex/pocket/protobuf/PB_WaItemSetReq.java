/*
 * Wire message holding a PB_WaPosition, INT64 group_ids, two lists of PB_WaDayTimes (weeks and
 * special_days), INT64 exclude_dates, a PB_WaWifi list and a server_id. It also appears nested as
 * the rule field of PB_WaItem. The Builder assigns each field straight onto one lazily created
 * instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaItemSetReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_WaPosition position;

	@ProtoField(tag = 2, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> group_ids;

	/**
	 * weeks and special_days share the PB_WaDayTimes type and differ only by tag, 3 versus 4, so
	 * swapping the tags would swap how readers decode them.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaDayTimes> weeks;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaDayTimes> special_days;

	@ProtoField(tag = 5, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> exclude_dates;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaWifi> wifis;

	/**
	 * server_id takes tag 7, after the lists; the tag number, not the field order, decides its
	 * identity on the wire.
	 */
	@ProtoField(tag = 7, type = Message.Datatype.INT64)
	public Long server_id;

	public PB_WaItemSetReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaItemSetReq> {
		private PB_WaItemSetReq m;

		private PB_WaItemSetReq m() {
			if (m == null) m = new PB_WaItemSetReq();
			return m;
		}

		public Builder position(PB_WaPosition v) { m().position = v; return this; }
		public Builder group_ids(List<Long> v) { m().group_ids = v; return this; }
		public Builder weeks(List<PB_WaDayTimes> v) { m().weeks = v; return this; }
		public Builder special_days(List<PB_WaDayTimes> v) { m().special_days = v; return this; }
		public Builder exclude_dates(List<Long> v) { m().exclude_dates = v; return this; }
		public Builder wifis(List<PB_WaWifi> v) { m().wifis = v; return this; }
		public Builder server_id(Long v) { m().server_id = v; return this; }

		@Override
		public PB_WaItemSetReq build() {
			return m();
		}
	}
}
