/*
 * Sends an int64 did and an int64 time as a two-field request, built by a Builder that creates the
 * message on the first setter call and returns that instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 向服务映射查询公司(域)信息
 */
public final class PB_SrvmapDomainFindReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	/**
	 * time is only stored and encoded here; no code in this type reads or checks it.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long time;

	public PB_SrvmapDomainFindReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SrvmapDomainFindReq> {
		private PB_SrvmapDomainFindReq m;

		private PB_SrvmapDomainFindReq m() {
			if (m == null) m = new PB_SrvmapDomainFindReq();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder time(Long v) { m().time = v; return this; }

		@Override
		public PB_SrvmapDomainFindReq build() {
			return m();
		}
	}
}
