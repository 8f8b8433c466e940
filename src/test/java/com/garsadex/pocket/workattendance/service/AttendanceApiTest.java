/*
 * Checks the sign path end to end: AttendanceApi.sign sends a begin-work sign, and
 * AttendanceApi.loadDay reads the day back. AttendanceRecordUtils.findByDay must then hold a
 * record matching the server's sign time and order id. Wait turns each StoreCallback answer into a
 * blocking get, and setUp logs in before each test.
 */
package com.garsadex.pocket.workattendance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaSignReq;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Signing in: the sign reaches the stand-in server, and the day loaded afterwards is stored as the
 * local attendance record with the sign-in time.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceApiTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** Waits for one StoreCallback answer. */
	public static class Wait<T> implements StoreCallback<T> {
		final CountDownLatch done = new CountDownLatch(1);
		T data;
		/**
		 * Stays -1 until an answer arrives; onSuccess sets it to 0 and onError to the code it
		 * receives.
		 */
		int errorCode = -1;

		@Override
		public void onSuccess(T d) {
			data = d;
			errorCode = 0;
			// The fields are written before countDown, so get() sees them once await returns.
			done.countDown();
		}

		@Override
		public void onError(int code, String message) {
			errorCode = code;
			done.countDown();
		}

		public T get() throws InterruptedException {
			// Waits up to 20 seconds. After that, any non-zero code, including one from onError,
			// fails the test with that code shown as the actual value.
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			assertEquals(0, errorCode);
			return data;
		}
	}

	@Before
	public void setUp() throws Exception {
		// A login answer marked isError fails setUp, so no test runs without a session.
		assertFalse(LoginProtobufNetTest.login(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD).isError);
	}

	@Test
	public void signInReachesServerAndLocalRecord() throws Exception {
		// A begin-work sign for server id 0 and sign index 0, carrying a position and an address.
		PB_WaSignReq req = new PB_WaSignReq.Builder().server_id(0L).wa_type(PB_WaType.WA_BEGIN_WORK).sign_index(0)
				.latitude(31.2).longitude(121.5).address("上海市浦东新区").build();
		Wait<WorkAttendanceSumSignResponse> sign = new Wait<WorkAttendanceSumSignResponse>();
		AttendanceApi.sign(req, sign);
		assertNotNull(sign.get());

		long now = System.currentTimeMillis();
		Wait<PB_WaGetDayRsp> day = new Wait<PB_WaGetDayRsp>();
		// The local record checked below is expected to come from loading this day.
		AttendanceApi.loadDay(0, now, day);
		PB_WaGetDayRsp rsp = day.get();
		assertEquals(1, rsp.signs.size());

		// The record is keyed by the start of today, derived from now in the same way as the day
		// that was loaded.
		AttendResultInfo local = AttendanceRecordUtils.findByDay(DateUtils.getDayStartMillis(DateUtils.getDay(now)));
		assertNotNull(local);
		// Both the time and the order id must equal those of the server's first sign.
		assertEquals(rsp.signs.get(0).sign_time.longValue(), local.getTime());
		assertEquals(rsp.signs.get(0).order_id.longValue(), local.getOrderId());
	}
}
