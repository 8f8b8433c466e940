package com.garsadex.pocket.IM.vo;

/**
 * 公众号消息的来源类型；发送时取 ordinal 作为 type 的值
 */
public enum NetPublicAccountMsgType {
	/** 服务端下发的公众号消息 */
	PAMT_SERVER
}
