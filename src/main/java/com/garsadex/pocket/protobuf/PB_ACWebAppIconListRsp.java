/*
 * Returns a result code and the icons a web app may choose, each a PB_Attachment message in a
 * repeated field; the Builder fills one lazily made instance that build() returns.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 网页应用可选图标的应答
 */
public final class PB_ACWebAppIconListRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> icons;

	public PB_ACWebAppIconListRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACWebAppIconListRsp> {
		private PB_ACWebAppIconListRsp m;

		private PB_ACWebAppIconListRsp m() {
			if (m == null) m = new PB_ACWebAppIconListRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		/**
		 * The caller's list is stored as is, not copied.
		 */
		public Builder icons(List<PB_Attachment> v) { m().icons = v; return this; }

		@Override
		public PB_ACWebAppIconListRsp build() {
			return m();
		}
	}
}
