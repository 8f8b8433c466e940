/*
 * Pairs a repeated list of int64 ids with an int32 module in one request message built through a
 * lazily created Builder.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdRelateCntReq extends Message {

	/**
	 * The ids list is kept by reference; nothing here checks for duplicates or an empty list, so
	 * both are sent as given.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> ids;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer module;

	public PB_SdRelateCntReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdRelateCntReq> {
		private PB_SdRelateCntReq m;

		private PB_SdRelateCntReq m() {
			if (m == null) m = new PB_SdRelateCntReq();
			return m;
		}

		public Builder ids(List<Long> v) { m().ids = v; return this; }
		public Builder module(Integer v) { m().module = v; return this; }

		@Override
		public PB_SdRelateCntReq build() {
			return m();
		}
	}
}
