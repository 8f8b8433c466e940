/*
 * Holds an int64 did, a string name and an int64 create_time in one message that
 * PB_SrvmapDomainFindRsp nests. The Builder lazily creates one instance, sets fields on it and
 * returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 服务映射中的公司(域)信息
 */
public final class PB_SrvmapDomain extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	/**
	 * STRING fields map to Java String, and an unset name is null.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long create_time;

	public PB_SrvmapDomain() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SrvmapDomain> {
		private PB_SrvmapDomain m;

		private PB_SrvmapDomain m() {
			if (m == null) m = new PB_SrvmapDomain();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }

		@Override
		public PB_SrvmapDomain build() {
			return m();
		}
	}
}
