package com.garsadex.pocket.common.net;

/**
 * 通用的请求结果：result 为 1 表示成功；msgId 为服务端分配的消息编号（没有时为 0）
 */
public class CommonResult {

	public int result;

	public long msgId;
}
