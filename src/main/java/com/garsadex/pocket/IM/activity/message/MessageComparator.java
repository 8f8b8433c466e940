/*
 * Sorts conversation rows so that drafted ones come first and, within each part, newer createdTime
 * comes before older; equal times compare as 0.
 */
package com.garsadex.pocket.IM.activity.message;

import com.garsadex.pocket.IM.activity.ImListVO;

import java.util.Comparator;

/**
 * 消息列表排序：有草稿的会话在前，其余按最新消息时间从新到旧
 */
public class MessageComparator implements Comparator<ImListVO> {

	@Override
	public int compare(ImListVO a, ImListVO b) {
		if (a.hasDraft != b.hasDraft) {
			return a.hasDraft ? -1 : 1;
		}
		if (a.createdTime != b.createdTime) {
			return a.createdTime > b.createdTime ? -1 : 1;
		}
		return 0;
	}
}
