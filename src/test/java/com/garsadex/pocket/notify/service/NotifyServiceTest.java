/*
 * Sends notices through NotifyService.create and reads them back with queryNotifyPage, against the
 * server rule, after setUp has logged in over the network. The send helper expects the callback
 * result to be in its Capture by the time create returns. create also writes sendStatus and
 * serverId back into the Notification passed in, which the tests then read.
 */
package com.garsadex.pocket.notify.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.JobTestSupport.Capture;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Notices sent through NotifyService reach the stand-in server and come back in the received
 * list, newest first; a notice with neither title nor content is refused and not listed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

	/**
	 * The rule gives each test its own server. The counts of 2 and 0 below rely on no notice
	 * carrying over from another test.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Both sending and querying notices are done as this logged-in account.
		JobTestSupport.logInOverNet(LoginProtobufNetTest.ACCOUNT, LoginProtobufNetTest.PASSWORD);
	}

	private static Notification send(String title, String content) {
		Notification n = new Notification();
		n.title = title;
		n.content = content;
		Capture c = new Capture();
		NotifyService.create(n, c);
		assertNotNull(c.result);
		return n;
	}

	@SuppressWarnings("unchecked")
	private static List<NotifyItem> received() {
		Capture c = new Capture();
		// Asks for page 0 with room for 20 items, more than any test sends, so every sent notice
		// fits on one page.
		new NotifyService().queryNotifyPage(0, 20, c);
		assertFalse("error " + c.result.errorCode, c.result.isError);
		// result.data is untyped in the callback result, hence the unchecked cast to a list of
		// NotifyItem.
		return (List<NotifyItem>) c.result.data;
	}

	@Test
	public void sentNoticesAreListedNewestFirst() {
		Notification first = send("端午放假安排", "6月10日至12日放假");
		Notification second = send("消防演练", "周五下午三点在一楼集合");
		assertEquals(SendStatus.SUCCESS, first.sendStatus);
		assertTrue(first.serverId > 0);
		assertTrue(second.serverId != first.serverId);

		List<NotifyItem> items = received();
		assertEquals(2, items.size());
		// Newest first: the notice sent second is at index 0, and the first one at index 1.
		assertEquals(second.serverId, items.get(0).serverId);
		assertEquals(first.serverId, items.get(1).serverId);
	}

	@Test
	public void emptyNoticeIsRefused() {
		// An empty title together with whitespace-only content counts as a notice with neither, so
		// it is refused with FAILURE and nothing is listed.
		Notification n = send("", " ");
		assertEquals(SendStatus.FAILURE, n.sendStatus);
		assertTrue(received().isEmpty());
	}
}
