/*
 * Sends a stored ticket for checking together with device and client details: ids, the ticket
 * bytes, device and system strings, an ip pool version, encrypted bytes, the client version and a
 * device type enum. All eleven fields are nullable, and the Builder writes each straight into one
 * lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthVerifyTicketReq extends Message {

	/**
	 * did is tag 1 and pid tag 2 here, while PB_AthAuthRsp and PB_AthVerifyTicketRsp number them
	 * differently; each class's own tags decide the wire form.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 3, type = Message.Datatype.BYTES)
	public ByteString ticket;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String unique_code;

	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String device_info;

	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String client_system;

	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer ip_pool_ver;

	@ProtoField(tag = 8, type = Message.Datatype.STRING)
	public String android_unique_flag;

	@ProtoField(tag = 9, type = Message.Datatype.BYTES)
	public ByteString encrypt_data;

	@ProtoField(tag = 10, type = Message.Datatype.STRING)
	public String client_version;

	/**
	 * cdt is an enum field, so only PB_ClientDevType constants can be set from Java.
	 */
	@ProtoField(tag = 11, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;

	public PB_AthVerifyTicketReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthVerifyTicketReq> {
		private PB_AthVerifyTicketReq m;

		/**
		 * Lazy creation keeps the message constructor's new Builder() from recursing.
		 */
		private PB_AthVerifyTicketReq m() {
			if (m == null) m = new PB_AthVerifyTicketReq();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder ticket(ByteString v) { m().ticket = v; return this; }
		public Builder unique_code(String v) { m().unique_code = v; return this; }
		public Builder device_info(String v) { m().device_info = v; return this; }
		public Builder client_system(String v) { m().client_system = v; return this; }
		public Builder ip_pool_ver(Integer v) { m().ip_pool_ver = v; return this; }
		public Builder android_unique_flag(String v) { m().android_unique_flag = v; return this; }
		public Builder encrypt_data(ByteString v) { m().encrypt_data = v; return this; }
		public Builder client_version(String v) { m().client_version = v; return this; }
		public Builder cdt(PB_ClientDevType v) { m().cdt = v; return this; }

		@Override
		public PB_AthVerifyTicketReq build() {
			return m();
		}
	}
}
