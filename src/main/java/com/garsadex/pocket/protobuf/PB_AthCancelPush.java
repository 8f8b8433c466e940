/*
 * Wire message pushed when a login is cancelled. It carries the company and login ids, a reason
 * code, the cancel time in milliseconds, the client type, and upgrade details such as the latest
 * version, the update URL and info lines. Several fields are declared out of tag order (5 before
 * 4, 7 before 6), but the tags alone fix the wire numbers.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PB_AthCancelPush extends Message {

	/**
	 * did is an INT64 read as a nullable Long and has no note in this class.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	/**
	 * 踢掉的登录id，用于校验下。原因：新版本踢掉旧版本，登录id一样，这时did也就无效了,有可能登录id变了
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	/**
	 * push装置
	 * 
	 * @see PB_AthConstants#kAthDisconReasonTokenValidate
	 * @see PB_AthConstants#kAthDisconReasonCrmForce
	 * @see PB_AthConstants#kAthDisconReasonClientVersion
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer reason;

	/**
	 * 被踢时间 毫秒
	 */
	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long cancel_time;

	/**
	 * 客户端类型
	 */
	@ProtoField(tag = 4, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;

	/**
	 * 升级地址url
	 */
	@ProtoField(tag = 7, type = Message.Datatype.STRING)
	public String update_url;

	/**
	 * 最新版本
	 */
	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String latest_client_ver;
	
	/**
	 * 更新信息 提示
	 */
	@ProtoField(tag = 8, label = Message.Label.REPEATED, type=Message.Datatype.STRING)
	public List<String> update_info;

	public PB_AthCancelPush() {
		super(new Builder());
	}

	/**
	 * The lazy instance from m() is shared by all setters and returned by build(), so one Builder
	 * yields one message.
	 */
	public static final class Builder extends Message.Builder<PB_AthCancelPush> {
		private PB_AthCancelPush m;

		private PB_AthCancelPush m() {
			if (m == null) m = new PB_AthCancelPush();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder reason(Integer v) { m().reason = v; return this; }
		public Builder cancel_time(Long v) { m().cancel_time = v; return this; }
		public Builder cdt(PB_ClientDevType v) { m().cdt = v; return this; }
		public Builder update_url(String v) { m().update_url = v; return this; }
		public Builder latest_client_ver(String v) { m().latest_client_ver = v; return this; }
		/**
		 * update_info is a repeated string field; the list reference is stored as given, so later
		 * changes to that list show in the message.
		 */
		public Builder update_info(List<String> v) { m().update_info = v; return this; }

		@Override
		public PB_AthCancelPush build() {
			return m();
		}
	}
}
