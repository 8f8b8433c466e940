/*
 * Wire protobuf message for an app-detail reply. It carries a result code, a URL, a params string
 * and a nested Android third-party app info message on tags 1 to 4. The Builder creates one
 * instance lazily, and build returns that instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 应用详情的应答：网页地址与参数，第三方应用的安卓信息
 */
public final class PB_ACAppDetailRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String url;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String params;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE)
	public PB_ACThirdAppAndroidInfo third;

	public PB_ACAppDetailRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppDetailRsp> {
		private PB_ACAppDetailRsp m;

		/**
		 * Every setter and build share this one lazily created instance. Setters called after
		 * build keep changing the message already returned.
		 */
		private PB_ACAppDetailRsp m() {
			if (m == null) m = new PB_ACAppDetailRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder url(String v) { m().url = v; return this; }
		public Builder params(String v) { m().params = v; return this; }
		public Builder third(PB_ACThirdAppAndroidInfo v) { m().third = v; return this; }

		@Override
		public PB_ACAppDetailRsp build() {
			return m();
		}
	}
}
