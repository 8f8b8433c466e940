package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.search.category.SearchCategory;

/**
 * 按搜索分类取分发器; 没有分发器的分类(审批、任务、日程、工作报告、销售机会)返回 null。
 */
public class SearchDispatchers {

	public static SearchDispatcher of(SearchCategory category) {
		if (category == null) {
			return null;
		}
		switch (category) {
			case ROSTER:
				return new RosterSearchDispatcher();
			case IM:
				return new ImSearchDispatcher();
			case CUSTOMER:
				return new CustomerSearchDispatcher();
			case NOTIFY:
				return new NotifySearchDispatcher();
			case CLOUD:
				return new CloudSearchDispatcher();
			case LEGWORK:
				return new LegWorkSearchDispatcher();
			case EXPENSE:
				return new ExpenseSearchDispatcher();
			default:
				return null;
		}
	}
}
