/*
 * Holds one optional ask string and one optional answer string, built through a Builder that fills
 * and returns a single lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 推荐应用页的一条问答说明
 */
public final class PB_RecommendExplainInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String ask;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String answer;

	public PB_RecommendExplainInfo() {
		super(new Builder());
	}

	/**
	 * Setters can be called in either order; calling one twice keeps only the last value.
	 */
	public static final class Builder extends Message.Builder<PB_RecommendExplainInfo> {
		private PB_RecommendExplainInfo m;

		private PB_RecommendExplainInfo m() {
			if (m == null) m = new PB_RecommendExplainInfo();
			return m;
		}

		public Builder ask(String v) { m().ask = v; return this; }
		public Builder answer(String v) { m().answer = v; return this; }

		@Override
		public PB_RecommendExplainInfo build() {
			return m();
		}
	}
}
