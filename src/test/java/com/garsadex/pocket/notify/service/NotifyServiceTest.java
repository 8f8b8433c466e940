package com.garsadex.pocket.notify.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.vo.NotifyItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notices kept on the device: pages of sent and received notices, unread count, sending. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

	private final NotifyService service = new NotifyService();

	@Before
	public void emptyTable() throws Exception {
		DaoProvider.getDao(Notification.class).deleteBuilder().delete();
	}

	private static Notification notice(long serverId, long time, boolean own, String title) throws Exception {
		Notification n = new Notification();
		n.serverId = serverId;
		n.reachTime = time;
		n.own = own;
		n.title = title;
		n.content = "正文" + serverId;
		n.sendStatus = SendStatus.SUCCESS;
		NotifyDao.INSTANCE.insert(n);
		return n;
	}

	private static class Holder implements ResultCallback {
		CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			result = r;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Long> serverIds(Object items) {
		List<Long> ids = new ArrayList<Long>();
		for (NotifyItem item : (List<NotifyItem>) items) {
			ids.add(item.serverId);
		}
		return ids;
	}

	@Test
	public void sentNoticesComeNewestFirstAPageAtATime() throws Exception {
		for (int i = 1; i <= 5; i++) {
			notice(i, i * 100L, true, "发出" + i);
		}
		notice(9, 900L, false, "收到");

		Holder first = new Holder();
		service.queryNotifyPageAfter(-1, 2, first);
		assertEquals(Arrays.asList(5L, 4L), serverIds(first.result.data));

		Holder next = new Holder();
		service.queryNotifyPageAfter(400L, 2, next);
		assertEquals(Arrays.asList(3L, 2L), serverIds(next.result.data));

		Holder last = new Holder();
		service.queryNotifyPageAfter(200L, 2, last);
		assertEquals(Arrays.asList(1L), serverIds(last.result.data));
	}

	@Test
	public void onlyUnreadReceivedNoticesThatStillStandAreCounted() throws Exception {
		notice(1, 100, false, "未读");
		Notification read = notice(2, 200, false, "已读");
		read.complete = true;
		NotifyDao.INSTANCE.updateNotification(read);
		Notification revoked = notice(3, 300, false, "已撤回");
		revoked.status = 1;
		NotifyDao.INSTANCE.updateNotification(revoked);
		notice(4, 400, true, "我发的");

		Holder count = new Holder();
		service.queryUnreadCount(count);
		assertEquals(1, count.result.data);

		Holder items = new Holder();
		service.queryNotifyItems(-1L, -1, items);
		assertEquals(Arrays.asList(1L), serverIds(items.result.data));
	}

	@Test
	public void aNoticeFromTheServerAgainReplacesTheStoredOneUnderItsLocalId() throws Exception {
		Notification old = notice(7, 100, false, "旧标题");
		Notification fresh = new Notification();
		fresh.serverId = 7;
		fresh.reachTime = 100;
		fresh.title = "新标题";
		fresh.readNum = 3;
		NotifyDao.INSTANCE.batchInsertOrUpdate(Arrays.asList(fresh));

		Notification stored = NotifyDao.INSTANCE.queryBySid(7);
		assertEquals(old.id, stored.id);
		assertEquals("新标题", stored.getSummary());
		assertEquals(3, stored.readNum);
		assertEquals(1, DaoProvider.getDao(Notification.class).countOf());
	}

	@Test
	public void aNoticeThatCannotReachTheServerIsKeptAsFailed() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		ConnectManager.setServerAddress("127.0.0.1", port);

		Notification n = new Notification();
		n.content = "明天开会";
		n.targetPids = Arrays.asList(10002L);
		n.sendStatus = SendStatus.SENDING;
		n.own = true;
		NotifyDao.INSTANCE.insert(n);

		Holder h = new Holder();
		NotifyService.create(n, h);
		assertTrue(h.result.isError);
		Notification stored = NotifyDao.INSTANCE.queryById(n.id);
		assertEquals(SendStatus.FAILURE, stored.sendStatus);
		assertEquals(0, stored.serverId);
		assertEquals(Arrays.asList(10002L), stored.targetPids);
		assertFalse(stored.isValid());
	}
}
