/*
 * Sends the H5 whitelist version the client already holds, as one nullable INT32; building with no
 * version set leaves the field null.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * H5白名单请求：本地已有的版本
 */
public final class PB_ACH5WhiteListReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer version;

	public PB_ACH5WhiteListReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACH5WhiteListReq> {
		private PB_ACH5WhiteListReq m;

		private PB_ACH5WhiteListReq m() {
			if (m == null) m = new PB_ACH5WhiteListReq();
			return m;
		}

		/**
		 * Returns this so calls chain, e.g. new Builder().version(3).build() gives a message whose
		 * version is 3.
		 */
		public Builder version(Integer v) { m().version = v; return this; }

		@Override
		public PB_ACH5WhiteListReq build() {
			return m();
		}
	}
}
