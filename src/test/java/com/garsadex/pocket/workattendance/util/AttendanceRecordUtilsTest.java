/*
 * Feeds hand-built day answers into AttendanceRecordUtils.saveDayRecord and reads the stored
 * record back. This checks the status it derives from the sign time against the begin-work point's
 * late_time. Every day has server id 3, a 09:00 begin point and an 18:00 end point on one fixed
 * day, and every sign built by sign() carries order id 7, so each value in a record can be traced
 * to its source. It also checks how findSign pairs signs with points, and the pending-reason slots
 * that saveUnNormal fills and clearUnNormal empties.
 */
package com.garsadex.pocket.workattendance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaStatus;
import com.garsadex.pocket.protobuf.PB_WaTimePoint;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The local day record the late check reads, the pairing of signs to time points, pending reasons. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceRecordUtilsTest {

	/**
	 * Seconds and milliseconds are zeroed, so equal hours and minutes give equal millis; the
	 * Calendar uses the default time zone.
	 */
	private static long at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Noon names the day, and DateUtils turns it into that day's start, the key that saveDayRecord
	 * and findByDay share.
	 */
	private static final long DAY = DateUtils.getDayStartMillis(DateUtils.getDay(at(12, 0)));

	/**
	 * Only late_time is set on the point, and the point is marked WA_ENABLE.
	 */
	private static PB_WaDateStatus point(PB_WaType type, int index, long time) {
		return new PB_WaDateStatus.Builder().type(type).index(index).status(PB_WaStatus.WA_ENABLE)
				.time(new PB_WaTimePoint.Builder().late_time(time).build()).build();
	}

	private static PB_WaSignRecord sign(PB_WaType type, int index, long time) {
		return new PB_WaSignRecord.Builder().wa_type(type).sign_index(index).sign_time(time).order_id(7L).build();
	}

	/**
	 * The signs are copied into an ArrayList, so the response holds a list of its own.
	 */
	private static PB_WaGetDayRsp day(PB_WaSignRecord... signs) {
		return new PB_WaGetDayRsp.Builder().server_id(3L)
				.date_status(Arrays.asList(point(PB_WaType.WA_BEGIN_WORK, 0, at(9, 0)), point(PB_WaType.WA_END_WORK, 0, at(18, 0))))
				.signs(new ArrayList<PB_WaSignRecord>(Arrays.asList(signs))).build();
	}

	@Test
	public void aLateSignInLeavesTheDayWaitingForAReason() {
		// Signing at 09:05 against a 09:00 late_time with no reason must give
		// WA_AUTO_SIGN_EXCEPTION_NO_REASON. The record keeps 09:05 as the late time and the
		// point's 09:00 as the sign-in time.
		AttendanceRecordUtils.saveDayRecord(DAY, day(sign(PB_WaType.WA_BEGIN_WORK, 0, at(9, 5))));
		AttendResultInfo info = AttendanceRecordUtils.findByDay(DAY);
		assertNotNull(info);
		assertEquals(TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON, info.getStatus());
		assertEquals(at(9, 5), info.getLateTime());
		assertEquals(at(9, 0), info.getSignInTime());
		assertEquals(3L, info.getServerId());
		assertEquals(7L, info.getOrderId());
	}

	@Test
	public void aLateSignInWithItsReasonGivenIsNoLongerWaitingWhenTheDayIsSyncedAgain() {
		// The same 09:05 sign, but with a reason attached, must give WA_SIGN_EXCEPTION instead.
		AttendanceRecordUtils.saveDayRecord(DAY, day(new PB_WaSignRecord.Builder().wa_type(PB_WaType.WA_BEGIN_WORK)
				.sign_index(0).sign_time(at(9, 5)).order_id(7L).reason("路上堵车").build()));
		assertEquals(TwiceAttendItem.AttendResultStatue.WA_SIGN_EXCEPTION, AttendanceRecordUtils.findByDay(DAY).getStatus());
	}

	@Test
	public void anOnTimeSignInIsASuccessAndNoSignIsNotSigned() {
		// 08:59 is before 09:00, so the status is WA_SIGN_SUCCESS and the late time stays 0.
		AttendanceRecordUtils.saveDayRecord(DAY, day(sign(PB_WaType.WA_BEGIN_WORK, 0, at(8, 59))));
		assertEquals(TwiceAttendItem.AttendResultStatue.WA_SIGN_SUCCESS, AttendanceRecordUtils.findByDay(DAY).getStatus());
		assertEquals(0L, AttendanceRecordUtils.findByDay(DAY).getLateTime());
		// Saving the same day again replaces the record; with no signs it reads WA_NOT_SIGN.
		AttendanceRecordUtils.saveDayRecord(DAY, day());
		assertEquals(TwiceAttendItem.AttendResultStatue.WA_NOT_SIGN, AttendanceRecordUtils.findByDay(DAY).getStatus());
	}

	@Test
	public void aDayWithoutSignInPointsNeedsNoAttendance() {
		// With no date_status at all there is no sign-in point, so the day needs no sign in and
		// reads WA_INVALID.
		PB_WaGetDayRsp rest = new PB_WaGetDayRsp.Builder().server_id(3L).build();
		AttendanceRecordUtils.saveDayRecord(DAY, rest);
		AttendResultInfo info = AttendanceRecordUtils.findByDay(DAY);
		assertFalse(info.needsSignIn());
		assertEquals(TwiceAttendItem.AttendResultStatue.WA_INVALID, info.getStatus());
	}

	@Test
	public void theLookupByDateStringFindsTheSameDay() throws Exception {
		AttendanceRecordUtils.saveDayRecord(DAY, day(sign(PB_WaType.WA_BEGIN_WORK, 0, at(9, 5))));
		// formatDate of noon on the same day finds the record saved under DAY.
		assertEquals(3L, AttendanceRecordUtils.queryByDate(DateUtils.formatDate(at(12, 0))).getServerId());
		// One day later, DAY plus 86,400,000 ms, has nothing stored.
		assertNull(AttendanceRecordUtils.findByDay(DAY + 24 * 3600 * 1000L));
	}

	/**
	 * findSign pairs a point with the sign of the same type and index: the 13:40 sign at index 1
	 * is returned for the index-1 point at 13:30.
	 */
	@Test
	public void twiceAttendSignsPairWithTheirOwnHalfDay() {
		PB_WaSignRecord morning = sign(PB_WaType.WA_BEGIN_WORK, 0, at(8, 55));
		PB_WaSignRecord afternoon = sign(PB_WaType.WA_BEGIN_WORK, 1, at(13, 40));
		PB_WaSignRecord placeholder = new PB_WaSignRecord.Builder().wa_type(PB_WaType.WA_END_WORK).sign_index(1)
				.unsigned(true).build();
		PB_WaGetDayRsp day = day(morning, afternoon, placeholder);
		assertSame(morning, AttendanceRecordUtils.findSign(day, point(PB_WaType.WA_BEGIN_WORK, 0, at(9, 0))));
		assertSame(afternoon, AttendanceRecordUtils.findSign(day, point(PB_WaType.WA_BEGIN_WORK, 1, at(13, 30))));
		// A record flagged unsigned does not count as a sign, so the end point at index 1 gets
		// null.
		assertNull(AttendanceRecordUtils.findSign(day, point(PB_WaType.WA_END_WORK, 1, at(18, 0))));
		// No end-work sign exists at index 0, so this lookup also gets null.
		assertNull(AttendanceRecordUtils.findSign(day, point(PB_WaType.WA_END_WORK, 0, at(12, 0))));
	}

	/**
	 * Builds one record holding only a sign time and an order id.
	 */
	private static WaUnNormalData pending(long signTime, long orderId) {
		WaUnNormalData data = new WaUnNormalData();
		WaUnNormalData.Record record = new WaUnNormalData.Record();
		record.detail = new WaUnNormalData.Detail();
		record.detail.signTime = signTime;
		record.detail.orderId = orderId;
		data.records.add(record);
		return data;
	}

	@Test
	public void pendingReasonsAreKeptPerSlotForToday() {
		long now = System.currentTimeMillis();
		// The slot follows type, index and the last flag: begin-work index 0 with false lands in
		// getAmToWork and not getAmToWorkLoc, while end-work index 0 with true lands in
		// getPmToOffLoc.
		AttendanceRecordUtils.saveUnNormal(pending(now, 11L), PB_WaType.WA_BEGIN_WORK, 0, false);
		AttendanceRecordUtils.saveUnNormal(pending(now, 12L), PB_WaType.WA_END_WORK, 0, true);
		assertEquals(11L, AttendanceRecordUtils.getAmToWork().records.get(0).detail.orderId);
		assertNull(AttendanceRecordUtils.getAmToWorkLoc());
		assertEquals(12L, AttendanceRecordUtils.getPmToOffLoc().records.get(0).detail.orderId);
		// getUnhandledCount counts both filled slots. clearUnNormal(11) empties the slot holding
		// order 11, which leaves a count of 1.
		assertEquals(2, new AttendanceRecordUtils().getUnhandledCount());
		AttendanceRecordUtils.clearUnNormal(11L);
		assertNull(AttendanceRecordUtils.getAmToWork());
		assertEquals(1, new AttendanceRecordUtils().getUnhandledCount());
	}

	@Test
	public void aPendingReasonFromAnotherDayIsDropped() {
		// A sign time 48 hours back is not today, so the begin-work index 1 slot stays empty and
		// nothing counts as unhandled.
		AttendanceRecordUtils.saveUnNormal(pending(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L, 5L),
				PB_WaType.WA_BEGIN_WORK, 1, false);
		assertNull(AttendanceRecordUtils.getPmToWork());
		assertEquals(0, new AttendanceRecordUtils().getUnhandledCount());
	}
}
