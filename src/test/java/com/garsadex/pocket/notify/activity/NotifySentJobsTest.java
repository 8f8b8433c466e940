package com.garsadex.pocket.notify.activity;

import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.notify.net.NotifyRequests;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.common.error.ErrorCodes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.Handler;
import server.ServerError;
import server.Session;

/**
 * My sent notices (the APP tab's notices, then 我发出的): a notice the server refused (the sender had lost the right to write) is
 * listed as failed; its menu resends it once the right is back, edits it again, or deletes it.
 * A notice still sending is cancelled from its menu. A received notice is kept as a favourite by a
 * long press and listed under my favourites. A sent notice revoked on the server stays revoked
 * in the list; revoke-and-edit opens it in the editor and sends it again as the same notice.
 * Older sent notices come from the server a page at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifySentJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static final long ADMIN = 10001L;
	private static final long LINA = 10002L;

	/** grants (or takes back) the right to write notices, as the privilege screen's requests do */
	private static void allowWriter(long pid, boolean allowed) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.serverId = pid;
		req.allowed = allowed;
		NotifyRequests.call(NotifyRequests.SET_WRITER, req, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				assertFalse(result.isError);
			}
		});
	}

	private static void write(String title, SendStatus outcome) throws Exception {
		send(fill(title), outcome);
	}

	/** sends what the editor holds and waits for the outcome */
	private static void send(NotifyNewAndEditActivity editor, final SendStatus outcome) throws Exception {
		final int before = NotifyJobsTest.statusCount(outcome);
		editor.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NotifyJobsTest.statusCount(outcome) > before;
			}
		});
	}

	/** the editor with a notice to Lina written on it */
	private static NotifyNewAndEditActivity fill(String title) throws Exception {
		NotifyNewAndEditActivity editor = NotifyJobsTest.openEditor();
		((EditText) editor.findViewById(R.id.edit_notify_title)).setText(title);
		((EditText) editor.findViewById(R.id.edit_notify_content)).setText(title + ", 请知悉");
		return editor;
	}

	/** my sent notices, as 我发出的 on the notices opens them, once they list count */
	static NotifyOwnSendContentListActivity sentList(final int count) throws Exception {
		NotifyContentListActivity received = NotifyJobsTest.notices().get();
		received.ownSendLayout.performClick();
		final NotifyOwnSendContentListActivity sent = JobTestSupport.open(received, NotifyOwnSendContentListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent.adapter.getCount() == count;
			}
		});
		return sent;
	}

	private static NotifyItem row(NotifyOwnSendContentListActivity sent, int index) {
		return (NotifyItem) sent.adapter.getItem(index);
	}

	/** taps a row and picks label from its operation menu */
	private static void choose(NotifyOwnSendContentListActivity sent, int index, int label) {
		sent.listView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		sent.listView.layout(0, 0, 720, 1280);
		sent.onItemClick(sent.listView, null, sent.listView.getHeaderViewsCount() + index, 0);
		pick(sent.getString(label));
	}

	static void pick(String label) {
		Dialog menu = ShadowDialog.getLatestDialog();
		LinearLayout items = (LinearLayout) menu.findViewById(R.id.moa_select_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (label.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	/** the sent list after two notices the server refused: the sender had lost the right to write */
	private static NotifyOwnSendContentListActivity twoRefused(String first, String second) throws Exception {
		NotifyJobsTest.logIn("admin@garsadex.example", "Admin@123");
		// written while the sender may write; Lina is named the only writer before they are sent
		NotifyNewAndEditActivity one = fill(first);
		NotifyNewAndEditActivity two = fill(second);
		allowWriter(LINA, true);
		send(one, SendStatus.FAILURE);
		send(two, SendStatus.FAILURE);
		return sentList(2);
	}

	@Test
	public void aRefusedNoticeIsResentOnceTheRightIsBack() throws Exception {
		final NotifyOwnSendContentListActivity sent = twoRefused("季度总结会", "停车场施工");
		assertEquals(SendStatus.FAILURE, row(sent, 0).getSendStatus());
		assertEquals(0, row(sent, 0).getServerId());

		allowWriter(ADMIN, true);
		choose(sent, 0, R.string.send_again);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(sent, 0).getSendStatus() == SendStatus.SUCCESS;
			}
		});
		assertTrue(row(sent, 0).getServerId() > 0);
		assertEquals(SendStatus.FAILURE, row(sent, 1).getSendStatus());
	}

	@Test
	public void aFailedNoticeIsEditedAgainOrDeleted() throws Exception {
		NotifyOwnSendContentListActivity sent = twoRefused("周五停电", "体检安排");

		String title = row(sent, 1).title;
		choose(sent, 1, R.string.edit_again);
		Intent edit = nextStarted(sent);
		assertEquals(NotifyNewAndEditActivity.class.getName(), edit.getComponent().getClassName());
		NotifyNewAndEditActivity editor = Robolectric.buildActivity(NotifyNewAndEditActivity.class, edit).setup().get();
		assertEquals(title, ((EditText) editor.findViewById(R.id.edit_notify_title)).getText().toString());

		choose(sent, 0, R.string.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.idleMain();
		assertEquals(1, sent.adapter.getCount());
		assertEquals(title, row(sent, 0).title);
		assertEquals(1, sentList(1).adapter.getCount());
	}

	@Test
	public void aDraftStaysWhenAFailedNoticeIsEditedAndSent() throws Exception {
		NotifyOwnSendContentListActivity sent = twoRefused("周五停电", "体检安排");
		// the right back, a new notice is left unsent: it is kept as the draft
		allowWriter(ADMIN, true);
		fill("下周团建").findViewById(R.id.view_title_left).performClick();

		choose(sent, 0, R.string.edit_again);
		NotifyNewAndEditActivity editor = Robolectric.buildActivity(NotifyNewAndEditActivity.class, nextStarted(sent)).setup().get();
		editor.findViewById(R.id.view_title_right).performClick();

		// ＋ on the notices opens the draft again
		NotifyContentListActivity list = NotifyJobsTest.notices().get();
		list.findViewById(R.id.view_title_right).performClick();
		Intent open = awaitStarted(list);
		assertEquals(NotifyNewAndEditActivity.class.getName(), open.getComponent().getClassName());
		NotifyNewAndEditActivity again = Robolectric.buildActivity(NotifyNewAndEditActivity.class, open).setup().get();
		assertEquals("下周团建", ((EditText) again.findViewById(R.id.edit_notify_title)).getText().toString());
	}

	@Test
	public void aLongPressKeepsAReceivedNoticeAsAFavourite() throws Exception {
		NotifyJobsTest.logIn("admin@garsadex.example", "Admin@123");
		write("年会节目征集", SendStatus.SUCCESS);
		write("门禁卡更换", SendStatus.SUCCESS);

		NotifyJobsTest.logIn("lina@garsadex.example", "Lina@2024");
		final NotifyContentListActivity list = NotifyJobsTest.notices().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter.getCount() == 2;
			}
		});
		final NotifyItem kept = (NotifyItem) list.adapter.getItem(1);
		assertTrue(list.onItemLongClick(list.listView, null, list.listView.getHeaderViewsCount() + 1, 0));
		pick(list.getString(R.string.favorite));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return kept.isFavorite();
			}
		});

		// 我的收藏 on the settings tab
		((FragmentTabHost) NotifyJobsTest.tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		JobTestSupport.idleMain();
		NotifyJobsTest.tabs.findViewById(R.id.favorite_item).performClick();
		final MyFavoriteActivity favorites = JobTestSupport.open(NotifyJobsTest.tabs, MyFavoriteActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return favorites.adapter.getCount() == 1;
			}
		});
		assertEquals(kept.title, ((NotifyItem) favorites.adapter.getItem(0)).title);
	}

	/** one request of the sender's, answered by the server (GET, REVOKE) */
	private static NotifyRequests.Rsp ask(int action, long serverId) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.serverId = serverId;
		final NotifyRequests.Rsp[] rsp = new NotifyRequests.Rsp[1];
		NotifyRequests.call(action, req, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				assertFalse(result.isError);
				rsp[0] = (NotifyRequests.Rsp) result.data;
			}
		});
		return rsp[0];
	}

	@Test
	public void aSentNoticeIsRevokedEditedAndSentAgain() throws Exception {
		NotifyJobsTest.logIn("admin@garsadex.example", "Admin@123");
		write("食堂菜单调整", SendStatus.SUCCESS);
		long first = 0;
		for (Intent i : new ArrayList<Intent>(shadowOf(MoaApplication.getInstance()).getBroadcastIntents())) {
			if (first == 0 && BroadcastActions.NOTIFY_STATUS.equals(i.getAction())) {
				first = i.getLongExtra("notify_id", 0);
			}
		}
		final long sid = first;
		write("空调检修", SendStatus.SUCCESS);
		// revoked from the sender's other device: the list's sync shows it revoked, not sent
		ask(NotifyRequests.REVOKE, sid);
		final NotifyOwnSendContentListActivity sent = sentList(2);
		sent.onPullDownToRefresh(sent.pullListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(sent, 1).getSendStatus() == SendStatus.FAILURE;
			}
		});
		assertEquals(sid, row(sent, 1).getServerId());

		choose(sent, 1, R.string.reverse_edit);
		Intent edit = awaitStarted(sent);
		assertEquals(NotifyNewAndEditActivity.class.getName(), edit.getComponent().getClassName());
		NotifyNewAndEditActivity editor = Robolectric.buildActivity(NotifyNewAndEditActivity.class, edit).setup().get();
		assertEquals("食堂菜单调整", ((EditText) editor.findViewById(R.id.edit_notify_title)).getText().toString());
		((EditText) editor.findViewById(R.id.edit_notify_content)).setText("周三起午餐延后半小时");
		editor.findViewById(R.id.view_title_right).performClick();
		// sent again under its own id (the list may put it first now: find it by its id)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < sent.adapter.getCount(); i++) {
					if (row(sent, i).getServerId() == sid && row(sent, i).getSendStatus() == SendStatus.SUCCESS) {
						return true;
					}
				}
				return false;
			}
		});
		Notification live = ask(NotifyRequests.GET, sid).item;
		assertEquals(0, live.status);
		assertEquals("周三起午餐延后半小时", live.content);
	}

	@Test
	public void olderSentNoticesComeAPageAtATime() throws Exception {
		NotifyJobsTest.logIn("admin@garsadex.example", "Admin@123");
		// 21 notices sent from the sender's other device: none of them is on this phone yet
		for (int i = 1; i <= 21; i++) {
			Notification n = new Notification();
			n.title = "值班安排 " + i;
			n.content = "第 " + i + " 周值班";
			n.targetPids = new ArrayList<Long>(java.util.Collections.singletonList(LINA));
			NotifyService.create(n, null);
		}
		final NotifyOwnSendContentListActivity sent = sentList(0);
		sent.onPullDownToRefresh(sent.pullListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent.adapter.getCount() == 20;
			}
		});
		assertEquals("值班安排 21", row(sent, 0).title);
		sent.onPullUpToRefresh(sent.pullListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent.adapter.getCount() == 21;
			}
		});
		assertEquals("值班安排 1", row(sent, 20).title);
	}

	@Test
	public void aNoticeStillSendingIsCancelled() throws Exception {
		NotifyJobsTest.logIn("admin@garsadex.example", "Admin@123");
		// a slow network: the server holds the notice until released, then fails it
		final CountDownLatch release = new CountDownLatch(1);
		server.get().register(NotifyRequests.CREATE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				release.await(20, TimeUnit.SECONDS);
				throw new ServerError(ErrorCodes.SERVER_ERROR);
			}
		});
		fill("明早八点集合").findViewById(R.id.view_title_right).performClick();
		final NotifyOwnSendContentListActivity sent = sentList(1);
		assertEquals(SendStatus.SENDING, row(sent, 0).getSendStatus());
		choose(sent, 0, R.string.cancel_send);
		assertEquals(SendStatus.FAILURE, row(sent, 0).getSendStatus());

		release.countDown();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NotifyJobsTest.statusCount(SendStatus.FAILURE) > 0;
			}
		});
		assertEquals(SendStatus.FAILURE, row(sent, 0).getSendStatus());
		assertEquals(0, row(sent, 0).getServerId());
	}
}
