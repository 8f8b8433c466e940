/*
 * Describes where a full sync should resume; the nested ImGroupSyncInfo is reused by
 * ReportSyncRequest to report positions.
 */
package com.garsadex.pocket.IM.net;

import java.util.List;

/**
 * 全量同步请求：单聊同步位置和各群的同步位置
 */
public class ImSyncRequest {
	public long userMsgId;
	public List<ImGroupSyncInfo> groupInfos;

	/** 一个群的同步位置 */
	public static class ImGroupSyncInfo {
		public long gid;
		public long inMsgId;
	}
}
