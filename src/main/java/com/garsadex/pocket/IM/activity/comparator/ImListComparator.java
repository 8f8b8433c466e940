/*
 * Puts the newest conversation first by createdTime. Comparing instead of subtracting keeps the
 * long difference from overflowing an int, and equal times give 0.
 */
package com.garsadex.pocket.IM.activity.comparator;

import com.garsadex.pocket.IM.activity.ImListVO;

import java.util.Comparator;

/**
 * 最近会话排序：按最新消息时间从新到旧
 */
public class ImListComparator implements Comparator<ImListVO> {

	@Override
	public int compare(ImListVO a, ImListVO b) {
		if (a.createdTime == b.createdTime) {
			return 0;
		}
		return a.createdTime > b.createdTime ? -1 : 1;
	}
}
