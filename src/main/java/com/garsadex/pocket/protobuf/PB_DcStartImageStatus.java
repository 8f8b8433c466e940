/*
 * Four start-screen states whose ProtoEnum wire values 0 to 3 match their declaration order.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

/**
 * 启动屏状态: 显示、关闭、过期、未购买
 */
public enum PB_DcStartImageStatus {
	@ProtoEnum(0) STATUS_ENABLE,
	@ProtoEnum(1) STATUS_DISABLE,
	@ProtoEnum(2) STATUS_EXPIRE,
	@ProtoEnum(3) STATUS_NOT_BUY
}
