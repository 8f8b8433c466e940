/*
 * Holds an INT32 way together with url and title strings, built by a Builder that fills one lazily
 * created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 一种推荐方式(way 为 RecommendUrlInfo.RecommendWay 的序号)的链接和标题
 */
public final class PB_RecommendUrlInfo extends Message {

	/**
	 * A plain INT32 rather than an ENUM field, so any integer, including one with no named way, is
	 * accepted and sent as it is.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer way;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String url;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String title;

	public PB_RecommendUrlInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RecommendUrlInfo> {
		private PB_RecommendUrlInfo m;

		private PB_RecommendUrlInfo m() {
			if (m == null) m = new PB_RecommendUrlInfo();
			return m;
		}

		public Builder way(Integer v) { m().way = v; return this; }
		public Builder url(String v) { m().url = v; return this; }
		public Builder title(String v) { m().title = v; return this; }

		@Override
		public PB_RecommendUrlInfo build() {
			return m();
		}
	}
}
