/*
 * Sync reply that carries a start-screen state as a raw int plus an optional image message, filled
 * through a Builder that writes into one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 同步启动屏的应答: status 为 PB_DcStartImageStatus 的序号
 */
public final class PB_DcSyncStartImageRsp extends Message {

	/**
	 * Holds the ProtoEnum value, for example 2 for STATUS_EXPIRE, not the enum constant itself;
	 * null leaves the field out of the encoding.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer status;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_DcStartImage start_image;

	public PB_DcSyncStartImageRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_DcSyncStartImageRsp> {
		private PB_DcSyncStartImageRsp m;

		private PB_DcSyncStartImageRsp m() {
			if (m == null) m = new PB_DcSyncStartImageRsp();
			return m;
		}

		public Builder status(Integer v) { m().status = v; return this; }
		public Builder start_image(PB_DcStartImage v) { m().start_image = v; return this; }

		@Override
		public PB_DcSyncStartImageRsp build() {
			return m();
		}
	}
}
