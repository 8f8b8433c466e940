/*
 * Wire response assembled from other messages in this package. It holds a server_id, a group_name,
 * a PB_WaMode mode and one PB_WaPosition in location, plus repeated lists of PB_WaDateStatus
 * entries, further PB_WaPosition values, PB_WaSignRecord entries and PB_WaWifi entries. The
 * Builder assigns each field, lists included, straight onto one lazily created instance, and
 * build() returns that instance as filled.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaGetDayRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String group_name;

	@ProtoField(tag = 3, type = Message.Datatype.ENUM)
	public PB_WaMode mode;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaDateStatus> date_status;

	/**
	 * Two fields share the PB_WaPosition type: the single location at tag 5 and the repeated
	 * more_positions at tag 6.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE)
	public PB_WaPosition location;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaPosition> more_positions;

	@ProtoField(tag = 7, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaSignRecord> signs;

	@ProtoField(tag = 8, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaWifi> wifis;

	public PB_WaGetDayRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaGetDayRsp> {
		private PB_WaGetDayRsp m;

		private PB_WaGetDayRsp m() {
			if (m == null) m = new PB_WaGetDayRsp();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder group_name(String v) { m().group_name = v; return this; }
		public Builder mode(PB_WaMode v) { m().mode = v; return this; }
		/**
		 * Assigns the caller's list itself, with no copy, so later edits to that list appear in
		 * the message.
		 */
		public Builder date_status(List<PB_WaDateStatus> v) { m().date_status = v; return this; }
		public Builder location(PB_WaPosition v) { m().location = v; return this; }
		public Builder more_positions(List<PB_WaPosition> v) { m().more_positions = v; return this; }
		public Builder signs(List<PB_WaSignRecord> v) { m().signs = v; return this; }
		public Builder wifis(List<PB_WaWifi> v) { m().wifis = v; return this; }

		@Override
		public PB_WaGetDayRsp build() {
			return m();
		}
	}
}
