/*
 * A field-work hit as a row, with the customer's name and deleted flag when that customer is found
 * locally.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 外勤搜索结果的一行
 */
public class SearchLegworkLineVo {
	public long serverId;
	public String content;
	public String customerName;
	public boolean customerDeleted;
	public Contact creator;
	public long avatarState;
}
