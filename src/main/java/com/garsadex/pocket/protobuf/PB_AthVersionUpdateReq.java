package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthVersionUpdateReq extends Message {

	/**
	 * 客户端类型
	 */
	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;

	/**
	 * 客户端版本号
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String client_version;

	// 需要用户升级时需要用
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String client_system;

}
