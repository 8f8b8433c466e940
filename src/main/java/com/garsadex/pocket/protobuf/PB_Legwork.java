/*
 * Records one legwork entry: its id, creator, customer_id, lwtime, free text, a latitude and
 * longitude pair with a map address, and a location_times count. The Builder fills one lazily
 * created instance with chained setters, and build() returns that instance unchanged.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_Legwork extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long created_by;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long customer_id;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long lwtime;

	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String content;

	/**
	 * lat and lon are DOUBLE, so they travel as 64-bit floats; an unset one stays null in the
	 * built object rather than 0.
	 */
	@ProtoField(tag = 6, type = Message.Datatype.DOUBLE)
	public Double lat;

	@ProtoField(tag = 7, type = Message.Datatype.DOUBLE)
	public Double lon;

	@ProtoField(tag = 8, type = Message.Datatype.STRING)
	public String mapaddr;

	/**
	 * INT32, so values above 2147483647 cannot be carried.
	 */
	@ProtoField(tag = 9, type = Message.Datatype.INT32)
	public Integer location_times;

	public PB_Legwork() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_Legwork> {
		private PB_Legwork m;

		private PB_Legwork m() {
			if (m == null) m = new PB_Legwork();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder created_by(Long v) { m().created_by = v; return this; }
		public Builder customer_id(Long v) { m().customer_id = v; return this; }
		public Builder lwtime(Long v) { m().lwtime = v; return this; }
		public Builder content(String v) { m().content = v; return this; }
		public Builder lat(Double v) { m().lat = v; return this; }
		public Builder lon(Double v) { m().lon = v; return this; }
		public Builder mapaddr(String v) { m().mapaddr = v; return this; }
		public Builder location_times(Integer v) { m().location_times = v; return this; }

		@Override
		public PB_Legwork build() {
			return m();
		}
	}
}
