/*
 * Customer list adapter that keeps CustomerLineAdapter's row rendering and only picks the row view
 * type from the sort index the list opens with.
 */
package com.garsadex.pocket.customer.adapter;

import android.content.Context;

import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.List;

/**
 * 客户列表(CustomerListActivity 及其子类)的适配器: 行的显示同 CustomerLineAdapter,
 * 初始排序项决定行的样式
 */
public class CustomerListAdapter extends CustomerLineAdapter {

	public CustomerListAdapter(Context context, List<CustomerLineVo> data) {
		super(context, data);
	}

	/**
	 * 列表打开时的排序项: 0(我跟进的客户, 按最近跟进)只显示名称一行; 其余(如可查看的他人客户)
	 * 再加一行跟进人
	 */
	public void setSortIndex(int sortIndex) {
		// Any nonzero index, negative ones included, selects view type 1.
		setViewType(sortIndex == 0 ? 0 : 1);
	}
}
