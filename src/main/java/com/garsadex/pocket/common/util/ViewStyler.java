/*
 * Gives each visible child of a vertical group a click background chosen by its place among the
 * visible children, and puts back each child's padding afterwards.
 */
package com.garsadex.pocket.common.util;

import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;

/**
 * 一组竖排的选项按位置套上圆角背景：第一项上圆角、最后一项下圆角、中间直角，只有一项时四角圆角。
 * 只算可见的子项，内边距保持不变。
 */
public class ViewStyler {

	public static void apply(ViewGroup group) {
		int count = group.getChildCount();
		// first and last stay -1 when every child is GONE, and then the i >= 0 test stops the
		// second loop before it starts.
		int first = -1;
		int last = -1;
		for (int i = 0; i < count; i++) {
			if (group.getChildAt(i).getVisibility() != View.GONE) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		for (int i = first; i >= 0 && i <= last; i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int res;
			if (first == last) {
				res = R.drawable.item_single_click_style;
			} else if (i == first) {
				res = R.drawable.item_top_click_style;
			} else if (i == last) {
				res = R.drawable.item_bottom_click_style;
			} else {
				res = R.drawable.item_middle_click_style;
			}
			// Padding is read before setBackgroundResource and set again after it, because a
			// background drawable can replace the view's padding with its own.
			int l = child.getPaddingLeft();
			int t = child.getPaddingTop();
			int r = child.getPaddingRight();
			int b = child.getPaddingBottom();
			child.setBackgroundResource(res);
			child.setPadding(l, t, r, b);
		}
	}
}
