/*
 * Maps a search category to a newly built dispatcher, with one class per listed category. A null
 * category, or any category not listed, gives null, so callers must check the result.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.search.category.SearchCategory;

/**
 * 按搜索分类取分发器。
 */
public class SearchDispatchers {

	public static SearchDispatcher of(SearchCategory category) {
		if (category == null) {
			return null;
		}
		// Each call constructs a new instance rather than reusing one.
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
			case TASK:
				return new TaskSearchDispatcher();
			case SCHEDULE:
				return new ScheduleSearchDispatcher();
			case WORK_REPORT:
				return new WorkReportSearchDispatcher();
			case SALES_OPP:
				return new SalesOppSearchDispatcher();
			case WORKFLOW:
				return new WorkflowSearchDispatcher();
			default:
				return null;
		}
	}
}
