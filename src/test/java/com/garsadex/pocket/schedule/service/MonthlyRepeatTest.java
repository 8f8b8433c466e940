/*
 * Seeds one monthly schedule straight into the local store, then moves the server clock with
 * ServerTimeSync. It reads the schedule back through ScheduleService.getScheduleVo, whose answer
 * must carry the occurrence that fits the new clock. Each test first clears the Schedule table and
 * saves login_pid 1001, matching the row's createdBy and contact. resetClock then resyncs to the
 * device time after every test, so a moved clock does not carry over into other tests.
 */
package com.garsadex.pocket.schedule.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.util.ServerTimeSync;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.vo.ScheduleVo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A monthly schedule whose next time has passed moves on to the next flagged day that the month
 * holds, read against the server clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthlyRepeatTest {

	/**
	 * Builds local-time millis with seconds and milliseconds at zero; clear() drops the current
	 * time's fields, so equal arguments always give equal values. The month argument is
	 * zero-based, like the Calendar constants.
	 */
	private static long at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, 0);
		return c.getTimeInMillis();
	}

	@After
	public void resetClock() {
		new ServerTimeSync().sync(System.currentTimeMillis());
	}

	@Test
	public void passedMonthlyScheduleMovesToTheNextDayThatExists() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", 1001L);
		DaoProvider.getDao(Schedule.class).deleteBuilder().delete();
		Schedule s = new Schedule();
		s.serverId = 77L;
		s.relateModule = 1;
		s.createdBy = "1001";
		s.valid = true;
		// repeatType 4 is the repeat kind these tests treat as monthly on the days listed in
		// repeatDays.
		s.repeatType = 4;
		// The 5th and the 29th; February 2026 has no 29th.
		s.repeatDays = Arrays.asList(5, 29);
		s.beginTime = at(2026, Calendar.JANUARY, 29, 10);
		s.nextScheduleTime = s.beginTime;
		s.contactIds = Arrays.asList(1001L);
		s.groupIds = new ArrayList<Long>();
		ScheduleDaoImpl.INSTANCE.saveAll(Arrays.asList(s));
		new ServerTimeSync().sync(at(2026, Calendar.FEBRUARY, 10, 12));

		final ScheduleVo[] vo = new ScheduleVo[1];
		// The result is read right after the call from a one-element array that the anonymous
		// callback fills. The test therefore needs getScheduleVo, called with false, to answer
		// before it returns.
		new ScheduleService().getScheduleVo(77L, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				vo[0] = (ScheduleVo) result.data;
			}
		}, false);
		assertTrue(vo[0].valid);
		// Traced: the schedule begins on 29 January at 10:00, and the clock reads 10 February. The
		// 5th of February has already passed, and February has no 29th. The next flagged day that
		// exists is therefore 5 March, at the same 10:00.
		assertEquals(at(2026, Calendar.MARCH, 5, 10), vo[0].nextScheduleTime);
	}

	@Test
	public void endedMonthlyScheduleKeepsItsLastFlaggedDay() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", 1001L);
		DaoProvider.getDao(Schedule.class).deleteBuilder().delete();
		Schedule s = new Schedule();
		s.serverId = 78L;
		s.relateModule = 1;
		s.createdBy = "1001";
		s.valid = true;
		s.repeatType = 4;
		// The 5th and the 20th, repeating until 25 March: the last one falls on 20 March.
		s.repeatDays = Arrays.asList(5, 20);
		s.beginTime = at(2026, Calendar.JANUARY, 5, 10);
		s.nextScheduleTime = at(2026, Calendar.MARCH, 20, 10);
		// The repeat ends at midnight on 25 March, before the clock's 10 April, so the schedule is
		// expected to turn invalid.
		s.repeatEndTime = at(2026, Calendar.MARCH, 25, 0);
		s.contactIds = Arrays.asList(1001L);
		s.groupIds = new ArrayList<Long>();
		ScheduleDaoImpl.INSTANCE.saveAll(Arrays.asList(s));
		new ServerTimeSync().sync(at(2026, Calendar.APRIL, 10, 12));

		final ScheduleVo[] vo = new ScheduleVo[1];
		new ScheduleService().getScheduleVo(78L, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				vo[0] = (ScheduleVo) result.data;
			}
		}, false);
		assertFalse(vo[0].valid);
		// With no occurrence left, lastScheduleTime holds 20 March at 10:00, the last flagged day
		// before the end, not the end time itself.
		assertEquals(at(2026, Calendar.MARCH, 20, 10), vo[0].lastScheduleTime);
	}
}
