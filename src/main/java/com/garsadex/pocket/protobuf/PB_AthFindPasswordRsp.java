/*
 * Answers a find-password request with a result code and two repeated string lists, domains and
 * ips, both nullable; the Builder lazily creates one instance that build() returns.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthFindPasswordRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * domains and ips are separate lists; nothing here ties the nth domain to the nth ip.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> domains;

	@ProtoField(tag = 3, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> ips;

	public PB_AthFindPasswordRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthFindPasswordRsp> {
		private PB_AthFindPasswordRsp m;

		private PB_AthFindPasswordRsp m() {
			if (m == null) m = new PB_AthFindPasswordRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder domains(List<String> v) { m().domains = v; return this; }
		/**
		 * Stores the given list reference.
		 */
		public Builder ips(List<String> v) { m().ips = v; return this; }

		@Override
		public PB_AthFindPasswordRsp build() {
			return m();
		}
	}
}
