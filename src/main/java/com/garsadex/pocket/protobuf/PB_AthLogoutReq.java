package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthLogoutReq extends Message {

	/**
	 * 登录账号 电子邮箱、域内用户AD账号、微信OpenID等
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String login_account;
	
	/**
	 * 客户端类型  
	 */
	@ProtoField(tag = 3, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;
	
	/**
	 * 设备唯一标识
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long did;
}
