/*
 * Holds an app search request as four nullable public fields, set directly or through the nested
 * Builder, whose build() returns the very object its setters wrote into.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 查找应用：关键字、范围、上一页最后的应用 id（0 为第一页）、条数
 */
public final class PB_ACAppFindReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String keyword;

	@ProtoField(tag = 2, type = Message.Datatype.ENUM)
	public PB_ACAppFindRange range;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long lastid;

	/**
	 * UINT32 is kept in a signed Integer, so counts above 2147483647 read back negative in Java.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.UINT32)
	public Integer count;

	public PB_ACAppFindReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACAppFindReq> {
		private PB_ACAppFindReq m;

		/**
		 * Creates the message on first use, which keeps the constructor's new Builder() from
		 * recursing.
		 */
		private PB_ACAppFindReq m() {
			if (m == null) m = new PB_ACAppFindReq();
			return m;
		}

		public Builder keyword(String v) { m().keyword = v; return this; }
		public Builder range(PB_ACAppFindRange v) { m().range = v; return this; }
		public Builder lastid(Long v) { m().lastid = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }

		@Override
		public PB_ACAppFindReq build() {
			return m();
		}
	}
}
