/*
 * Wire message that registers an Android device for push: a required push type number plus,
 * according to the field notes, one provider-specific value, which is a Baidu channel object, a
 * Xiaomi registration id or a Huawei device token. It is built through a lazy Builder whose
 * build() returns the filled instance.
 */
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

	public PB_AndroidRegInfo() {
		super(new Builder());
	}

	/**
	 * Setters never clear the other provider fields, so setting two of them sends both.
	 */
	public static final class Builder extends Message.Builder<PB_AndroidRegInfo> {
		private PB_AndroidRegInfo m;

		private PB_AndroidRegInfo m() {
			if (m == null) m = new PB_AndroidRegInfo();
			return m;
		}

		/**
		 * push_type is a plain INT32 Integer rather than the PB_AndroidPushType enum, so callers
		 * pass the number.
		 */
		public Builder push_type(Integer v) { m().push_type = v; return this; }
		public Builder baidu_channel(PB_ChannelInfo v) { m().baidu_channel = v; return this; }
		public Builder xiaomi_reg_id(String v) { m().xiaomi_reg_id = v; return this; }
		public Builder huawei_device_token(String v) { m().huawei_device_token = v; return this; }

		@Override
		public PB_AndroidRegInfo build() {
			return m();
		}
	}
}
