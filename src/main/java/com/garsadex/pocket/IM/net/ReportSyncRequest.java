/*
 * Sends the one-to-one position plus each group's ImGroupSyncInfo, the same shape that
 * ImSyncRequest uses.
 */
package com.garsadex.pocket.IM.net;

import java.util.List;

/**
 * 向服务器报告已同步到的位置
 */
public class ReportSyncRequest {
	public long inMsgId;
	public List<ImSyncRequest.ImGroupSyncInfo> groupInfos;
}
