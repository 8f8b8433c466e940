/*
 * Carries one person's report as a Wire protobuf message: an INT64 pid, two INT32 counters and a
 * repeated list of PB_WaPersonReportSub entries. It is itself the repeated element of
 * PB_WaPersonReportRsp.reports. Every field is a public boxed value or list and stays null until
 * set.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaPersonReport extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer abnormal_count;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer period_mode;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaPersonReportSub> subs;

	public PB_WaPersonReport() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaPersonReport> {
		private PB_WaPersonReport m;

		/**
		 * Creates the message on the first setter or build() call, so one Builder fills one
		 * instance; build() returns that same object, so setter calls made after build() still
		 * change it.
		 */
		private PB_WaPersonReport m() {
			if (m == null) m = new PB_WaPersonReport();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder abnormal_count(Integer v) { m().abnormal_count = v; return this; }
		public Builder period_mode(Integer v) { m().period_mode = v; return this; }
		public Builder subs(List<PB_WaPersonReportSub> v) { m().subs = v; return this; }

		@Override
		public PB_WaPersonReport build() {
			return m();
		}
	}
}
