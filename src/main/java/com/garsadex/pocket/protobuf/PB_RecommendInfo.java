/*
 * A versioned configuration with two text strings, brief and brief_all, a repeated list of
 * PB_RecommendUrlInfo links and a repeated list of PB_RecommendExplainInfo question-and-answer
 * items. Its Builder writes each field straight into one instance made on first use, and build()
 * returns that instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 推荐给好友的配置: 奖励说明文字(brief 为其中要突出的部分)、各推荐方式的链接、奖励问答
 */
public final class PB_RecommendInfo extends Message {

	/**
	 * Same INT32 type as PB_RecommendGetReq.version, so a received value can be sent back
	 * unchanged.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String brief;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String brief_all;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RecommendUrlInfo> url_infos;

	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RecommendExplainInfo> explain_infos;

	public PB_RecommendInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RecommendInfo> {
		private PB_RecommendInfo m;

		private PB_RecommendInfo m() {
			if (m == null) m = new PB_RecommendInfo();
			return m;
		}

		public Builder version(Integer v) { m().version = v; return this; }
		public Builder brief(String v) { m().brief = v; return this; }
		public Builder brief_all(String v) { m().brief_all = v; return this; }
		/**
		 * Both list setters keep the caller's list reference rather than copying it.
		 */
		public Builder url_infos(List<PB_RecommendUrlInfo> v) { m().url_infos = v; return this; }
		public Builder explain_infos(List<PB_RecommendExplainInfo> v) { m().explain_infos = v; return this; }

		@Override
		public PB_RecommendInfo build() {
			return m();
		}
	}
}
