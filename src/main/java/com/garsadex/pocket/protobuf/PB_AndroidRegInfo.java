package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AndroidRegInfo extends Message {

	/**
	 * 推送 的类型
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32, label = Message.Label.REQUIRED)
	public Integer push_type;

	/**
	 * 只有在推送类型为 百度推送的时候 才有填写值
	 */
	@ProtoField(tag = 2)
	public PB_ChannelInfo baidu_channel;

	/**
	 * 只有推送类型是小米推送的时候有值
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String xiaomi_reg_id;

	/**
	 * 只有推送类型是华为推送的时候有值
	 */
	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String huawei_device_token;
}
