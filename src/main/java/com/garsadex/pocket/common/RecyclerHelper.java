/*
 * Gives a RecyclerView a linear layout manager in one call.
 */
package com.garsadex.pocket.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView 的常用设置。
 */
public class RecyclerHelper {

	/**
	 * 给 recyclerView 设一个线性布局（orientation 为 LinearLayoutManager.VERTICAL/HORIZONTAL），返回它。
	 */
	public static RecyclerView.LayoutManager setLinearLayoutManager(RecyclerView recyclerView, int orientation) {
		// false keeps the normal item order, not reversed.
		LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext(), orientation, false);
		recyclerView.setLayoutManager(manager);
		return manager;
	}
}
