/*
 * Maps search categories to their row list in a SearchRosterResult, their titles, list view types
 * and ViewHolders, and appends later pages to an earlier result. getCount, clear, merge and
 * getItem all reach the rows through linesOf. getViewType and typeMatches link categories and view
 * types in both directions. A new category therefore needs a case in linesOf, getViewType,
 * createViewHolder and getCategoryName.
 */
package com.garsadex.pocket.search.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.vo.SearchFooterVo;
import com.garsadex.pocket.search.vo.SearchRosterResult;

import java.util.List;

/**
 * 搜索列表按分类取行数、行数据、行类型与 ViewHolder, 以及合并分页结果。
 * 行类型: 12 底部状态, 13 离线提示, 14 空, 15 分类标题, 其余按分类。
 */
public class SearchViewHelper {

	public static final int TYPE_ROSTER = 1;
	public static final int TYPE_IM = 2;
	public static final int TYPE_IM_GROUP = 3;
	public static final int TYPE_CUSTOMER = 4;
	public static final int TYPE_NOTIFY = 5;
	public static final int TYPE_CLOUD = 6;
	public static final int TYPE_LEGWORK = 7;
	public static final int TYPE_EXPENSE = 8;
	public static final int TYPE_TASK = 9;
	public static final int TYPE_SCHEDULE = 10;
	public static final int TYPE_WORK_REPORT = 11;
	/**
	 * Sales opportunities and workflows take 16 and 17 because 12 to 15 already mark footer,
	 * offline, empty and separator rows, and no two row kinds may share a type.
	 */
	public static final int TYPE_SALES_OPP = 16;
	public static final int TYPE_WORKFLOW = 17;
	public static final int TYPE_EMPTY = 14;
	public static final int TYPE_FOOTER = 12;
	public static final int TYPE_OFFLINE = 13;
	public static final int TYPE_SEPARATOR = 15;

	public static String getCategoryName(SearchCategory category) {
		int res;
		// Switching on a null category throws. A category without a case gets an empty name.
		switch (category) {
			case ROSTER: res = R.string.search_category_roster; break;
			case IM: res = R.string.search_category_im; break;
			case NOTIFY: res = R.string.search_category_notify; break;
			case WORKFLOW: res = R.string.search_category_workflow; break;
			case CUSTOMER: res = R.string.search_category_customer; break;
			case TASK: res = R.string.search_category_task; break;
			case CLOUD: res = R.string.search_category_cloud; break;
			case SCHEDULE: res = R.string.search_category_schedule; break;
			case WORK_REPORT: res = R.string.search_category_work_report; break;
			case LEGWORK: res = R.string.search_category_legwork; break;
			case EXPENSE: res = R.string.search_category_expense; break;
			case SALES_OPP: res = R.string.search_category_sales_opp; break;
			default: return "";
		}
		// Resolved through the application instance, so no Context is needed.
		return MoaApplication.getInstance().getString(res);
	}

	/** 该分类的行列表; 没有行的分类为 null */
	@SuppressWarnings("rawtypes")
	static List linesOf(SearchRosterResult result, SearchCategory category) {
		// A null result or category gives null, which getCount turns into 0 and which clear and
		// merge skip.
		if (result == null || category == null) {
			return null;
		}
		switch (category) {
			case ROSTER: return result.lines;
			case IM: return result.imLines;
			case CUSTOMER: return result.customerLines;
			case NOTIFY: return result.notifyLines;
			case CLOUD: return result.cloudLines;
			case LEGWORK: return result.legworkLines;
			case EXPENSE: return result.expenseLines;
			case TASK: return result.taskLines;
			case SCHEDULE: return result.scheduleLines;
			case WORK_REPORT: return result.workReportLines;
			case SALES_OPP: return result.salesOppLines;
			case WORKFLOW: return result.workflowLines;
			default: return null;
		}
	}

	public static int getCount(SearchRosterResult result, SearchCategory category) {
		List<?> lines = linesOf(result, category);
		return lines == null ? 0 : lines.size();
	}

	public static boolean hasData(SearchCategory category, SearchRosterResult result) {
		return getCount(result, category) > 0;
	}

	/** 重新搜索时清空该分类已有的结果 */
	public static void clear(SearchRosterResult result, SearchCategory category) {
		List<?> lines = linesOf(result, category);
		if (lines != null) {
			lines.clear();
		}
	}

	/** 把下一页 page 的行接到 target 后面 */
	@SuppressWarnings("unchecked")
	public static void merge(SearchCategory category, SearchRosterResult target, SearchRosterResult page) {
		@SuppressWarnings("rawtypes")
		List to = linesOf(target, category);
		List<?> from = linesOf(page, category);
		// Nothing is merged when either side has no list for the category. to != from keeps a
		// result from being merged into itself, which would double its rows.
		if (to != null && from != null && to != from) {
			to.addAll(from);
		}
	}

