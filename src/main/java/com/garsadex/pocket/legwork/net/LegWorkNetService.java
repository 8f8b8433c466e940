/*
 * Searches submitted visits in the local t_legwork table by a content keyword and returns each
 * page through the callback on the calling thread. Paging is keyset-based on the local id: rows
 * come newest id first, and the next page starts below the last id already seen.
 */
package com.garsadex.pocket.legwork.net;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.search.page.SearchPage;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 外勤搜索: 内容含关键字的已提交外勤, 按记录由新到旧, 一页 limit 条
 */
public class LegWorkNetService {

    private static final String TAG = "LegWorkNetService";

    /**
     * 同步回调 SearchPage(items 为 LegWork); offset 为上一页最后一条的本地ID(0 为第一页).
     * 不足 limit 条时为最后一页. 关键字为空时回调 INVALID_PARAM.
     */
    public static void search(String keyword, int limit, long offset, ResultCallback callback) {
        // A null, empty or whitespace-only keyword is rejected before any query runs.
        if (keyword == null || keyword.trim().length() == 0) {
            CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
            return;
        }
        try {
            QueryBuilder<LegWork, Integer> builder = DaoProvider.getDao(LegWork.class).queryBuilder();
            // The descending id order is what lets offset act as the last id of the previous page.
            builder.orderBy("id", false).limit((long) limit);
            Where<LegWork, Integer> where = builder.where();
            where.eq("data_type", LegWork.DataType.NORMAL).and().like("content", new SelectArg("%" + keyword.trim() + "%"));
            // For example, a previous page ending at id 40 gives offset 40, and this page then
            // holds only ids below 40.
            if (offset > 0) {
                where.and().lt("id", offset);
            }
            List<LegWork> items = where.query();
            for (LegWork lw : items) {
                lw.unpack();
            }
            // Fewer rows than limit marks the last page, e.g. limit 20 with 12 rows returned.
            CallbackUtils.successCallback(callback, new SearchPage(items, items.size() < limit));
        } catch (SQLException e) {
            AppLogger.log(TAG, "search: " + e);
            CallbackUtils.sqlExceptionErrorCallback(callback);
        }
    }
}
