/*
 * Message of nine optional fields: int64 id, cust_id and deadline, text content and note, a DOUBLE
 * sale_price, a repeated int64 followers list, and a step_name with a DOUBLE step_percent. The
 * Builder writes each value into one lazily created instance, and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PB_CdaSalesOpp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long cust_id;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String content;

	/**
	 * DOUBLE stores sale_price as binary floating point, so a value such as 0.1 is not exact and
	 * sums of prices can drift by tiny amounts.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.DOUBLE)
	public Double sale_price;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long deadline;

	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String note;

	@ProtoField(tag = 7, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> followers;

	/**
	 * step_name and step_percent are loose fields; nothing here keeps them matched to any
	 * PB_CdaSalesStage entry.
	 */
	@ProtoField(tag = 8, type = Message.Datatype.STRING)
	public String step_name;

	@ProtoField(tag = 9, type = Message.Datatype.DOUBLE)
	public Double step_percent;

	public PB_CdaSalesOpp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaSalesOpp> {
		private PB_CdaSalesOpp m;

		private PB_CdaSalesOpp m() {
			if (m == null) m = new PB_CdaSalesOpp();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder cust_id(Long v) { m().cust_id = v; return this; }
		public Builder content(String v) { m().content = v; return this; }
		public Builder sale_price(Double v) { m().sale_price = v; return this; }
		public Builder deadline(Long v) { m().deadline = v; return this; }
		public Builder note(String v) { m().note = v; return this; }
		public Builder followers(List<Long> v) { m().followers = v; return this; }
		public Builder step_name(String v) { m().step_name = v; return this; }
		public Builder step_percent(Double v) { m().step_percent = v; return this; }

		@Override
		public PB_CdaSalesOpp build() {
			return m();
		}
	}
}
