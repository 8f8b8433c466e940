/*
 * Answers the remote search step from the local SalesOpp table. It returns rows not marked deleted
 * whose content contains the keyword, newest id first, one page at a time, each turned into a line
 * with its customer's name. The callback gets a result even after a database error.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.search.vo.SearchSalesOppLineVo;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * 销售机会搜索: 已同步到本地的、内容含关键字的销售机会, 新的在前, 按已取的条数翻页
 */
class SalesOppSearchDispatcher extends OffsetSearchDispatcher {

	@Override
	protected List<?> linesOf(SearchRosterResult result) {
		return result.salesOppLines;
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit, SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		result.data = new SearchRosterResult();
		try {
			QueryBuilder<SalesOpp, Integer> builder = DaoProvider.getDao(SalesOpp.class).queryBuilder();
			// SelectArg binds the pattern as a query argument, and offset and limit make the
			// database return only this page; e.g. offset 20 and limit 10 give the 21st to 30th
			// rows in descending id order.
			builder.orderBy("id", false).offset(offset).limit((long) limit).where().eq("is_delete", IsDelete.NO)
					.and().like("content", new SelectArg("%" + keyword + "%"));
			for (SalesOpp opp : builder.query()) {
				SearchSalesOppLineVo vo = new SearchSalesOppLineVo();
				vo.id = opp.serverId;
				vo.name = opp.content;
				vo.price = opp.salePrice;
				Customer c = CustomerService.getCustomer(opp.custSid);
				// A customer that cannot be found leaves the name empty.
				vo.customerName = c == null ? "" : c.name;
				result.data.salesOppLines.add(vo);
			}
		} catch (SQLException e) {
			logError("SalesOpp search", e);
		}
		// Runs after errors too, so a failed query yields an empty page whose cursor equals the
		// offset.
		endPage(result.data, offset);
		searchCallback.onResult(result);
	}
}
