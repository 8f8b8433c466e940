/*
 * Searches approvals already stored on the device with an ORMLite query, newest id first, paged by
 * offset and limit. The page is built in place, closed with endPage and handed to the callback on
 * the calling thread.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * 审批搜索: 已同步到本地的审批中, 类型或提交人含关键字的, 新的在前, 按已取的条数翻页
 */
class WorkflowSearchDispatcher extends OffsetSearchDispatcher {

	@Override
	protected List<?> linesOf(SearchRosterResult result) {
		return result.workflowLines;
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit, SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		// data is set before the query, so a SQLException still leaves an empty page for endPage
		// and the callback.
		result.data = new SearchRosterResult();
		try {
			QueryBuilder<WorkflowEntity, Integer> builder = DaoProvider.getDao(WorkflowEntity.class).queryBuilder();
			// The query applies offset and limit itself. With offset 20 and limit 10 it reads the
			// 21st to 30th matches in descending id order. The keyword is wrapped in % so it
			// matches anywhere in either column.
			builder.orderBy("id", false).offset(offset).limit((long) limit).where()
					.like("type", new SelectArg("%" + keyword + "%")).or()
					.like("submitUserName", new SelectArg("%" + keyword + "%"));
			result.data.workflowLines.addAll(builder.query());
		} catch (SQLException e) {
			logError("WorkflowEntity search", e);
		}
		endPage(result.data, offset);
		searchCallback.onResult(result);
	}
}
