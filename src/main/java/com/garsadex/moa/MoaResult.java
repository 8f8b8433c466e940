package com.garsadex.moa;

import java.io.ByteArrayInputStream;

/**
 * 一次收发的结果：应答或推送的包体，以及本地隧道事件。
 */
public class MoaResult {

	/** 应答或推送的包体（protobuf 或 JSON） */
	public ByteArrayInputStream objectBytes;

	/** 推送包的动作码 */
	public int operType;

	/** 应答头里的结果码，0 为成功 */
	public int result;

	/** 是否为本地隧道事件（而不是服务端的数据包） */
	public boolean isLocal;

	/** 本地事件：0 连接建立，1 连接断开，2 隧道关闭；数据包为 0 */
	public int localOperType;

	/** 事件或数据包所属的隧道（连接）编号 */
	public int tunnel;

	/**
	 * 清空上一次的内容，以便同一个对象反复用于接收
	 */
	public void reset() {
		objectBytes = null;
		operType = 0;
		result = 0;
		isLocal = false;
		localOperType = 0;
		tunnel = 0;
	}
}
