/*
 * Returns the result of authentication: ids, a byte ticket, web status and pid-type enums, cloud
 * and sheet integers, a domain name, server time and an ip list, tagged 1 to 11. The same field
 * names appear in PB_AthVerifyTicketRsp under other tags, so each message must be decoded with its
 * own class.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthAuthRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * pid is tag 2 and did tag 3 here, the reverse of their order in PB_AthVerifyTicketReq.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long did;

	@ProtoField(tag = 4, type = Message.Datatype.BYTES)
	public ByteString ticket;

	@ProtoField(tag = 5, type = Message.Datatype.ENUM)
	public PB_AthWebStatus web_status;

	@ProtoField(tag = 6, type = Message.Datatype.ENUM)
	public PB_PidType ptype;

	/**
	 * Sent as an INT32 rather than a bool, so any integer can arrive.
	 */
	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer is_private_cloud;

	@ProtoField(tag = 8, type = Message.Datatype.STRING)
	public String domain_name;

	@ProtoField(tag = 9, type = Message.Datatype.INT32)
	public Integer sheet_status;

	@ProtoField(tag = 10, type = Message.Datatype.INT64)
	public Long server_time;

	/**
	 * Repeated strings keep the order in which they were decoded or set.
	 */
	@ProtoField(tag = 11, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> ips;

	public PB_AthAuthRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthAuthRsp> {
		private PB_AthAuthRsp m;

		/**
		 * Creates the message only when first needed, so the constructor's new Builder() does not
		 * recurse.
		 */
		private PB_AthAuthRsp m() {
			if (m == null) m = new PB_AthAuthRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder did(Long v) { m().did = v; return this; }
		public Builder ticket(ByteString v) { m().ticket = v; return this; }
		public Builder web_status(PB_AthWebStatus v) { m().web_status = v; return this; }
		public Builder ptype(PB_PidType v) { m().ptype = v; return this; }
		public Builder is_private_cloud(Integer v) { m().is_private_cloud = v; return this; }
		public Builder domain_name(String v) { m().domain_name = v; return this; }
		public Builder sheet_status(Integer v) { m().sheet_status = v; return this; }
		public Builder server_time(Long v) { m().server_time = v; return this; }
		public Builder ips(List<String> v) { m().ips = v; return this; }

		@Override
		public PB_AthAuthRsp build() {
			return m();
		}
	}
}
