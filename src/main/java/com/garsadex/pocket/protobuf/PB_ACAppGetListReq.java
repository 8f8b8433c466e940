package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PB_ACAppGetListReq extends Message {

	/**
	 * 获取时间增量参数
	 */
	@ProtoField(tag = 2, type = Message.Datatype.UINT32)
	public Integer cdt;

	/**
	 * 更新请求时,同时携带的暂未更新的列表
	 */
	@ProtoField(tag = 1, label = Message.Label.REPEATED)
	public List<PB_ACApp> apps;

}
