/*
 * Drives the subscription and follow-up network calls against the server that the rule starts for
 * each test, after setUp has logged in over the network. Each call reports through a Wait, whose
 * get blocks until the callback has fired. The tests then check the CallbackResult's error flag
 * and cast its data to the expected result type. The sync test feeds the first sync's lists back
 * in as the local copies, so the second sync reports only what differs from them.
 */
package com.garsadex.pocket.subscribe.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.subscribe.model.data.FollowupData;
import com.garsadex.pocket.subscribe.model.result.SubscribeSyncResult;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Wait;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subscription accounts and colleagues' follow-ups against the stand-in server: sync, subscribe,
 * a deleted account, and the follow-up read point.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeProtobufNetTest {

	/**
	 * JUnit starts this server around each test, and it answers the login and the calls below.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Every call below needs a logged-in session, so the login runs before each test.
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
	}

	/**
	 * Blocks until the callback arrives. A failed call fails the test, with the result's text as
	 * the message.
	 */
	private static SubscribeSyncResult sync(List<Subscribe> local) throws InterruptedException {
		Wait w = new Wait();
		SubscribeProtobufNet.getRecordList(local, 0, w);
		CallbackResult<?> r = w.get();
		assertFalse(r.toString(), r.isError);
		return (SubscribeSyncResult) r.data;
	}

	/**
	 * Sorting keeps the string comparison independent of the server's order: ids 7, 1, 3, 2 become
	 * "[1, 2, 3, 7]".
	 */
	private static List<Long> ids(List<Subscribe> subs) {
		List<Long> ids = new ArrayList<Long>();
		for (Subscribe s : subs) {
			ids.add(s.subscribeId);
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void subscribeThenSyncAgain() throws Exception {
		SubscribeSyncResult first = sync(new ArrayList<Subscribe>());
		assertEquals("[1, 2, 3, 7]", ids(first.subs).toString());
		assertEquals("[5]", ids(first.unsubs).toString());

		Wait set = new Wait();
		// Account 5 came back among unsubs, and this sets its status to 1. The data returned is a
		// Long that must be positive.
		SubscribeProtobufNet.setRecordStatus(5, 1, set);
		CallbackResult<?> r = set.get();
		assertFalse(r.toString(), r.isError);
		assertTrue((Long) r.data > 0);

		// the local copies as the first sync stored them, plus an account that is gone
		List<Subscribe> local = new ArrayList<Subscribe>(first.subs);
		local.addAll(first.unsubs);
		Subscribe gone = new Subscribe();
		gone.subscribeId = 4;
		gone.version = 1;
		gone.status = 1;
		local.add(gone);
		// Account 4 never came from the server, so its id returns in delIds. Only 5 changed since
		// the first sync, so it alone is in subs.
		SubscribeSyncResult second = sync(local);
		assertEquals("[5]", ids(second.subs).toString());
		// an empty repeated field does not travel, so nothing unchanged comes back as null
		assertTrue(second.unsubs == null);
		assertEquals("[4]", second.delIds.toString());
	}

	@Test
	public void subscribingADeletedAccountIsRefused() throws Exception {
		Wait set = new Wait();
		// The server refuses 99 as a deleted account, so the result carries DATA_DELETED instead
		// of data.
		SubscribeProtobufNet.setRecordStatus(99, 1, set);
		CallbackResult<?> r = set.get();
		assertTrue(r.isError);
		assertEquals(ErrorCodes.DATA_DELETED, r.errorCode);
	}

	@Test
	public void followupsOfOthersLeaveOutOwnAndMoveTheReadPoint() throws Exception {
		Wait w = new Wait();
		FollowupNet.loadFollowupsOfOthers(0, 0, 10, w);
		CallbackResult<?> r = w.get();
		assertFalse(r.toString(), r.isError);
		FollowupData data = (FollowupData) r.data;
		// the customer talk 9001 is the user's own; 9002 is a sales-opportunity talk
		assertEquals(1, data.legworks.size());
		assertTrue(data.records.isEmpty());
		// The first load has no earlier read point, so it reads 0. The second load must return the
		// lwtime of the legwork that the first load returned.
		assertEquals(0, data.readPointTime);

		Wait again = new Wait();
		FollowupNet.loadFollowupsOfOthers(0, 0, 10, again);
		assertEquals(data.legworks.get(0).lwtime, ((FollowupData) again.get().data).readPointTime);
	}
}
