/*
 * Saves schedule rows through ScheduleDaoImpl.INSTANCE and checks the three reads the lists and
 * detail screen depend on. These are the valid lists split by creator or quit status, the paged
 * expired list, and lookup by server id. Every test clears the table and sets login_pid to ME
 * first, so ME counts as the current user.
 */
package com.garsadex.pocket.schedule.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.schedule.pojo.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local schedule store the staff lists and the detail screen read from. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDaoImplTest {

	private static final long ME = 1001L;
	/**
	 * A second user, used as creator of a received schedule and as a second contact.
	 */
	private static final long OTHER = 2002L;

	private final ScheduleDaoImpl dao = ScheduleDaoImpl.INSTANCE;

	@Before
	public void emptyTable() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
		DaoProvider.getDao(Schedule.class).deleteBuilder().delete();
	}

	private static Schedule schedule(long serverId, long creator, boolean valid, long next, long last, int quitStatus) {
		Schedule s = new Schedule();
		s.serverId = serverId;
		s.relateModule = 1;
		s.createdBy = "" + creator;
		s.valid = valid;
		s.nextScheduleTime = next;
		s.lastScheduleTime = last;
		s.quitStatus = quitStatus;
		// Repeat type and days are fixed so the test can check that the list fields survive a save
		// and a read.
		s.repeatType = 3;
		s.repeatDays = Arrays.asList(1, 3);
		s.contactIds = Arrays.asList(ME, OTHER);
		s.groupIds = new ArrayList<Long>();
		return s;
	}

	private static List<Long> serverIds(List<Schedule> schedules) {
		List<Long> ids = new ArrayList<Long>();
		for (Schedule s : schedules) {
			ids.add(s.serverId);
		}
		return ids;
	}

	@Test
	public void validListsComeSoonestFirstAndFilterByCreatorOrReceipt() throws Exception {
		// Rows 1 and 3 are ME's and valid, row 2 is OTHER's with quit status 2, and row 4 is ME's
		// but expired, so it belongs in neither valid list.
		dao.saveAll(Arrays.asList(
				schedule(1, ME, true, 3000L, 0L, 0),
				schedule(2, OTHER, true, 1000L, 0L, 2),
				schedule(3, ME, true, 2000L, 0L, 0),
				schedule(4, ME, false, 0L, 500L, 0)));

		// 我创建的: only the current user's valid schedules, soonest next time first
		assertEquals(Arrays.asList(3L, 1L), serverIds(dao.listValidSortedByNextTime(1)));
		// 我收到的: quit status 2
		assertEquals(Arrays.asList(2L), serverIds(dao.listValidSortedByNextTime(2)));

		// the stored strings come back as the repeat days and members
		Schedule mine = dao.listValidSortedByNextTime(1).get(0);
		// Repeat days, contacts and creator are expected to read back equal to what was saved.
		assertEquals(Arrays.asList(1, 3), mine.repeatDays);
		assertEquals(Arrays.asList(ME, OTHER), mine.contactIds);
		assertEquals("" + ME, mine.createdBy);
	}

	@Test
	public void expiredPagesGoBackInTimeAndSkipWhatIsShown() throws Exception {
		for (int i = 1; i <= 5; i++) {
			// Builds ids 11 to 15 with last times 100 to 500, saved one call at a time.
			dao.saveAll(Arrays.asList(schedule(10 + i, ME, false, 0L, i * 100L, 0)));
		}

		// With a start of 0, page size 2 and no exclusions, the latest last times come first: 15
		// (500), then 14 (400).
		List<Schedule> first = dao.listInvalidByScheduleTimeExcluding(1, 0, 2, null);
		assertEquals(Arrays.asList(15L, 14L), serverIds(first));

		// the next page starts at the last shown time; rows already shown are left out
		List<Schedule> next = dao.listInvalidByScheduleTimeExcluding(1, 400L, 2, Arrays.asList(15L, 14L));
		assertEquals(Arrays.asList(13L, 12L), serverIds(next));
	}

	@Test
	public void savingTheSameServerIdUpdatesTheRow() throws Exception {
		dao.saveAll(Arrays.asList(schedule(7, ME, true, 1000L, 0L, 0)));
		Schedule changed = schedule(7, ME, false, 0L, 900L, 0);
		// The same server id is saved a second time with changed fields.
		dao.saveAll(Arrays.asList(changed));

		// The second save is expected to overwrite the first row rather than add another, leaving
		// a single row that holds the new values.
		assertEquals(1, DaoProvider.getDao(Schedule.class).countOf());
		Schedule stored = dao.findByServerId(7L);
		assertNotNull(stored);
		assertFalse(stored.valid);
		assertEquals(900L, stored.lastScheduleTime);
	}
}
