/*
 * Carries a result code and the list of found apps; the Builder fills one instance lazily and
 * build() hands that same instance back, so repeated build() calls return one object.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 查找应用的应答
 */
public final class PB_ACAppFindRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_ACApp> apps;

	public PB_ACAppFindRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppFindRsp> {
		private PB_ACAppFindRsp m;

		private PB_ACAppFindRsp m() {
			if (m == null) m = new PB_ACAppFindRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		/**
		 * Stores the caller's list reference as given; a null list leaves the field unset.
		 */
		public Builder apps(List<PB_ACApp> v) { m().apps = v; return this; }

		@Override
		public PB_ACAppFindRsp build() {
			return m();
		}
	}
}
