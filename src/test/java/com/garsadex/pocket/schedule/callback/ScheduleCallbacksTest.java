/*
 * Drives the create, delete and quit callbacks with hand-built server answers under Robolectric,
 * and checks what each one leaves in the schedule table and hands to its next callback. Each test
 * starts from an empty table with login_pid set to ME. It builds rows with schedule, wraps a
 * response with answer, and captures the forwarded result in a Holder. validMine reads back the
 * server ids that listValidSortedByNextTime(1) returns, which the delete tests compare against.
 */
package com.garsadex.pocket.schedule.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.protobuf.PB_SdDeleteRsp;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the server's answers to create, delete and quit leave in the local schedule store. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCallbacksTest {

	/**
	 * Saved as login_pid and used as each row's creator and only contact, so every row built here
	 * counts as the current user's own.
	 */
	private static final long ME = 1001L;

	private final ScheduleDaoImpl dao = ScheduleDaoImpl.INSTANCE;

	@Before
	public void emptyTable() throws Exception {
		MoaApplication.getInstance().getPreferences().saveLong("login_pid", ME);
		// Every stored schedule is removed, so counts and lists see only the rows the running test
		// saves.
		DaoProvider.getDao(Schedule.class).deleteBuilder().delete();
	}

	/**
	 * Records the result a callback passes on; it stays null if nothing is forwarded.
	 */
	private static class Holder implements ResultCallback {
		CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			result = r;
		}
	}

	private static Schedule schedule(long serverId, int relateModule, int quitStatus) {
		Schedule s = new Schedule();
		s.serverId = serverId;
		s.relateModule = relateModule;
		s.createdBy = "" + ME;
		s.valid = true;
		// Next time grows with the server id, so id 21 gives 21000 and 22 gives 22000, which makes
		// the sorted lists come back in id order.
		s.nextScheduleTime = serverId * 1000L;
		s.quitStatus = quitStatus;
		s.contactIds = Arrays.asList(ME);
		s.groupIds = new ArrayList<Long>();
		return s;
	}

	/**
	 * Wraps a response as a result without touching isError, which these tests use as a successful
	 * server reply.
	 */
	private static <T> ResultCallback.CallbackResult<T> answer(T data) {
		ResultCallback.CallbackResult<T> result = new ResultCallback.CallbackResult<T>();
		result.data = data;
		return result;
	}

	private List<Long> validMine() throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// Argument 1 selects the current user's valid schedules, soonest next time first, as the
		// DAO test shows.
		for (Schedule s : dao.listValidSortedByNextTime(1)) {
			ids.add(s.serverId);
		}
		return ids;
	}

	@Test
	public void aCreatedCustomerScheduleIsStoredUnderItsServerId() throws Exception {
		PB_SdCreateRsp rsp = new PB_SdCreateRsp();
		rsp.id = 55L;
		rsp.version = 3;
		rsp.create_time = 1000L;
		rsp.last_schedule_time = 900L;
		ScheduleCreateCallback callback = new ScheduleCreateCallback();
		// Module 4 with server id 0: the row has no server id until the response supplies 55.
		callback.schedule = schedule(0, 4, 0);
		Holder next = new Holder();
		callback.nextCallback = next;
		// The callback is expected to save the row under the response id and forward a non-error
		// result.
		callback.onResult(answer(rsp));

		assertFalse(next.result.isError);
		Schedule stored = dao.findByServerId(55L);
		assertEquals(3, stored.version);
		assertEquals(900L, stored.lastScheduleTime);
		// only a last time came back: the customer schedule is over
		assertFalse(stored.valid);
	}

	@Test
	public void aFailedCreateStoresNothing() throws Exception {
		ScheduleCreateCallback callback = new ScheduleCreateCallback();
		callback.schedule = schedule(0, 4, 0);
		Holder next = new Holder();
		callback.nextCallback = next;
		ResultCallback.CallbackResult<Object> failed = new ResultCallback.CallbackResult<Object>();
		failed.isError = true;
		// An error result with no data stands for a failed request.
		callback.onResult(failed);

		// The failed result is expected to reach the next callback as the very same instance.
		assertSame(failed, next.result);
		assertEquals(0, DaoProvider.getDao(Schedule.class).countOf());
	}

	@Test
	public void deleteKeepsTheSchedulesTheServerRefusedToDelete() throws Exception {
		dao.saveAll(Arrays.asList(schedule(21, 1, 0), schedule(22, 1, 0), schedule(23, 1, 0)));

		PB_SdDeleteRsp rsp = new PB_SdDeleteRsp();
		// Result -1 comes with one detail code per requested id, matched by position with
		// callback.ids.
		rsp.result = -1;
		// 21 deleted, 22 refused (no right), 23 already gone on the server
		rsp.detail_results = Arrays.asList(0, -3, -125);
		ScheduleDeleteCallback callback = new ScheduleDeleteCallback();
		callback.ids = Arrays.asList(21L, 22L, 23L);
		Holder next = new Holder();
		callback.nextCallback = next;
		callback.onResult(answer(rsp));

		// Only 22, whose delete was refused, is expected to stay.
		assertEquals(Arrays.asList(22L), validMine());
	}

	@Test
	public void aPlainDeleteRemovesEveryRequestedSchedule() throws Exception {
		dao.saveAll(Arrays.asList(schedule(24, 1, 0), schedule(25, 1, 0)));
		ScheduleDeleteCallback callback = new ScheduleDeleteCallback();
		callback.ids = Arrays.asList(24L);
		callback.nextCallback = new Holder();
		// A default response with no detail codes is expected to remove every requested id, so
		// only the unrequested 25 is left.
		callback.onResult(answer(new PB_SdDeleteRsp()));

		assertEquals(Arrays.asList(25L), validMine());
	}

	@Test
	public void quittingMarksTheScheduleLocally() throws Exception {
		// Quit status 2 is the value the received-schedules list (argument 2) selects.
		dao.saveAll(Arrays.asList(schedule(31, 1, 2)));
		Holder next = new Holder();
		new ScheduleQuitCallback(next, Arrays.asList(31L)).onResult(new ResultCallback.CallbackResult<Object>());

		assertFalse(next.result.isError);
		// After quitting the status is expected to be 1, which takes the row out of the list for
		// argument 2.
		assertEquals(1, dao.findByServerId(31L).quitStatus);
		assertTrue(dao.listValidSortedByNextTime(2).isEmpty());
	}
}
