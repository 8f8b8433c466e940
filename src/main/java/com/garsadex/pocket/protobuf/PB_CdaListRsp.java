/*
 * Response message with an int32 result and six repeated lists of PB_CdaCustomer, PB_CdaSalesOpp,
 * PB_CusTalk, PB_Legwork, PB_CdaStat and PB_CdaSalesStage. Each list is independent of the others
 * and stays null unless its Builder setter is called. The Builder fills one lazily created
 * instance and returns it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaListRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Tags 2 to 7 fix each list's position on the wire; swapping a type or tag would make peers
	 * decode the wrong message kind.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CdaCustomer> customers;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CdaSalesOpp> opps;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CusTalk> talks;

	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Legwork> legworks;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CdaStat> stats;

	@ProtoField(tag = 7, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CdaSalesStage> stages;

	public PB_CdaListRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaListRsp> {
		private PB_CdaListRsp m;

		private PB_CdaListRsp m() {
			if (m == null) m = new PB_CdaListRsp();
			return m;
		}

		/**
		 * Setters return the Builder itself so calls can be chained, for example new
		 * Builder().result(0).customers(list).build().
		 */
		public Builder result(Integer v) { m().result = v; return this; }
		public Builder customers(List<PB_CdaCustomer> v) { m().customers = v; return this; }
		public Builder opps(List<PB_CdaSalesOpp> v) { m().opps = v; return this; }
		public Builder talks(List<PB_CusTalk> v) { m().talks = v; return this; }
		public Builder legworks(List<PB_Legwork> v) { m().legworks = v; return this; }
		public Builder stats(List<PB_CdaStat> v) { m().stats = v; return this; }
		public Builder stages(List<PB_CdaSalesStage> v) { m().stages = v; return this; }

		@Override
		public PB_CdaListRsp build() {
			return m();
		}
	}
}
