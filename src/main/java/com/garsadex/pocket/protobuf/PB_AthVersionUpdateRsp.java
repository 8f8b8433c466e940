/*
 * Reports whether a newer client exists, with result, version, download url and update lines; the
 * Builder fills one lazily made instance and build() returns that same object.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthVersionUpdateRsp extends Message {

	/**
	 * 返回结果，0 为成功
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * 最新版本号，已是最新时为空
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String version;

	/**
	 * 安装包下载地址
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String url;

	/**
	 * 更新说明，一行一条
	 */
	@ProtoField(tag = 4, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
	public List<String> update_info;

	public PB_AthVersionUpdateRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthVersionUpdateRsp> {
		private PB_AthVersionUpdateRsp m;

		/**
		 * Lazy creation keeps new Builder() in the message constructor from recursing.
		 */
		private PB_AthVersionUpdateRsp m() {
			if (m == null) m = new PB_AthVersionUpdateRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder version(String v) { m().version = v; return this; }
		public Builder url(String v) { m().url = v; return this; }
		/**
		 * Stores the caller's list as is, so later changes to it show in the message.
		 */
		public Builder update_info(List<String> v) { m().update_info = v; return this; }

		@Override
		public PB_AthVersionUpdateRsp build() {
			return m();
		}
	}
}
