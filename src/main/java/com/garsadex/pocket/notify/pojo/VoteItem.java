package com.garsadex.pocket.notify.pojo;

/**
 * 投票的一个选项; subId 为它在投票中的序号(最后一个是弃权)
 */
public class VoteItem {
	public int subId;
	public String itemDesc;
	/** 得票数 */
	public int count;
}
