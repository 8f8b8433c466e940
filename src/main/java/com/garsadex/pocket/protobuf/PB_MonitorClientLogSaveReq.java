/*
 * Upload request that bundles a repeated list of PB_MonitorClientLog entries with user and domain
 * strings and a PB_ClientDevType value in cdt. Builder setters assign directly into one instance,
 * and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_MonitorClientLogSaveReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_MonitorClientLog> logs;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String user;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String domain;

	/**
	 * An ENUM field goes on the wire as the number that the constant's ProtoEnum annotation gives,
	 * so cdt must hold a PB_ClientDevType constant.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;

	public PB_MonitorClientLogSaveReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_MonitorClientLogSaveReq> {
		private PB_MonitorClientLogSaveReq m;

		private PB_MonitorClientLogSaveReq m() {
			if (m == null) m = new PB_MonitorClientLogSaveReq();
			return m;
		}

		public Builder logs(List<PB_MonitorClientLog> v) { m().logs = v; return this; }
		public Builder user(String v) { m().user = v; return this; }
		public Builder domain(String v) { m().domain = v; return this; }
		public Builder cdt(PB_ClientDevType v) { m().cdt = v; return this; }

		@Override
		public PB_MonitorClientLogSaveReq build() {
			return m();
		}
	}
}
