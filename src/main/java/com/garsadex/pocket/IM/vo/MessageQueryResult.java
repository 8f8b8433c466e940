/*
 * Generic over the item type: list holds the page, and nextId the next start.
 */
package com.garsadex.pocket.IM.vo;

import java.util.List;

/**
 * 分页拉取(漫游)消息的结果：本页消息和下一页的起点，-1表示没有更多
 */
public class MessageQueryResult<T> {
	public List<T> list;
	public long nextId;
}
