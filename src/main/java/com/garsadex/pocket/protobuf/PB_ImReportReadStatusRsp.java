/*
 * Reply holding only an INT32 result; with no other fields, an unset result encodes as an empty
 * message.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImReportReadStatusRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_ImReportReadStatusRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImReportReadStatusRsp> {
		private PB_ImReportReadStatusRsp m;

		private PB_ImReportReadStatusRsp m() {
			if (m == null) m = new PB_ImReportReadStatusRsp();
			return m;
		}

		/**
		 * Boxed Integer, so result(null) removes the code entirely.
		 */
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_ImReportReadStatusRsp build() {
			return m();
		}
	}
}
