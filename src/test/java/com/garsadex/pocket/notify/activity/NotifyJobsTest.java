package com.garsadex.pocket.notify.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.common.TaskType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Notices: one user writes two notices to another, who finds them in the received list and
 * reads one; a notice without content is refused on the spot. Who may send: the admin names
 * writers under 权限, a member's approved 开通权限 makes him one, and only the admin may change them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest {

	/**
	 * A JUnit rule, so the server is set up and taken down around each test method.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * A rule holding the workflow tasks pushed during a test; the approval test passes it to
	 * `agree`.
	 */
	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	/**
	 * The receiver's id: it is looked up as a contact to tick in choosers and used as a notice's
	 * target pid.
	 */
	static final long LINA = 10002L;

	/** The tab screen of whoever logged in last. */
	public static MoaFragmentTabActivity tabs;

	/** Logs in from the start as the next user on this phone: the login screen, then the tab screen. */
	public static void logIn(String account, String password) throws Exception {
		// This replaces `tabs`, so every helper called afterwards acts on the newest user's
		// screens; earlier users' screens stay built but are no longer used.
		tabs = JobTestSupport.openTabs(account, password);
	}

	/** Taps the app named on the APP tab; returns the screen it opens, built. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <A extends Activity> ActivityController<A> openApp(final MoaFragmentTabActivity tabs, final String name,
			Class<A> screen) throws Exception {
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// A one-element array lets the anonymous Callable hand the matching row back to this
		// method, since captured locals must be final.
		final RecyclerView.ViewHolder[] row = new RecyclerView.ViewHolder[1];
		// The app list may be missing or unbound while the tab loads, so the search is polled
		// until some row shows the name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView list = (RecyclerView) tabs.findViewById(R.id.app_list_recycler);
				RecyclerView.Adapter apps = list == null ? null : list.getAdapter();
				// Rows are created and bound through the adapter rather than taken from laid-out
				// children, so rows that would be off-screen are searched too.
				for (int i = 0; apps != null && i < apps.getItemCount(); i++) {
					row[0] = apps.onCreateViewHolder(list, apps.getItemViewType(i));
					apps.onBindViewHolder(row[0], i);
					// Returning at the first match leaves `row[0]` holding that row when waitFor
					// ends.
					if (JobTestSupport.visibleTexts(row[0].itemView).contains(name)) {
						return true;
					}
				}
				return false;
			}
		});
		// The click only records the outgoing Intent; the test checks its target and builds that
		// screen itself, and `setup()` runs it through create, start and resume.
		row[0].itemView.performClick();
		Intent next = nextStarted(tabs);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	/** The notices, as the APP tab opens them. */
	static ActivityController<NotifyContentListActivity> notices() throws Exception {
		// The name matched is the visible label of the notices app on the APP tab.
		return openApp(tabs, "通知", NotifyContentListActivity.class);
	}

	/** How many notices have been reported with this send status so far. */
	static int statusCount(SendStatus status) {
		// Broadcasts build up over a whole test, so callers compare this count with one taken
		// before their own send.
		int n = 0;
		// a copy: the send status is broadcast from the sending thread while this reads
		for (Intent i : new ArrayList<Intent>(shadowOf(MoaApplication.getInstance()).getBroadcastIntents())) {
			// A broadcast counts only if its action is the notice status and its `send_status`
			// extra equals the enum's name.
			if (BroadcastActions.NOTIFY_STATUS.equals(i.getAction()) && status.name().equals(i.getStringExtra("send_status"))) {
				n++;
			}
		}
		return n;
	}

	/** My received notices once they list count, and the newest opened from its row. */
	static NotifyContentActivity openNewest(final int count) throws Exception {
		// A fresh notices screen is opened each time, so the list shown comes from the current
		// user's data.
		final NotifyContentListActivity list = notices().get();
		// The received list fills asynchronously; waiting for the exact count keeps the first row
		// from being read before the newest notice arrives.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter.getCount() == count;
			}
		});
		// The position equals the header count, which is the first data row; the tests take that
		// row to be the newest notice.
		list.onItemClick(list.listView, null, list.listView.getHeaderViewsCount(), 0);
		return JobTestSupport.open(list, NotifyContentActivity.class);
	}

	/** The notice editor as ＋ opens it on the notices, with Lina ticked in the receiver chooser. */
	static NotifyNewAndEditActivity openEditor() throws Exception {
		// The controller is kept so the chooser's result can be delivered to this same list
		// screen.
		ActivityController<NotifyContentListActivity> shown = notices();
		// ＋ starts the receiver chooser first, not the editor.
		shown.get().findViewById(R.id.view_title_right).performClick();
		Intent open = JobTestSupport.awaitStarted(shown.get());
		assertEquals(CommonChooseActivity.class.getName(), open.getComponent().getClassName());
		CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class, open).setup().get();
		// The receiver is added straight to the app-wide contact selection instead of being tapped
		// in the chooser's list; confirm then reads that selection.
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(LINA));
		chooser.findViewById(R.id.choose_confirm).performClick();
		// The chooser's outgoing Intent is delivered to the list screen as a new intent, and the
		// list screen then starts the editor.
		shown.newIntent(nextStarted(chooser));
		return JobTestSupport.open(shown.get(), NotifyNewAndEditActivity.class);
	}

	/**
	 * `sentBefore` is the success count before this send; two sends in a row pass 0 and then 1.
	 */
	private static void write(String title, final int sentBefore) throws Exception {
		NotifyNewAndEditActivity editor = openEditor();
		// The receivers field shows the contact ticked in the chooser, by name.
		assertEquals("李娜", ((TextView) editor.findViewById(R.id.txt_notify_receivers)).getText().toString());
		((EditText) editor.findViewById(R.id.edit_notify_title)).setText(title);
		((EditText) editor.findViewById(R.id.edit_notify_content)).setText(title + ", 请各部门知悉");
		editor.findViewById(R.id.view_title_right).performClick();
		// The editor finishes as soon as send is tapped, before the server answers; the result
		// arrives only as a broadcast, hence the wait below.
		assertTrue(editor.isFinishing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return statusCount(SendStatus.SUCCESS) > sentBefore;
			}
		});
	}

	@Test
	public void aWrittenNoticeReachesItsReceiverWhoReadsIt() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		// 0 here because no notice has been sent yet in this test.
		write("端午放假安排", 0);
		// 1 here, because the first notice's success broadcast is already counted.
		write("消防演练通知", 1);
		NotifyContentListActivity received = notices().get();
		// This layout opens the own-sent list.
		received.ownSendLayout.performClick();
		Intent own = nextStarted(received);
		assertEquals(NotifyOwnSendContentListActivity.class.getName(), own.getComponent().getClassName());
		final NotifyOwnSendContentListActivity sent = Robolectric.buildActivity(NotifyOwnSendContentListActivity.class, own).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent.adapter.getCount() == 2;
			}
		});
		// Index 0 is the notice written second, so the own-sent list puts the newest first.
		assertEquals("消防演练通知", ((com.garsadex.pocket.notify.vo.NotifyItem) sent.adapter.getItem(0)).title);

		logIn("lina@garsadex.example", "Lina@2024");
		// Both notices must be listed before the first row, the second notice, is opened.
		NotifyContentActivity content = openNewest(2);
		final TextView title = (TextView) content.findViewById(R.id.txt_notify_content_title);
		// The content screen fills its title after it is built, so an empty title means it has not
		// loaded yet.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals("消防演练通知", title.getText().toString());
		// the sender by name, from the address book
		String info = ((TextView) content.findViewById(R.id.txt_notify_content_info)).getText().toString();
		assertTrue(info, info.startsWith("王建国 · "));
	}

	@Test
	public void aNoticesPictureAndPlaceOpenForItsReader() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		// written on the sender's other device, with a picture and a place in its text
		Notification n = new Notification();
		// The notice is created through the service, bypassing the editor; its content uses markup
		// with an image tag and a location tag.
		n.title = "新园区开放";
		n.content = "园区平面图<br/><img fileKey=\"0123456789abcdef0123456789abcdef\" width=\"40\" height=\"30\" size=\"300\" name=\"平面图.png\"/>"
				+ "<br/>地址<location latitude=\"39.983424\" longitude=\"116.322987\" address=\"北京市海淀区中关村大街\"/>";
		n.targetPids = new ArrayList<Long>(java.util.Collections.singletonList(LINA));
		// The null callback means the test does not wait on the create's result here; the
		// receiver's list is polled instead.
		NotifyService.create(n, null);

		logIn("lina@garsadex.example", "Lina@2024");
		NotifyContentActivity content = openNewest(1);
		final TextView text = (TextView) content.findViewById(R.id.rtv_notify_content);
		final List<android.text.style.ClickableSpan> spans = new ArrayList<android.text.style.ClickableSpan>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list is cleared on each poll so a retry doesn't count the same spans twice.
				spans.clear();
				if (text.getText() instanceof android.text.Spanned) {
					// the picture's and the place's, in the order of the text (links aside)
					android.text.Spanned spanned = (android.text.Spanned) text.getText();
					// The loop steps from one ClickableSpan boundary to the next; `getSpans(at,
					// at)` also returns spans that began earlier and merely cover `at`, so the
					// start check below keeps each span once.
					for (int at = 0; at < spanned.length(); at = spanned.nextSpanTransition(at, spanned.length(),
							android.text.style.ClickableSpan.class)) {
						for (android.text.style.ClickableSpan span : spanned.getSpans(at, at, android.text.style.ClickableSpan.class)) {
							// URL spans are skipped so that only the picture's span and the
							// place's span are counted.
							if (spanned.getSpanStart(span) == at && !(span instanceof android.text.style.URLSpan)) {
								spans.add(span);
							}
						}
					}
				}
				// Exactly two: the picture's span first, then the place's, as they appear in the
				// text.
				return spans.size() == 2;
			}
		});
		// the picture opens in the viewer, the place on the map
		spans.get(0).onClick(text);
		assertEquals(com.garsadex.pocket.ui.common.ImageShowActivity.class.getName(), nextStarted(content).getComponent().getClassName());
		spans.get(1).onClick(text);
		// The map Intent is resolved through the package manager to find the activity that would
		// handle it.
		Intent map = nextStarted(content);
		assertEquals(com.garsadex.pocket.map.MapActivity.class.getName(),
				content.getPackageManager().resolveActivity(map, 0).activityInfo.name);
		assertTrue(map.getStringExtra("location").endsWith("北京市海淀区中关村大街"));
		// the request carried no sender name: the server keeps the sender as its creator
		String info = ((TextView) content.findViewById(R.id.txt_notify_content_info)).getText().toString();
		assertTrue(info, info.startsWith("王建国 · "));
	}

	@Test
	public void aNoticeWithoutContentIsNotSent() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		// Only a title is filled in; the content field stays empty.
		NotifyNewAndEditActivity editor = openEditor();
		((EditText) editor.findViewById(R.id.edit_notify_title)).setText("只有标题");
		editor.findViewById(R.id.view_title_right).performClick();
		// Runs pending main-thread work so the refusal toast is shown before the checks.
		JobTestSupport.idleMain();
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.please_enter_content), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the view, checks which screen it started, and builds that screen.
	 */
	private static <A extends Activity> A openFrom(Activity from, int viewId, Class<A> type) {
		from.findViewById(viewId).performClick();
		Intent it = nextStarted(from);
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	private static void returnTo(Activity editor, Activity child) {
		// Delivers the child's result code and data to the editor as an activity result, paired
		// with the request the editor started for a result.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The reader's open notice, once its vote has loaded. */
	private static NotifyContentActivity openWithVote() throws Exception {
		// The vote options are added to the screen after the notice loads, so at least one option
		// view shows that the vote is ready.
		final NotifyContentActivity content = openNewest(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.view.ViewGroup) content.findViewById(R.id.linear_notify_vote_items)).getChildCount() > 0;
			}
		});
		return content;
	}

	@Test
	public void aVoteAndAQuestionAreAnsweredAndTheWritersRowCountsTheReply() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		NotifyNewAndEditActivity editor = openEditor();

		// The vote form opens from the editor.
		final NotifyAddVoteActivity vote = openFrom(editor, R.id.txt_notify_add_vote, NotifyAddVoteActivity.class);
		((TextEditableForm) vote.findViewById(R.id.form_desc)).setValue("年会地点投票");
		vote.findViewById(R.id.form_type).performClick();
		// Picks the multiple-choice type from the dialog the type field opens.
		NotifySentJobsTest.pick("多选");
		android.widget.LinearLayout items = (android.widget.LinearLayout) vote.findViewById(R.id.linear_notice_add_vote_content);
		// Add is clicked until there are at least two option rows, whatever number the form starts
		// with.
		while (items.getChildCount() < 2) {
			vote.findViewById(R.id.linear_add_vote).performClick();
		}
		// Row 0 gets the first place, and every other row gets the second.
		for (int i = 0; i < items.getChildCount(); i++) {
			((EditText) items.getChildAt(i).findViewById(R.id.editTxt_vote_item_description)).setText(i == 0 ? "千岛湖" : "莫干山");
		}
		// the deadline the form offers, kept
		String deadline = ((com.garsadex.pocket.uin.widget.TextImageNormalForm) vote.findViewById(R.id.form_expire)).getValue();
		// Saving the vote finishes the form asynchronously, so the test waits, then requires
		// RESULT_OK.
		vote.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return vote.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(vote).getResultCode());
		shadowOf(editor).getNextStartedActivity();
		returnTo(editor, vote);
		// Once the result comes back, the editor's add-vote label changes to the vote-added text.
		assertEquals(editor.getString(R.string.notice_vote_added), ((TextView) editor.findViewById(R.id.txt_notify_add_vote)).getText().toString());

		NotifyAddQuestionActivity question = openFrom(editor, R.id.txt_notify_add_question, NotifyAddQuestionActivity.class);
		// Saving an empty question is refused: the form stays open and a toast is shown.
		question.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertFalse(question.isFinishing());
		// 1 counts every toast shown so far in this test, which here is only the refusal.
		assertEquals(1, ShadowToast.shownToastCount());
		((TextEditableForm) question.findViewById(R.id.form_question)).setValue("是否携带家属?");
		question.findViewById(R.id.view_title_right).performClick();
		// With text filled in, saving finishes the form at once, with no wait.
		assertTrue(question.isFinishing());
		shadowOf(editor).getNextStartedActivity();
		returnTo(editor, question);

		((EditText) editor.findViewById(R.id.edit_notify_title)).setText("2027年会安排");
		((EditText) editor.findViewById(R.id.edit_notify_content)).setText("年会安排见 http://www.example.com/nh , 请投票并回答");
		editor.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Greater than 0 is enough here, since this is the test's only send.
				return statusCount(SendStatus.SUCCESS) > 0;
			}
		});

		logIn("lina@garsadex.example", "Lina@2024");
		final NotifyContentActivity content = openWithVote();
		String shown = JobTestSupport.visibleTexts(content.getWindow().getDecorView());
		assertTrue(shown, shown.contains("接收人：李娜"));
		// The vote line shows its type and the deadline string the form offered, unchanged.
		assertTrue(shown, shown.contains("多选 · 截止时间 " + deadline));
		// The question is shown with the same deadline as the vote.
		assertTrue(shown, shown.contains("是否携带家属?, 截止时间 " + deadline));
		// both places, in one vote of the multiple kind
		android.view.ViewGroup boxes = (android.view.ViewGroup) content.findViewById(R.id.linear_notify_vote_items);
		((android.widget.CheckBox) boxes.getChildAt(0)).setChecked(true);
		((android.widget.CheckBox) boxes.getChildAt(1)).setChecked(true);
		// The vote is sent before the answer; each is its own button.
		content.findViewById(R.id.btn_notify_vote).performClick();
		((EditText) content.findViewById(R.id.edit_notify_answer)).setText("带1人");
		content.findViewById(R.id.btn_notify_answer).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String now = JobTestSupport.visibleTexts(content.getWindow().getDecorView());
				// Both places show one vote each, and the answer is shown after the receiver's
				// name.
				return now.contains("千岛湖（1票）") && now.contains("莫干山（1票）") && now.contains("李娜：带1人");
			}
		});

		// the writer's row on 我发出的 counts the reply
		logIn("admin@garsadex.example", "Admin@123");
		// The writer's own-sent list, loaded with its one notice.
		final NotifyOwnSendContentListActivity sent = NotifySentJobsTest.sentList(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The counts read 1 of 1 read and 1 reply.
				return JobTestSupport.visibleTexts(sent.listView).contains("已读 1/1 · 回复 1");
			}
		});
	}

	/** 通知 → 权限, once it shows who may send. */
	static ActivityController<PrivilegeManageActivity> privileges() throws Exception {
		NotifyContentListActivity list = notices().get();
		// This second title button opens the privilege screen.
		list.findViewById(R.id.view_title_right2).performClick();
		ActivityController<PrivilegeManageActivity> shown = Robolectric.buildActivity(PrivilegeManageActivity.class,
				nextStarted(list)).setup();
		// The privilege data loads from the server; once this layout is shown, the list of writers
		// is ready.
		final android.view.View data = shown.get().findViewById(R.id.layout_privilege_data);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return data.isShown();
			}
		});
		return shown;
	}

	/** The admin, on 权限 with nobody named, adds 李娜 through the member chooser. */
	private static void adminGivesLinaTheRight() throws Exception {
		// The receiver's account logs in over the network once, and then the admin logs in on the
		// phone.
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		logIn("admin@garsadex.example", "Admin@123");
		ActivityController<PrivilegeManageActivity> shown = privileges();
		final PrivilegeManageActivity page = shown.get();
		// With no writers named, the screen says that everyone may send notices.
		assertTrue(JobTestSupport.visibleTexts(page.getWindow().getDecorView()).contains("还没有指定发通知的人，所有人都可以发通知"));
		page.findViewById(R.id.txt_privilege_add).performClick();
		CommonChooseActivity chooser = JobTestSupport.open(page, CommonChooseActivity.class);
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(LINA));
		chooser.findViewById(R.id.choose_confirm).performClick();
		// As with the receiver chooser, the confirmed choice comes back to the privilege screen as
		// a new intent.
		shown.newIntent(nextStarted(chooser));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An exact match, so the receiver is the only writer listed.
				return JobTestSupport.visibleTexts(page.findViewById(R.id.linear_privilege_contacts)).equals("[李娜]");
			}
		});
	}

	@Test
	public void theAdminNamesAWriterAndAnApprovedApplicationMakesAnother() throws Exception {
		adminGivesLinaTheRight();
		// 张伟 may no longer send: his ＋ offers to apply, and the application goes to the admin
		logIn("zhangwei@garsadex.example", "Zw@12345");
		// The member's ＋ now offers to apply for the right instead of opening the chooser.
		NotifyContentListActivity list = notices().get();
		list.findViewById(R.id.view_title_right).performClick();
		// the form names the right asked for and its approver
		assertEquals("联系管理员[权限类型, 发通知权限, 审批人, 负责人审批, ]",
				WorkflowHomeTest.applyFromHint(list, NewNotifyPrivilegeActivity.class, "要发部门通知"));

		// The admin opens the workflow home on the to-do tasks.
		WorkflowMainActivity home = WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo);
		// the approval names the right asked for
		WorkflowHomeTest.row(WorkflowHomeTest.agree(tasks, home, "张伟的开通权限"), "权限类型：发通知权限");

		// now his ＋ opens the receiver chooser
		logIn("zhangwei@garsadex.example", "Zw@12345");
		list = notices().get();
		// After approval, the same ＋ opens the receiver chooser.
		list.findViewById(R.id.view_title_right).performClick();
		assertEquals(CommonChooseActivity.class.getName(), JobTestSupport.awaitStarted(list).getComponent().getClassName());
	}

	@Test
	public void aMemberWhoIsNoAdminCannotTakeTheRightAway() throws Exception {
		adminGivesLinaTheRight();
		logIn("zhangwei@garsadex.example", "Zw@12345");
		// A member who is not the admin can still open the privilege screen and see the writers.
		final PrivilegeManageActivity page = privileges().get();
		final android.view.ViewGroup rows = (android.view.ViewGroup) page.findViewById(R.id.linear_privilege_contacts);
		assertEquals("[李娜]", JobTestSupport.visibleTexts(rows));
		rows.getChildAt(0).findViewById(R.id.img_privilege_delete).performClick();
		// Confirms the removal in the alert; the server's refusal arrives later as a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "没有权限".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A freshly loaded privilege screen still lists the receiver, so nothing was removed on
		// the server.
		assertEquals("[李娜]", JobTestSupport.visibleTexts(privileges().get().findViewById(R.id.linear_privilege_contacts)));
	}
}
