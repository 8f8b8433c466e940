/*
 * Wire login request: the required domain name, login account and client version, plus client
 * type, device id, unique code, device description, IP-pool version, an Android flag and client
 * system. Optional fields left null are absent. The three REQUIRED fields are marked so in the
 * schema, but build() here checks none of them.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthLoginReq extends Message {

	/**
	 * domain_name is REQUIRED and has no description in this class.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String domain_name;

	/**
	 * 登录账号 电子邮箱、域内用户AD账号、微信OpenID等
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String login_account;

	/**
	 * 客户端当前版本号
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String client_version;

	/**
	 * PC客户端主要是Windows，移动客户端主要有iOS/Android
	 */
	@ProtoField(tag = 4, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;

	/**
	 * 登录设备标识 PC机器->机器码;Ios：UDID；Android：IMEI；
	 */
	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long did;

	/**
	 * 已登录用户需要填写此Value 以校验是否由本人操作，登录时必须填写 注意：自定义比如IMEI在用户刷机后会有可能会变
	 */
	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String unique_code;

	/**
	 * 客户端设备描述，由客户端自己约定，服务器不进行解析
	 */
	@ProtoField(tag = 7, type = Message.Datatype.STRING)
	public String device_info;

	/**
	 * 申请新白名单的时候，需要把自己本地的IP池版本带上
	 */
	@ProtoField(tag = 8, type = Message.Datatype.INT32)
	public Integer ip_pool_ver;

	/**
	 * android_unique_flag is an optional string with no note in this class.
	 */
	@ProtoField(tag = 9, type = Message.Datatype.STRING)
	public String android_unique_flag;

	/**
	 * 客户端平台系统, 由客户端自己统计
	 */
	@ProtoField(tag = 10, type = Message.Datatype.STRING)
	public String client_system;

	/**
	 * The no-argument constructor yields an empty request with all ten fields null.
	 */
	public PB_AthLoginReq() {
		super(new Builder());
	}

	/**
	 * The Builder shares one lazily created instance, and build() returns it without copying.
	 */
	public static final class Builder extends Message.Builder<PB_AthLoginReq> {
		private PB_AthLoginReq m;

		private PB_AthLoginReq m() {
			if (m == null) m = new PB_AthLoginReq();
			return m;
		}

		public Builder domain_name(String v) { m().domain_name = v; return this; }
		public Builder login_account(String v) { m().login_account = v; return this; }
		public Builder client_version(String v) { m().client_version = v; return this; }
		public Builder cdt(PB_ClientDevType v) { m().cdt = v; return this; }
		/**
		 * did is INT64 and is sent as whatever Long the caller supplies; null leaves it out.
		 */
		public Builder did(Long v) { m().did = v; return this; }
		public Builder unique_code(String v) { m().unique_code = v; return this; }
		public Builder device_info(String v) { m().device_info = v; return this; }
		public Builder ip_pool_ver(Integer v) { m().ip_pool_ver = v; return this; }
		public Builder android_unique_flag(String v) { m().android_unique_flag = v; return this; }
		public Builder client_system(String v) { m().client_system = v; return this; }

		@Override
		public PB_AthLoginReq build() {
			return m();
		}
	}
}
