/*
 * Wire protobuf request carrying two optional strings, url_param and post_body. Its Builder writes
 * into one lazily created message and build returns that message itself, so changing the builder
 * afterwards changes the result too.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WorkflowProxyReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String url_param;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String post_body;

	public PB_WorkflowProxyReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WorkflowProxyReq> {
		private PB_WorkflowProxyReq m;

		private PB_WorkflowProxyReq m() {
			if (m == null) m = new PB_WorkflowProxyReq();
			return m;
		}

		public Builder url_param(String v) { m().url_param = v; return this; }
		public Builder post_body(String v) { m().post_body = v; return this; }

		@Override
		public PB_WorkflowProxyReq build() {
			return m();
		}
	}
}
