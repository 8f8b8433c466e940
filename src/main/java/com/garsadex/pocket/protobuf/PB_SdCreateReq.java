/*
 * Request wrapping a single PB_SdInfo under tag 1 through the lazily filled Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdCreateReq extends Message {

	/**
	 * This nested message is the only field, so every value sent has to live inside PB_SdInfo.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_SdInfo sd_info;

	public PB_SdCreateReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdCreateReq> {
		private PB_SdCreateReq m;

		private PB_SdCreateReq m() {
			if (m == null) m = new PB_SdCreateReq();
			return m;
		}

		public Builder sd_info(PB_SdInfo v) { m().sd_info = v; return this; }

		@Override
		public PB_SdCreateReq build() {
			return m();
		}
	}
}
