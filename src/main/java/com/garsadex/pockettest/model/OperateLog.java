/*
 * Data holder for one logged network operation; fields defaulting to -1 mean not recorded, and
 * logTime stays null until set.
 */
package com.garsadex.pockettest.model;

import java.util.Date;

/**
 * 一次网络操作的调试记录(网络日志界面的一行)。数值为负表示没有记下。
 */
public class OperateLog {
	/** 服务类型(模块) */
	public String serverType;
	/** 操作码 */
	public int operateType = -1;
	public Date logTime;
	public long requestNum = -1;
	public long responseNum = -1;
	/** 0 为成功 */
	public int responseErrorCode;
	/** 超时(秒) */
	public int overTime = -1;
}
