package com.garsadex.pocket;

/**
 * 记录打开当前页面的来源页，供返回时决定回到哪里（如团队详情返回团队列表或消息列表）
 */
public class PageSourceRegistry {

	/**
	 * 来源页
	 */
	public enum PageSource {
		/** 团队列表 */
		TEAM_LIST,
		/** 消息列表 */
		MESSAGE
	}

	/** 最近一次设置的来源页；未设置时为 null */
	public static PageSource current;
}
