/*
 * Carries a record of thirteen optional fields: int64 ids, several text fields, two int64 time
 * values and a latitude/longitude pair. Every field is a boxed type left null until its Builder
 * setter runs. The Builder lazily creates one instance, and build() returns that instance each
 * time it is called.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaCustomer extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String addr;

	/**
	 * principal_id is an int64 like id; nothing here checks that it refers to an existing record.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long principal_id;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long create_time;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long modify_time;

	@ProtoField(tag = 7, type = Message.Datatype.STRING)
	public String custmno;

	@ProtoField(tag = 8, type = Message.Datatype.STRING)
	public String websites;

	@ProtoField(tag = 9, type = Message.Datatype.STRING)
	public String introduction;

	/**
	 * Latitude and longitude are separate DOUBLE fields, so one can be set without the other;
	 * readers should check both for null.
	 */
	@ProtoField(tag = 10, type = Message.Datatype.DOUBLE)
	public Double latitude;

	@ProtoField(tag = 11, type = Message.Datatype.DOUBLE)
	public Double longitude;

	/**
	 * labels and contacts are single STRING fields, not repeated ones, so any list they hold must
	 * be packed into the string by the code that fills them.
	 */
	@ProtoField(tag = 12, type = Message.Datatype.STRING)
	public String labels;

	@ProtoField(tag = 13, type = Message.Datatype.STRING)
	public String contacts;

	public PB_CdaCustomer() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaCustomer> {
		private PB_CdaCustomer m;

		/**
		 * Lazy creation keeps the PB_CdaCustomer constructor, which itself makes a Builder, from
		 * looping forever.
		 */
		private PB_CdaCustomer m() {
			if (m == null) m = new PB_CdaCustomer();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder addr(String v) { m().addr = v; return this; }
		public Builder principal_id(Long v) { m().principal_id = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder modify_time(Long v) { m().modify_time = v; return this; }
		public Builder custmno(String v) { m().custmno = v; return this; }
		public Builder websites(String v) { m().websites = v; return this; }
		public Builder introduction(String v) { m().introduction = v; return this; }
		public Builder latitude(Double v) { m().latitude = v; return this; }
		public Builder longitude(Double v) { m().longitude = v; return this; }
		public Builder labels(String v) { m().labels = v; return this; }
		public Builder contacts(String v) { m().contacts = v; return this; }

		@Override
		public PB_CdaCustomer build() {
			return m();
		}
	}
}
