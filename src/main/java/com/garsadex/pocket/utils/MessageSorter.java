/*
 * Orders message items for display. Nulls are first removed from the caller's list in place, and
 * the result is built as a new list. Messages of type WA that are unconfirmed come first, then
 * other unconfirmed messages, then confirmed ones. Within a group, a larger time comes first.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.log.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 消息排序工具类
 */
public class MessageSorter {
	/*
	 * 选择排序：依次将当前位置与其后的元素比较，顺序不符则交换
	 */
	public static List<MsgItemVo> sortMessages(List<MsgItemVo> unsortedList) {
		AppLogger.log("SortUtils", "开始排序");
		Iterator<MsgItemVo> iterator = unsortedList.iterator();
		// 去掉null
		while (iterator.hasNext()) {
			MsgItemVo next = iterator.next();
			if (next == null)
				iterator.remove();
		}
		// 排序
		List<MsgItemVo> retList = new ArrayList<MsgItemVo>();
		MsgItemVo[] arrayToBeSorted = new MsgItemVo[unsortedList.size()];
		for (int i = 0; i < arrayToBeSorted.length; i++)
			arrayToBeSorted[i] = unsortedList.get(i);
		for (int i = 0; i < arrayToBeSorted.length; i++) {
			for (int j = arrayToBeSorted.length - 1; j > i; j--) {
				// Example with three confirmed non-WA messages with times 1, 3, 2: at i=0, j=2
				// compares 1 with 2 and swaps, giving 3... no, giving 2,3,1; j=1 compares 2 with 3
				// and swaps, giving 3,2,1; at i=1, 2 against 1 is in order.
				if (!isInOrder(arrayToBeSorted[i], arrayToBeSorted[j])) {
					MsgItemVo rmp = arrayToBeSorted[i];
					arrayToBeSorted[i] = arrayToBeSorted[j];
					arrayToBeSorted[j] = rmp;
				}
			}
		}
		for (MsgItemVo msg : arrayToBeSorted) {
			retList.add(msg);
		}
		AppLogger.log("SortUtils", "结束排序");

		return retList;
	}

	// 判断两条消息的先后顺序是否正确
	private static boolean isInOrder(MsgItemVo msg1, MsgItemVo msg2) {
		boolean r = true;
		// An unconfirmed WA message in the first slot always counts as in order, so two such
		// messages are never swapped.
		if (msg1.type == MsgItemVo.MsgType.WA && !msg1.confirmed) {
			r = true;
		} else if (msg2.type == MsgItemVo.MsgType.WA && !msg2.confirmed) {
			r = false;
		} else if (!msg1.confirmed && msg2.confirmed) {
			r = true;
		} else if (msg1.confirmed && !msg2.confirmed) {
			r = false;
		} else {
			// Equal times give false, so messages with the same time are swapped and their
			// relative order is not kept.
			r = msg1.time > msg2.time;
		}
		return r;
	}
}
