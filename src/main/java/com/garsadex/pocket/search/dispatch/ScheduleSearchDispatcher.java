/*
 * Refreshes the schedule list from the server and waits for that to finish or time out. It then
 * filters the locally stored valid schedules, already sorted by next time, by keyword in their
 * form content and returns one page of them. Paging skips the first offset matches in the loop.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.pojo.ScheduleForm;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.search.vo.SearchScheduleLineVo;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 日程搜索: 从服务器同步到本地的、还有效的日程中内容含关键字的, 按下次时间排序, 按已取的条数翻页
 */
class ScheduleSearchDispatcher extends OffsetSearchDispatcher {

	@Override
	protected List<?> linesOf(SearchRosterResult result) {
		return result.scheduleLines;
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit, SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		result.data = new SearchRosterResult();
		// 先像日程列表那样, 按本地的版本从服务器同步有效的日程
		final CountDownLatch synced = new CountDownLatch(1);
		// The callback only counts down the latch, so whatever the refresh result, the search goes
		// on to the local data.
		new ScheduleService().refreshScheduleList(0, 0, 0, limit, null, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> callbackResult) {
				synced.countDown();
			}
		}, false);
		try {
			// Waits at most 15 seconds; after a timeout or an interrupt the search uses whatever
			// is stored locally, and the interrupt flag is restored.
			synced.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			List<Schedule> schedules = ScheduleDaoImpl.INSTANCE.listValidSortedByNextTime(0);
			int matched = 0;
			for (Schedule s : schedules) {
				ScheduleForm form = ScheduleForm.fromSchedule(s);
				if (form == null || form.content == null || !form.content.contains(keyword)) {
					continue;
				}
				// Matches are still counted after the page is full; e.g. offset 20 and limit 10
				// skip matches 0 to 19, add 20 to 29 and pass over the rest.
				if (matched++ < offset || result.data.scheduleLines.size() >= limit) {
					continue;
				}
				SearchScheduleLineVo vo = new SearchScheduleLineVo();
				vo.id = s.serverId;
				vo.content = form.content;
				vo.time = s.nextScheduleTime > 0 ? s.nextScheduleTime : s.beginTime;
				vo.repeatType = s.repeatType;
				vo.repeatValue = s.repeatFrequency;
				vo.repeatEnd = s.repeatDays;
				result.data.scheduleLines.add(vo);
			}
		} catch (SQLException e) {
			logError("ScheduleDaoImpl.listValidSortedByNextTime", e);
		}
		// Also reached after a database error, giving an empty page with its cursor at the offset.
		endPage(result.data, offset);
		searchCallback.onResult(result);
	}
}
