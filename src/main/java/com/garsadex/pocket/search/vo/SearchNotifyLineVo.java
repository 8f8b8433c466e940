/*
 * An announcement hit as a row; avatarState is the creator id parsed from text.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 公告搜索结果的一行
 */
public class SearchNotifyLineVo {
	public long serverId;
	public String title;
	public String content;
	public Contact creator;
	public long avatarState;
}
