/*
 * Request message made of a PB_CdaRange, int32 module and kind values, an int64 start, an int32
 * count, a boolean asc, and repeated times and stages. Chained Builder setters write straight into
 * one lazily created instance, and build() returns that instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaListReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_CdaRange range;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer module;

	/**
	 * start is int64 while count is int32, so a value above Integer.MAX_VALUE fits only in start.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long start;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 5, type = Message.Datatype.BOOL)
	public Boolean asc;

	/**
	 * Repeated INT64 field; the List<Long> is kept exactly as passed, with no copy made here.
	 */
	@ProtoField(tag = 6, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> times;

	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer kind;

	@ProtoField(tag = 8, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CdaSalesStage> stages;

	public PB_CdaListReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaListReq> {
		private PB_CdaListReq m;

		private PB_CdaListReq m() {
			if (m == null) m = new PB_CdaListReq();
			return m;
		}

		public Builder range(PB_CdaRange v) { m().range = v; return this; }
		public Builder module(Integer v) { m().module = v; return this; }
		public Builder start(Long v) { m().start = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder asc(Boolean v) { m().asc = v; return this; }
		public Builder times(List<Long> v) { m().times = v; return this; }
		public Builder kind(Integer v) { m().kind = v; return this; }
		public Builder stages(List<PB_CdaSalesStage> v) { m().stages = v; return this; }

		@Override
		public PB_CdaListReq build() {
			return m();
		}
	}
}
