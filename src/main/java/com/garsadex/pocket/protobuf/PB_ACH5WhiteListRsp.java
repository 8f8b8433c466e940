/*
 * Answers a whitelist request with a result code, the server version and the host list; build()
 * returns the Builder's lazily made instance, so the same builder yields the same message each
 * time.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * H5白名单应答：服务器版本与域名列表
 */
public final class PB_ACH5WhiteListRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 3, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> hosts;

	public PB_ACH5WhiteListRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACH5WhiteListRsp> {
		private PB_ACH5WhiteListRsp m;

		private PB_ACH5WhiteListRsp m() {
			if (m == null) m = new PB_ACH5WhiteListRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		/**
		 * The list is stored by reference; a list left null stays null in the Java object.
		 */
		public Builder hosts(List<String> v) { m().hosts = v; return this; }

		@Override
		public PB_ACH5WhiteListRsp build() {
			return m();
		}
	}
}
