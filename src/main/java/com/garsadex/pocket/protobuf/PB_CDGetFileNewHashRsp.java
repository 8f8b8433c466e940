/*
 * Response message pairing an int32 result code with a PB_CloudDisk, built the same lazy way: the
 * first setter or build() creates the instance that every later call reuses.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CDGetFileNewHashRsp extends Message {

	/**
	 * Boxed Integer, so an unset result stays null rather than reading as 0.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_CloudDisk cd;

	public PB_CDGetFileNewHashRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CDGetFileNewHashRsp> {
		private PB_CDGetFileNewHashRsp m;

		private PB_CDGetFileNewHashRsp m() {
			if (m == null) m = new PB_CDGetFileNewHashRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder cd(PB_CloudDisk v) { m().cd = v; return this; }

		@Override
		public PB_CDGetFileNewHashRsp build() {
			return m();
		}
	}
}
