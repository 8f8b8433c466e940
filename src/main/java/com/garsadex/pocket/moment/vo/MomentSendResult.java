/*
 * Server-assigned id, creation time and version of a posted moment.
 */
package com.garsadex.pocket.moment.vo;

/**
 * 发表同事圈成功后服务器给的编号、时间和版本
 */
public class MomentSendResult {
	public long serverId;
	public long createdTime;
	public int version;
}
