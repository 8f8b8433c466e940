/*
 * Returns an int32 result with a repeated int32 cnts list, built by a Builder that creates its
 * message lazily and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdRelateCntRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * No code here links positions in cnts to the ids of PB_SdRelateCntReq; any one-to-one order
	 * is set by whoever fills the list.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> cnts;

	public PB_SdRelateCntRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdRelateCntRsp> {
		private PB_SdRelateCntRsp m;

		private PB_SdRelateCntRsp m() {
			if (m == null) m = new PB_SdRelateCntRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder cnts(List<Integer> v) { m().cnts = v; return this; }

		@Override
		public PB_SdRelateCntRsp build() {
			return m();
		}
	}
}
