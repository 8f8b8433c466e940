/*
 * Response to PB_WaPersonReportReq, holding a repeated list of PB_WaPersonReport and an INT32
 * result code.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaPersonReportRsp extends Message {

	/**
	 * The Builder stores the caller's list itself, not a copy.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaPersonReport> reports;

	/** 结果码，0 为成功（应答总有内容） */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer result;

	public PB_WaPersonReportRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaPersonReportRsp> {
		private PB_WaPersonReportRsp m;

		/**
		 * Lazily creates the message once; build() hands out that same instance.
		 */
		private PB_WaPersonReportRsp m() {
			if (m == null) m = new PB_WaPersonReportRsp();
			return m;
		}

		public Builder reports(List<PB_WaPersonReport> v) { m().reports = v; return this; }
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_WaPersonReportRsp build() {
			return m();
		}
	}
}