	/** 第 index 行的数据; 底部状态行返回 status */
	public static Object getItem(SearchRosterResult result, int index, SearchFooterVo status, int viewType) {
		if (viewType == TYPE_FOOTER) {
			return status;
		}
		if (result == null) {
			return null;
		}
		// viewType picks the category; index is the position inside that category's list, not the
		// adapter position. Example: viewType 9 with index 2 returns the third task row.
		for (SearchCategory c : SearchCategory.values()) {
			if (typeMatches(c, viewType)) {
				List<?> lines = linesOf(result, c);
				// An index out of range gives null instead of throwing.
				return lines != null && index >= 0 && index < lines.size() ? lines.get(index) : null;
			}
		}
		return null;
	}

	private static boolean typeMatches(SearchCategory c, int viewType) {
		// IM matches both its plain type and TYPE_IM_GROUP, so group chat rows are also read from
		// imLines. Footer-only types such as separator or offline match no category, so getItem
		// returns null for them.
		return getViewType(c, false) == viewType || (c == SearchCategory.IM && viewType == TYPE_IM_GROUP);
	}

	public static int getViewType(SearchCategory category, boolean groupType) {
		switch (category) {
			case ROSTER: return TYPE_ROSTER;
			// groupType picks the multi-avatar row for group chats; other categories ignore it.
			case IM: return groupType ? TYPE_IM_GROUP : TYPE_IM;
			case CUSTOMER: return TYPE_CUSTOMER;
			case NOTIFY: return TYPE_NOTIFY;
			case CLOUD: return TYPE_CLOUD;
			case LEGWORK: return TYPE_LEGWORK;
			case EXPENSE: return TYPE_EXPENSE;
			case TASK: return TYPE_TASK;
			case SCHEDULE: return TYPE_SCHEDULE;
			case WORK_REPORT: return TYPE_WORK_REPORT;
			case SALES_OPP: return TYPE_SALES_OPP;
			case WORKFLOW: return TYPE_WORKFLOW;
			// A category without a case gets the empty row type.
			default: return TYPE_EMPTY;
		}
	}

	public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, SearchCategory category, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Chosen by viewType alone. TYPE_EMPTY and unknown values fall to the default, which is a
		// bare View with no content.
		switch (viewType) {
			case TYPE_SEPARATOR:
				return new SearchSeparatorViewHolder(inflate(inflater, R.layout.item_search_separator, parent));
			case TYPE_FOOTER:
				return new SearchFooterViewHolder(inflate(inflater, R.layout.item_search_footer, parent));
			case TYPE_OFFLINE:
				return new SearchEmptyViewHolder(inflate(inflater, R.layout.item_search_offline, parent));
			case TYPE_ROSTER:
				return new SearchRosterViewHolder(inflate(inflater, R.layout.swipe_contact_mainview, parent));
			case TYPE_IM:
				return new SearchImViewHolder(inflate(inflater, R.layout.item_msg_main, parent));
			case TYPE_IM_GROUP:
				return new SearchMultiAvatarViewHolder(inflate(inflater, R.layout.item_msg_muti_avatar, parent));
			case TYPE_CUSTOMER:
				return new SearchCustomerViewHolder(inflate(inflater, R.layout.item_single_text, parent));
			case TYPE_NOTIFY:
				return new SearchNotifyViewHolder(inflate(inflater, R.layout.item_search_text, parent));
			case TYPE_CLOUD:
				return new SearchCloudViewHolder(inflate(inflater, R.layout.item_search_cloud, parent));
			case TYPE_LEGWORK:
				return new SearchLegworkViewHolder(inflate(inflater, R.layout.item_search_text, parent));
			case TYPE_EXPENSE:
				return new SearchExpenseViewHolder(inflate(inflater, R.layout.item_search_text, parent));
			case TYPE_TASK:
				return new SearchTaskViewHolder(inflate(inflater, R.layout.item_mission_list_uncomplete, parent));
			case TYPE_SCHEDULE:
				return new SearchScheduleViewHolder(inflate(inflater, R.layout.item_schedule_mainlist, parent));
			case TYPE_WORK_REPORT:
				return new SearchWorkReportViewHolder(inflate(inflater, R.layout.item_search_text, parent));
			case TYPE_SALES_OPP:
				return new SearchSalesOppViewHolder(inflate(inflater, R.layout.item_sales_opp, parent));
			case TYPE_WORKFLOW:
				return new SearchWorkflowViewHolder(inflate(inflater, R.layout.item_search_text, parent));
			default:
				return new SearchEmptyViewHolder(new View(parent.getContext()));
		}
	}

	private static View inflate(LayoutInflater inflater, int layout, ViewGroup parent) {
		// attachToRoot is false because RecyclerView adds the view itself; parent is still passed
		// so the layout's size parameters apply.
		return inflater.inflate(layout, parent, false);
	}
}
