/*
 * Small message with a name string, a DOUBLE percent and an int32 type, filled through a Builder
 * that lazily creates one instance and returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaSalesStage extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String name;

	/**
	 * No range is enforced on percent, and nothing here fixes whether it runs 0 to 1 or 0 to 100.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.DOUBLE)
	public Double percent;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer type;

	public PB_CdaSalesStage() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaSalesStage> {
		private PB_CdaSalesStage m;

		private PB_CdaSalesStage m() {
			if (m == null) m = new PB_CdaSalesStage();
			return m;
		}

		public Builder name(String v) { m().name = v; return this; }
		public Builder percent(Double v) { m().percent = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }

		@Override
		public PB_CdaSalesStage build() {
			return m();
		}
	}
}
