/*
 * Request for the detail of one record, paired by name with PB_WaRecordDetailRsp, which answers
 * with attachments and a bound type. It carries INT64 server_id, pid and date, two enum selectors,
 * an index and two flags, each optional on the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaRecordDetailReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long date;

	/**
	 * ENUM fields are encoded by the number in each constant's ProtoEnum annotation, so that
	 * number, not the Java constant name, is what the peer receives.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.ENUM)
	public PB_WaType wa_type;

	@ProtoField(tag = 5, type = Message.Datatype.ENUM)
	public PB_WaUserType user_type;

	@ProtoField(tag = 6, type = Message.Datatype.INT32)
	public Integer index;

	/**
	 * extra and from_record are boxed, so null, false and true are three states here; a null is
	 * omitted when encoded.
	 */
	@ProtoField(tag = 7, type = Message.Datatype.BOOL)
	public Boolean extra;

	@ProtoField(tag = 8, type = Message.Datatype.BOOL)
	public Boolean from_record;

	public PB_WaRecordDetailReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaRecordDetailReq> {
		private PB_WaRecordDetailReq m;

		/**
		 * Lazily creates the message; setters and build() on one Builder all act on the same
		 * instance.
		 */
		private PB_WaRecordDetailReq m() {
			if (m == null) m = new PB_WaRecordDetailReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }
		public Builder wa_type(PB_WaType v) { m().wa_type = v; return this; }
		public Builder user_type(PB_WaUserType v) { m().user_type = v; return this; }
		public Builder index(Integer v) { m().index = v; return this; }
		public Builder extra(Boolean v) { m().extra = v; return this; }
		public Builder from_record(Boolean v) { m().from_record = v; return this; }

		@Override
		public PB_WaRecordDetailReq build() {
			return m();
		}
	}
}
