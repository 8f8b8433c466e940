/*
 * Wire message describing one app entry: server id, type, app id and name, descriptive fields,
 * icon attachment, token, version numbers, and nested info blocks for built-in, web, H5 and
 * third-party apps. Fields are nullable boxed values, where null means unset, and each @ProtoField
 * tag, not declaration order, fixes the field's number on the wire. Instances are assembled
 * through the nested Builder, whose setters write straight into one lazily created message that
 * build() returns.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ACApp extends Message {

	/**
	 * ID ,AC服务器生成的,保持全局唯一，相当于主键
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	/**
	 * APP类型
	 */
	@ProtoField(tag = 2, type = Message.Datatype.ENUM)
	public PB_ACAppType apptype;

	/**
	 * 唯一ID，相当于域名,由们平台发布时生成，注意与工作圈网站JS的appId的区别
	 * 
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REQUIRED)
	public Long appid;

	/**
	 * APP显示名称,字符出的UTF-8
	 */
	@ProtoField(tag = 4, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String appname;

	/**
	 * APP简要描述,字符出的UTF-8
	 */
	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String appdesc;

	/**
	 * 三方应用，分类，字符串。可用于自定义应用类型
	 */
	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String classname;

	/**
	 * 该APP的版本号
	 */
	@ProtoField(tag = 7, type = Message.Datatype.INT64)
	public Long no;

	/**
	 * APP的64x64ICON信息
	 */
	@ProtoField(tag = 8)
	public PB_Attachment icon;

	/**
	 * 三方开发者的TOKEN，由我们平台统一发布，保存在APP表中，用于三方开发者自己认证 <br>
	 * 这里在AC服务器也存储一份，用于认证CP发起TOKEN更新时的校验
	 * 
	 */
	@ProtoField(tag = 9, type = Message.Datatype.STRING)
	public String token;

	/**
	 * 类型
	 */
	@ProtoField(tag = 10, type = Message.Datatype.INT32)
	public Integer type;

	/**
	 * 版本
	 */
	@ProtoField(tag = 11, type = Message.Datatype.UINT32)
	public Integer version;

	/**
	 * 内置应用的额外信息
	 */
	@ProtoField(tag = 13)
	public PB_ACBuiltAppInfo builtinappinfo;

	/**
	 * web这些端的应该使用的appid
	 */
	@ProtoField(tag = 14)
	public PB_ACWebAppInfo webappinfo;

	/**
	 * H5应用信息
	 */
	@ProtoField(tag = 15)
	public PB_ACH5AppInfo h5info;
	
	/**
	 * 三方应用信息
	 */
	@ProtoField(tag = 16)
	public PB_ACThirdAppInfo third;

    /**
     * UINT32 is carried in a Java Integer, so values above 2147483647 read back as negative. Tags
     * jump from 11 to 13; no field is declared for 12 in this class.
     */
    @ProtoField(tag = 17, type = Message.Datatype.UINT32)
    public Integer display;

	/**
	 * The public no-argument constructor gives an empty message with every field null and passes a
	 * fresh Builder to the Message superclass.
	 */
	public PB_ACApp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACApp> {
		private PB_ACApp m;

		/**
		 * Creates the message on first use. Every setter and build() go through it, so all of them
		 * act on the same instance.
		 */
		private PB_ACApp m() {
			if (m == null) m = new PB_ACApp();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder apptype(PB_ACAppType v) { m().apptype = v; return this; }
		public Builder appid(Long v) { m().appid = v; return this; }
		public Builder appname(String v) { m().appname = v; return this; }
		public Builder appdesc(String v) { m().appdesc = v; return this; }
		public Builder classname(String v) { m().classname = v; return this; }
		public Builder no(Long v) { m().no = v; return this; }
		public Builder icon(PB_Attachment v) { m().icon = v; return this; }
		public Builder token(String v) { m().token = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder builtinappinfo(PB_ACBuiltAppInfo v) { m().builtinappinfo = v; return this; }
		public Builder webappinfo(PB_ACWebAppInfo v) { m().webappinfo = v; return this; }
		public Builder h5info(PB_ACH5AppInfo v) { m().h5info = v; return this; }
		public Builder third(PB_ACThirdAppInfo v) { m().third = v; return this; }
		public Builder display(Integer v) { m().display = v; return this; }

		/**
		 * Returns the instance the setters filled, without copying, so setters called after
		 * build() still change the returned message. REQUIRED fields are not checked here.
		 */
		@Override
		public PB_ACApp build() {
			return m();
		}
	}
}
