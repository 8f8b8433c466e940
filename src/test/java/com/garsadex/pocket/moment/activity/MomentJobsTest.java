/*
 * Drives the moment screens end to end under Robolectric by clicking views and building each
 * started activity from the intent it captured, then checking what the screens show and what
 * MomentDaoImpl.dao stores. A JUnit rule runs a server for each test. PeerClient connections act
 * as other users' phones and send requests straight to that server. Some tests swap a server
 * handler for a wrapper that blocks on a CountDownLatch, so the app can be checked while an answer
 * is still held back. The helpers open the moment tab from NotifyJobsTest.tabs, so every test logs
 * in through logIn before calling them.
 */
package com.garsadex.pocket.moment.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.PeerClient;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.cloud.activity.CloudMainListFlowTest;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.mine.activity.AdminCompanyActivity;
import com.garsadex.pocket.mine.activity.BaseAssignManagerActivity;
import com.garsadex.pocket.mine.activity.PermitAssignActivity;
import com.garsadex.pocket.moment.dao.MomentDaoImpl;
import com.garsadex.pocket.notepad.activity.CompressMultiplePhotoPicker;
import com.garsadex.pocket.notify.activity.NotifyJobsTest;
import com.garsadex.pocket.roster.activity.chooser.ChooserJobsTest;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.reply.db.dao.ReplyDao;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.uin.common.CreateReplyActivity;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.util.ServerTimeSync;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.Handler;

/**
 * Moments: a colleague's posts show in the moment list; opening one shows it and takes a comment.
 * An empty post stays on the form.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentJobsTest {

	/**
	 * A non-static rule field gives every test method its own server. server.get() is the running
	 * instance, used both for PeerClient connections and for replacing handlers.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in from the start as the next user on this phone: the login screen, then the tab screen. */
	private static void logIn(String account, String password) throws Exception {
		// All login steps are in NotifyJobsTest, which also holds the tab screen
		// (NotifyJobsTest.tabs) that moments() opens from.
		NotifyJobsTest.logIn(account, password);
	}

	/** The moments, as the APP tab opens them. */
	private static MomentMainActivity moments() throws Exception {
		// Opens the APP tab entry labelled 同事圈 from the tab screen of the latest login, so what it
		// lists depends on who logged in last.
		return NotifyJobsTest.openApp(NotifyJobsTest.tabs, "同事圈", MomentMainActivity.class).get();
	}

	/** The moment settings, from the moments' 管理. */
	private static MomentManagementActivity management() throws Exception {
		MomentMainActivity main = moments();
		// The management screen is reachable only through this click on the moment screen.
		main.findViewById(R.id.txt_moment_management).performClick();
		// JobTestSupport.open builds the activity from the intent that main started.
		return JobTestSupport.open(main, MomentManagementActivity.class);
	}

	/**
	 * Clicks the title's right view and takes the intent it started for result, so the form's
	 * result code can be read after it finishes. The assert fails early if the click opened
	 * another screen. setup() brings the form up to resumed.
	 */
	private static ActivityController<MomentNewActivity> openNew(MomentMainActivity main) {
		main.findViewById(R.id.view_title_right).performClick();
		Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MomentNewActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(MomentNewActivity.class, it).setup();
	}

	/**
	 * Posts text through the new-moment form and returns the server id once the background send
	 * has stored one. Tests that delete by server id need that id.
	 */
	private static long post(MomentMainActivity main, String text) throws Exception {
		final MomentNewActivity form = openNew(main).get();
		((EditText) form.findViewById(R.id.fe_content)).setText(text);
		// On the form the title's right view sends.
		form.findViewById(R.id.view_title_right).performClick();
		// The form finishes on its own when it accepts the text, so finishing is the signal to go
		// on.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		// The result must be RESULT_OK. A rejected empty text keeps the form open instead, as the
		// empty-moment test checks.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// the form closes once the moment is queued; it is sent in the background
		return awaitSent(MomentMainActivity.newMomentLine.momentId);
	}

	/** The server id of the moment stored under this local id, once it has been sent. */
	public static long awaitSent(final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MomentDaoImpl.dao.queryById(id).serverId > 0;
			}
		});
		// The row is read again here, because the callable only returns a Boolean and not the row.
		return MomentDaoImpl.dao.queryById(id).serverId;
	}

	@Test
	public void postedMomentsAreListedAndTakeComments() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		MomentMainActivity mine = moments();
		// The first post's server id is kept so its author can delete it later over PeerClient.
		final long hike = post(mine, "周末爬山, 天气很好");
		post(mine, "新办公室装修完成");

		logIn("lina@garsadex.example", "Lina@2024");
		// The controller is kept so the list can be paused and resumed around the detail screen.
		ActivityController<MomentMainActivity> shown = NotifyJobsTest.openApp(NotifyJobsTest.tabs, "同事圈", MomentMainActivity.class);
		final MomentMainActivity main = shown.get();
		final ListView list = (ListView) main.findViewById(R.id.list_moment);
		// The list fills from the server in the background, so the rows are counted only once both
		// are there.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// each row says who posted it
		assertTrue(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(0).toString().startsWith("王建国：新办公室装修完成"));
		// the time the server gave it, not 1970
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// The row must contain today's date in yyyy-MM-dd form, so the time came from the server's
		// record.
		assertTrue(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(0).toString().contains(today));
		// Position 0 is the later post, so the list runs newest first.
		list.performItemClick(null, 0, 0);
		Intent open = nextStarted(main);
		assertEquals(MomentDetailActivity.class.getName(), open.getComponent().getClassName());
		// setup() starts the detail. Its content then arrives in the background, hence the wait
		// below.
		final MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, open).setup().get();
		final TextView content = (TextView) detail.findViewById(R.id.txt_moment_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return content.getText().toString().contains("新办公室装修完成");
			}
		});
		// The content view starts with the poster's name and a newline, followed by the text.
		assertTrue(content.getText().toString(), content.getText().toString().startsWith("王建国\n"));
		// no likes yet: no bare "赞：" line
		final TextView likes = (TextView) detail.findViewById(R.id.txt_moment_likes);
		// With no likes, the likes view is GONE rather than showing an empty label.
		assertEquals(android.view.View.GONE, likes.getVisibility());
		((EditText) detail.findViewById(R.id.edit_moment_comment)).setText("真漂亮");
		detail.findViewById(R.id.btn_moment_comment).performClick();
		final LinearLayout comments = (LinearLayout) detail.findViewById(R.id.linear_moment_comments);
		// The comment appears as the single child of linear_moment_comments once the send has come
		// back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getChildCount() == 1;
			}
		});
		// Only the end is checked, because the row puts the commenter's name before the text.
		assertTrue(((TextView) comments.getChildAt(0)).getText().toString().endsWith("真漂亮"));
		detail.findViewById(R.id.btn_moment_like).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isShown is true only when the view and all its ancestors are visible, so a
				// filled but hidden likes line does not pass.
				return likes.getText().toString().equals("赞：李娜") && likes.isShown();
			}
		});

		// meanwhile its author deletes the other one on his phone: opened from the list, it says so and
		// closes, and back on the list its row is gone
		PeerClient author = new PeerClient(server.get(), 10001L);
		author.request((short) 60, ActionCodes.MOMENT_DELETE, ("{\"serverId\":" + hike + "}").getBytes("UTF-8"));
		author.close();
		// The delete went only to the server, so this phone still holds the row. What follows
		// checks that the app finds out when the moment is opened.
		assertTrue(MomentDaoImpl.dao.queryByServerId(hike) != null);
		// Pausing before the tap lets resume() later run the list's resume path again, as a return
		// from the detail would.
		shown.pause();
		// Position 1 is the older post, the one just deleted on the server.
		list.performItemClick(null, 1, 1);
		// The detail has to finish by itself after learning of the deletion.
		JobTestSupport.awaitFinished(JobTestSupport.open(main, MomentDetailActivity.class));
		assertEquals(main.getString(R.string.moment_deleted), ShadowToast.getTextOfLatestToast());
		shown.resume();
		// visibleTexts gathers the texts the list now shows.
		String rows = JobTestSupport.visibleTexts(list);
		assertTrue(rows, rows.contains("新办公室装修完成") && !rows.contains("周末爬山"));
	}

	@Test
	public void anEmptyMomentIsNotPostedAndTheTextStopsAt5000Characters() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		MomentMainActivity main = moments();
		MomentNewActivity form = openNew(main).get();
		EditText content = (EditText) form.findViewById(R.id.fe_content);
		content.setText("");
		form.findViewById(R.id.view_title_right).performClick();
		// idleMain runs the main looper's pending work, so a finish triggered by the click would
		// already show.
		JobTestSupport.idleMain();
		assertFalse(form.isFinishing());

		StringBuilder text = new StringBuilder();
		// Each appended piece is 8 characters long (6 characters plus a comma and a space). 626
		// pieces give 5008, which is still under 5010, so the loop ends at 627 pieces, 5016
		// characters.
		while (text.length() < 5010) {
			text.append("今天天气很好, ");
		}
		content.setText(text);
		// Of the 5016 characters set, the field keeps 5000, so the limit is on the field itself.
		assertEquals(5000, content.getText().length());
		form.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(form);
		// The stored moment has the same 5000 characters, so the limit holds all the way to the
		// database.
		assertEquals(5000, MomentDaoImpl.dao.queryById(MomentMainActivity.newMomentLine.momentId).content.length());
	}

	@Test
	public void aMomentWithAPictureACategoryAndItsPlaceReachesTheDepartmentChosen() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		// 分类设置 gets a category
		MomentManagementActivity management = management();
		// The label-settings entry opens the category screen.
		management.findViewById(R.id.ttl_label_settings).performClick();
		final MomentLabelSettingActivity labels = JobTestSupport.open(management, MomentLabelSettingActivity.class);
		((EditText) labels.findViewById(R.id.edit_moment_label)).setText("读书会");
		labels.findViewById(R.id.btn_moment_label_add).performClick();
		// The title's right view saves the categories, and the screen finishes once they are
		// saved.
		labels.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(labels);

		// The form's controller is kept so the chooser's answer can be delivered to it through
		// newIntent.
		ActivityController<MomentNewActivity> shown = openNew(moments());
		final MomentNewActivity form = shown.get();
		((EditText) form.findViewById(R.id.fe_content)).setText("读书会的第一本书");
		// a picture from the gallery
		CloudMainListFlowTest.Gallery.paths = java.util.Collections.singletonList(new Object[] { picture("封面.png") });
		// Queries to the MediaStore authority are answered by CloudMainListFlowTest.Gallery, whose
		// static paths list now holds the one picture written by picture().
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY,
				new CloudMainListFlowTest.Gallery());
		((ViewGroup) ((ViewGroup) form.findViewById(R.id.gl_photo_container)).getChildAt(0)).getChildAt(0).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(1).performClick();
		// The first cell of the photo container opened a dialog, and its second item started the
		// picker for result. Its intent is taken here.
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		CompressMultiplePhotoPicker picker = Robolectric.buildActivity(CompressMultiplePhotoPicker.class, pick).setup().get();
		ListView photos = (ListView) picker.findViewById(R.id.list_photo_picker);
		// A row view made by the adapter for position 0 is passed with the click, where other taps
		// in this class pass null.
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		picker.findViewById(R.id.btn_photo_picker_done).performClick();
		JobTestSupport.awaitFinished(picker);
		// The picker's result code and intent are handed to the form, as the system would do when
		// the picker returns.
		shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// 谁可以看: the sales department, ticked in the department chooser
		form.findViewById(R.id.ttl_who_can_view).performClick();
		final CommonChooseActivity chooser = JobTestSupport.open(form, CommonChooseActivity.class);
		// The chooser loads its departments in the background, so ticking waits until 销售部 is on
		// screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(chooser.getWindow().getDecorView()).contains("销售部");
			}
		});
		ChooserJobsTest.tick(chooser, "销售部");
		chooser.findViewById(R.id.choose_confirm).performClick();
		// Confirming started an intent back to the form. Delivering it through newIntent gives the
		// form the chosen department.
		shown.newIntent(nextStarted(chooser));
		// 所在位置 and the category
		form.findViewById(R.id.ictl_show_position).performClick();
		ViewGroup categories = (ViewGroup) form.findViewById(R.id.ssl_labels);
		// Categories load in the background, so selecting waits for the label added above.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(form.findViewById(R.id.ssl_labels)).contains("读书会");
			}
		});
		// Child 0 is the first category shown. Here the table holds only 读书会, added above.
		categories.getChildAt(0).performClick();
		form.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(form);
		// The test goes on only after the moment has a server id, so the other users' lists can
		// contain it.
		awaitSent(MomentMainActivity.newMomentLine.momentId);

		logIn("zhangwei@garsadex.example", "Zw@12345");
		// listed(-1) waits the full two seconds and must still find no row.
		assertEquals(0, listed(-1));
		logIn("lina@garsadex.example", "Lina@2024");
		MomentDetailActivity detail = openTheOnlyMoment();
		final TextView place = (TextView) detail.findViewById(R.id.txt_moment_place);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The place line begins with the chosen category followed by " · ".
				return place.getText().toString().startsWith("读书会 · ");
			}
		});
		// With one picture attached, the detail shows it in img_single.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.img_single).getVisibility());
	}

	@Test
	public void choosingAnotherCategoryTellsOfTheOneItUnselects() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		MomentManagementActivity management = management();
		management.findViewById(R.id.ttl_label_settings).performClick();
		MomentLabelSettingActivity labels = JobTestSupport.open(management, MomentLabelSettingActivity.class);
		for (String name : new String[] { "读书会", "羽毛球" }) {
			((EditText) labels.findViewById(R.id.edit_moment_label)).setText(name);
			labels.findViewById(R.id.btn_moment_label_add).performClick();
		}
		labels.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(labels);
		final MomentNewActivity form = openNew(moments()).get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(form.findViewById(R.id.ssl_labels)).contains("羽毛球");
			}
		});
		com.garsadex.pocket.uin.widget.SelectLayout categories = (com.garsadex.pocket.uin.widget.SelectLayout) form.findViewById(R.id.ssl_labels);
		final java.util.Set<Integer> changed = new java.util.HashSet<Integer>();
		categories.setOnSelectChangedListener(new com.garsadex.pocket.uin.widget.SelectLayout.OnSelectChangedListener() {
			public void onSelectChanged(java.util.Set<Integer> selected, java.util.Set<Integer> now) {
				// The set is cleared on each call, so after the two clicks it holds only what the
				// last change reported.
				changed.clear();
				changed.addAll(now);
			}
		});
		categories.getChildAt(0).performClick();
		categories.getChildAt(1).performClick();
		// After the second click the reported set holds both positions, 0 and 1, covering the
		// category that lost its selection as well as the new one.
		assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(0, 1)), changed);
	}

	@Test
	public void anAuthorDeletesHerMomentOnItsDetailWhereOthersAreNotOfferedIt() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		long sid = post(moments(), "周五下午团建");

		// 张伟, neither its author nor holding 动态管理: no 删除 once it has loaded, and the server refuses him
		logIn("zhangwei@garsadex.example", "Zw@12345");
		MomentDetailActivity other = openTheOnlyMoment();
		other.findViewById(R.id.btn_moment_like).performClick();
		final TextView likes = (TextView) other.findViewById(R.id.txt_moment_likes);
		// The like comes back only after the detail has loaded, so the button check that follows
		// is made on the loaded screen.
		waitFor(() -> likes.getText().toString().equals("赞：张伟"));
		assertFalse(other.findViewById(R.id.view_title_right).isShown());
		PeerClient zhang = new PeerClient(server.get(), 10003L);
		// The raw reply bytes are UTF-8 JSON.
		byte[] refused = zhang.request((short) 60, ActionCodes.MOMENT_DELETE, ("{\"serverId\":" + sid + "}").getBytes("UTF-8"));
		zhang.close();
		// Gson reads the reply into MomentProtobufNet.Rsp, whose result must be the permission
		// error.
		assertEquals(ErrorCodes.NO_PERMISSION, new com.google.gson.Gson().fromJson(new String(refused, "UTF-8"),
				com.garsadex.pocket.moment.net.MomentProtobufNet.Rsp.class).result);

		// 李娜 deletes her own: the detail closes and the list no longer shows it
		logIn("lina@garsadex.example", "Lina@2024");
		ActivityController<MomentMainActivity> shown = NotifyJobsTest.openApp(NotifyJobsTest.tabs, "同事圈", MomentMainActivity.class);
		final ListView list = (ListView) shown.get().findViewById(R.id.list_moment);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Paused so that resume() after the detail closes refreshes the list.
		shown.pause();
		list.performItemClick(null, 0, 0);
		final MomentDetailActivity mine = JobTestSupport.open(shown.get(), MomentDetailActivity.class);
		// The delete button appears only once the detail knows its author, so the test waits for
		// it.
		waitFor(() -> mine.findViewById(R.id.view_title_right).isShown());
		assertEquals(mine.getString(R.string.delete), ((TextView) mine.findViewById(R.id.view_title_right)).getText().toString());
		mine.findViewById(R.id.view_title_right).performClick();
		// Deleting asks for confirmation, and the dialog's positive button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.awaitFinished(mine);
		shown.resume();
		String screen = JobTestSupport.visibleTexts(shown.get().getWindow().getDecorView());
		// With its only moment gone, the list shows the moment_empty text instead.
		assertTrue(screen, screen.contains(mine.getString(R.string.moment_empty)) && !screen.contains("周五下午团建"));
	}

	@Test
	public void aColleagueTheAdminGivesMomentManagementDeletesAnothersMoment() throws Exception {
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		logIn("lina@garsadex.example", "Lina@2024");
		final long sid = post(moments(), "周五下午团建");

		// 我 → 公司 → 权限分配 → 同事圈管理员 (动态管理) → 添加: 张伟
		logIn("admin@garsadex.example", "Admin@123");
		((FragmentTabHost) NotifyJobsTest.tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Idling lets the tab switch finish before company_item is looked up.
		JobTestSupport.idleMain();
		NotifyJobsTest.tabs.findViewById(R.id.company_item).performClick();
		AdminCompanyActivity company = JobTestSupport.open(NotifyJobsTest.tabs, AdminCompanyActivity.class);
		company.findViewById(R.id.permission_assignment).performClick();
		PermitAssignActivity permit = JobTestSupport.open(company, PermitAssignActivity.class);
		ListView rights = (ListView) permit.findViewById(android.R.id.list);
		JobTestSupport.visibleTexts(rights); // lays the rows out
		int at = 0;
		// Walks the laid-out child rows until one shows 同事圈管理员, keeping its child index in at.
		while (!JobTestSupport.visibleTexts(rights.getChildAt(at)).contains("同事圈管理员")) {
			at++;
		}
		// The child index plus the first visible position gives the adapter position.
		rights.performItemClick(rights.getChildAt(at), rights.getFirstVisiblePosition() + at, 0);
		ActivityController<BaseAssignManagerActivity> shown = Robolectric.buildActivity(BaseAssignManagerActivity.class,
				nextStarted(permit)).setup();
		final BaseAssignManagerActivity managers = shown.get();
		// The empty-list text shows once the current managers have loaded, here none.
		waitFor(() -> managers.findViewById(R.id.txt_privilege_list_empty).isShown());
		managers.findViewById(R.id.txt_privilege_add).performClick();
		CommonChooseActivity chooser = JobTestSupport.open(managers, CommonChooseActivity.class);
		// The contact is added straight to the application's contact selection instead of by
		// clicking a row, and confirm then returns that selection.
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(10003L));
		chooser.findViewById(R.id.choose_confirm).performClick();
		// The chooser's answering intent goes to the manager screen through its controller.
		shown.newIntent(nextStarted(chooser));
		// The manager list must show exactly one name, bracketed as visibleTexts prints it.
		waitFor(() -> JobTestSupport.visibleTexts(managers.findViewById(R.id.linear_privilege_contacts)).equals("[张伟]"));

		// 张伟, who is no admin, names nobody himself; 李娜's moment offers him 删除, and he deletes it
		logIn("zhangwei@garsadex.example", "Zw@12345");
		JobTestSupport.Wait refused = new JobTestSupport.Wait();
		// Account 10003 tries to name 10002. The answer comes through the Wait callback, whose
		// errorCode must be the permission error.
		PrivilegeChecker.addPrivilegeMembers(PrivilegeType.PRVLG_MNG_MONMENT, java.util.Arrays.asList(10002L), refused);
		assertEquals(ErrorCodes.NO_PERMISSION, refused.get().errorCode);
		ActivityController<MomentMainActivity> list = NotifyJobsTest.openApp(NotifyJobsTest.tabs, "同事圈", MomentMainActivity.class);
		final ListView rows = (ListView) list.get().findViewById(R.id.list_moment);
		waitFor(() -> JobTestSupport.visibleTexts(rows).contains("李娜：周五下午团建"));
		// Paused before the tap so resume() refreshes the rows after the detail closes.
		list.pause();
		rows.performItemClick(null, 0, 0);
		final MomentDetailActivity detail = JobTestSupport.open(list.get(), MomentDetailActivity.class);
		waitFor(() -> detail.findViewById(R.id.view_title_right).isShown());
		detail.findViewById(R.id.view_title_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.awaitFinished(detail);
		list.resume();
		assertFalse(JobTestSupport.visibleTexts(rows).contains("周五下午团建"));
		// the server took it away: 李娜 is told it was deleted
		final PeerClient lina = new PeerClient(server.get(), 10002L);
		// Polls as account 10002 with request code (60 << 16) | 4 for the deleted moment until the
		// result becomes MOMENT_DELETED.
		waitFor(() -> new com.google.gson.Gson().fromJson(new String(lina.request((short) 60, (60 << 16) | 4,
				("{\"serverId\":" + sid + "}").getBytes("UTF-8")), "UTF-8"),
				com.garsadex.pocket.moment.net.MomentProtobufNet.Rsp.class).result == ErrorCodes.MOMENT_DELETED);
		lina.close();
	}

	/** The moments, once they list one, and its detail from a tap on it. */
	private static MomentDetailActivity openTheOnlyMoment() throws Exception {
		// Waits until the list holds exactly one row, taps it and returns the detail it started.
		MomentMainActivity main = moments();
		final ListView list = (ListView) main.findViewById(R.id.list_moment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		list.performItemClick(null, 0, 0);
		return JobTestSupport.open(main, MomentDetailActivity.class);
	}

	/** a picture in the device's storage; returns its path */
	private static String picture(String name) throws Exception {
		// Writes a 60 by 40 PNG into external storage and returns its absolute path. PNG is
		// lossless, so the quality of 100 makes no difference.
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), name);
		// The parent folder is created first so the output stream can open the file.
		file.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** the lines the moment list shows once count lines came (count -1: after two seconds) */
	private static int listed(final int count) throws Exception {
		// The list is polled every 50 ms, idling the main looper each time. It stops at the first
		// time the list holds count rows, or after 20 seconds. A count of -1 can never match, so
		// it waits the whole 2 seconds. The caller asserts on the count returned, so a timeout
		// shows as a wrong number.
		MomentMainActivity main = moments();
		final ListView list = (ListView) main.findViewById(R.id.list_moment);
		long end = System.currentTimeMillis() + (count < 0 ? 2000 : 20000);
		while (System.currentTimeMillis() < end && list.getAdapter().getCount() != count) {
			JobTestSupport.idleMain();
			Thread.sleep(50);
		}
		JobTestSupport.idleMain();
		return list.getAdapter().getCount();
	}

	@Test
	public void whoIsOnMyBlacklistDoesNotSeeMyMoments() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		MomentManagementActivity management = management();
		management.findViewById(R.id.ttl_blacklist).performClick();
		Intent open = nextStarted(management);
		assertEquals(MomentBlacklistActivity.class.getName(), open.getComponent().getClassName());
		// The controller is kept so the chooser's answer can reach the blacklist screen through
		// newIntent.
		ActivityController<MomentBlacklistActivity> controller = Robolectric.buildActivity(MomentBlacklistActivity.class, open).setup();
		final MomentBlacklistActivity black = controller.get();
		// 添加 opens the member chooser, where Zhang Wei is ticked
		black.findViewById(R.id.txt_privilege_add).performClick();
		CommonChooseActivity chooser = JobTestSupport.open(black, CommonChooseActivity.class);
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(10003L));
		chooser.findViewById(R.id.choose_confirm).performClick();
		controller.newIntent(nextStarted(chooser));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The screen's blacklist field is read directly and must hold the one contact.
				return black.blacklist.size() == 1;
			}
		});
		post(moments(), "只给部分同事看");
		// my list shows it again from the server; on this phone it stays sent
		assertEquals(1, listed(1));
		// queryUnSuccess must be empty, so the reload from the server left no row marked unsent.
		assertTrue(MomentDaoImpl.dao.queryUnSuccess().isEmpty());

		logIn("zhangwei@garsadex.example", "Zw@12345");
		assertEquals(0, listed(-1));
		logIn("lina@garsadex.example", "Lina@2024");
		assertEquals(1, listed(1));
	}

	@Test
	public void aCommentIsWrittenOnTheReplyFormAndAnEmptyOneIsNot() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		final MomentMainActivity main = moments();
		long sid = post(main, "新办公室装修完成");

		// Opens the reply form for the moment with server id sid, by account 10001.
		IntentLauncher.ReplyNavigator.openCreateReply(main, Reply.ReplyType.MOMENT, sid, 10001L, null, null, null, 3);
		Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
		final CreateReplyActivity form = Robolectric.buildActivity(CreateReplyActivity.class, it).setup().get();
		form.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		// Still open: the empty reply was not sent.
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.fe_content)).setText("装修得真好");
		form.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// getIntExtra falls back to 0, so a missing extra_reply_id fails as well.
		assertTrue(shadowOf(form).getResultIntent().getIntExtra("extra_reply_id", 0) > 0);
	}

	@Test
	public void aCommentIsDatedByTheServersClockWhenThePhonesIsADayBehind() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		MomentMainActivity main = moments();
		final long sid = post(main, "新办公室装修完成");
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, computed as a long.
		final long day = 24L * 60 * 60 * 1000;
		new ServerTimeSync().sync(System.currentTimeMillis() + day);
		// the server answers the comment only once its stored time has been read
		final CountDownLatch read = new CountDownLatch(1);
		// The original handler is kept so the wrapper can pass the request on to it.
		final Handler create = server.get().handler(ReplyService.CREATE);
		// The wrapper waits up to 20 s for the latch, then calls the original handler. If the wait
		// runs out it returns null.
		server.get().register(ReplyService.CREATE, true, (s, body) -> read.await(20, TimeUnit.SECONDS) ? create.handle(s, body) : null);
		try {
			IntentLauncher.ReplyNavigator.openCreateReply(main, Reply.ReplyType.MOMENT, sid, 10001L, null, null, null, 3);
			CreateReplyActivity form = Robolectric.buildActivity(CreateReplyActivity.class,
					shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
			((EditText) form.findViewById(R.id.fe_content)).setText("装修得真好");
			form.findViewById(R.id.view_title_right).performClick();
			// The reply row is stored locally while the server's answer is held.
			waitFor(() -> !ReplyDao.queryBySubjects(Reply.ReplyType.MOMENT, Collections.singletonList(sid)).isEmpty());
			long stored = ReplyDao.queryBySubjects(Reply.ReplyType.MOMENT, Collections.singletonList(sid)).get(0).createdTime;
			// createdTime must be over now + day − 60000. A time taken from the phone's clock
			// would be about 86,400,000 ms short and fail.
			assertTrue(String.valueOf(stored), stored > System.currentTimeMillis() + day - 60000);
			read.countDown();
			JobTestSupport.awaitFinished(form);
		} finally {
			// Counting down again in finally releases the server thread even if an assert failed.
			// A count already at zero is left at zero.
			read.countDown();
			// The stored offset is reset to 0 and ServerClock re-synced after that reset.
			MoaApplication.getInstance().getPreferences().saveLong("server_time_tick_range", 0L);
			ServerClock.syncServerClock();
		}
	}

	@Test
	public void aMomentPassedThroughAParcelShowsItsTimeAndRangeBeforeTheServerAnswers() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		post(moments(), "新办公室装修完成");
		// the detail's own fetch is held: it shows what its row handed it
		final CountDownLatch shown = new CountDownLatch(1);
		final Handler get = server.get().handler((60 << 16) | 4);
		// Requests under code (60 << 16) | 4 now wait on the latch, so the detail shows only what
		// its intent carried.
		server.get().register((60 << 16) | 4, true, (s, body) -> shown.await(20, TimeUnit.SECONDS) ? get.handle(s, body) : null);
		try {
			MomentMainActivity main = moments();
			final ListView list = (ListView) main.findViewById(R.id.list_moment);
			waitFor(() -> list.getAdapter().getCount() == 1);
			list.performItemClick(null, 0, 0);
			// between two screens Android passes the extras through a Parcel
			android.os.Parcel parcel = android.os.Parcel.obtain();
			// The intent the row started is written into the parcel.
			nextStarted(main).writeToParcel(parcel, 0);
			// The read position must go back to 0, or reading would start at the end of what was
			// written.
			parcel.setDataPosition(0);
			Intent open = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			MomentDetailActivity detail = Robolectric.buildActivity(MomentDetailActivity.class, open).setup().get();
			String text = ((TextView) detail.findViewById(R.id.txt_moment_content)).getText().toString();
			String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
			// Both the text and today's date must survive the trip through the Parcel.
			assertTrue(text, text.contains("新办公室装修完成") && text.contains(today));
			assertEquals(View.VISIBLE, detail.findViewById(R.id.txt_moment_visible_range).getVisibility());
		} finally {
			// Releases the held request even if an assert failed.
			shown.countDown();
		}
	}

	@Test
	public void labelsSavedOnTheSettingScreenComeBackAndARepeatedOneIsNotAdded() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		MomentManagementActivity management = management();
		management.findViewById(R.id.ttl_label_settings).performClick();
		final Intent open = nextStarted(management);
		assertEquals(MomentLabelSettingActivity.class.getName(), open.getComponent().getClassName());
		final MomentLabelSettingActivity labels = Robolectric.buildActivity(MomentLabelSettingActivity.class, open).setup().get();
		final ListView list = (ListView) labels.findViewById(R.id.list_moment_labels);
		// Idles for 1.5 s so the stored labels have loaded before the starting count is taken.
		long settle = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < settle) {
			JobTestSupport.idleMain();
			Thread.sleep(50);
		}
		int before = list.getAdapter().getCount();
		// " 团建 " differs from 团建 only by spaces yet counts as a repeat, so names are compared
		// without their surrounding spaces.
		for (String name : new String[] { "团建", "读书会", " 团建 " }) {
			((EditText) labels.findViewById(R.id.edit_moment_label)).setText(name);
			labels.findViewById(R.id.btn_moment_label_add).performClick();
		}
		JobTestSupport.idleMain();
		// Two rows were added: 团建 and 读书会.
		assertEquals(before + 2, list.getAdapter().getCount());
		assertEquals(labels.getString(R.string.moment_label_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		labels.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return labels.isFinishing();
			}
		});

		// Reopened from the same intent, so the list comes from what was saved.
		final MomentLabelSettingActivity again = Robolectric.buildActivity(MomentLabelSettingActivity.class, open).setup().get();
		final ListView saved = (ListView) again.findViewById(R.id.list_moment_labels);
		final int expected = before + 2;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return saved.getAdapter().getCount() == expected;
			}
		});
		// The last row is 读书会, the last label added, so order is kept on save.
		assertEquals("读书会", saved.getAdapter().getItem(expected - 1));
	}

	@Test
	public void aMomentJustPostedOpensFromItsRowAndTellsWhichDepartmentsMaySeeIt() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		ActivityController<MomentMainActivity> shown = NotifyJobsTest.openApp(NotifyJobsTest.tabs, "同事圈", MomentMainActivity.class);
		// the server answers the post (ADD) only once the list shows it
		final CountDownLatch listed = new CountDownLatch(1);
		final Handler add = server.get().handler((60 << 16) | 2);
		// The wrapper holds the post until the latch is released below.
		server.get().register((60 << 16) | 2, true, (s, body) -> listed.await(20, TimeUnit.SECONDS) ? add.handle(s, body) : null);
		// Paused so resume() below refreshes the list while the post is still held.
		shown.pause();
		MomentNewActivity form = openNew(shown.get()).get();
		((EditText) form.findViewById(R.id.fe_content)).setText("周五下午团建");
		form.findViewById(R.id.view_title_right).performClick();
		// The form finishes before the server answers, because it only queues the moment.
		JobTestSupport.awaitFinished(form);
		int id = MomentMainActivity.newMomentLine.momentId;
		shown.resume();
		ListView list = (ListView) shown.get().findViewById(R.id.list_moment);
		// The row is shown even though the server has not answered yet.
		assertTrue(JobTestSupport.visibleTexts(list).contains("周五下午团建"));
		listed.countDown();
		// After the release, the wait lasts until the moment has its server id, so the row opens
		// the sent moment.
		awaitSent(id);
		// its row opens it from the server (its author is offered 删除)
		list.performItemClick(null, 0, 0);
		final MomentDetailActivity detail = JobTestSupport.open(shown.get(), MomentDetailActivity.class);
		// Both the delete button and the range line must be shown before going on, since each
		// appears only after load.
		waitFor(() -> detail.findViewById(R.id.view_title_right).isShown()
				&& detail.findViewById(R.id.txt_moment_visible_range).isShown());
		assertTrue(((TextView) detail.findViewById(R.id.txt_moment_content)).getText().toString().contains("周五下午团建"));
		detail.findViewById(R.id.txt_moment_visible_range).performClick();
		Intent open = nextStarted(detail);
		assertEquals(MomentVisibleDepartActivity.class.getName(), open.getComponent().getClassName());
		MomentVisibleDepartActivity departs = Robolectric.buildActivity(MomentVisibleDepartActivity.class, open).setup().get();
		final TextView names = (TextView) departs.findViewById(R.id.txt_departs);
		// The department names arrive in the background, so the text is read only once it is
		// filled.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names.getText().length() > 0;
			}
		});
		// No department was picked on the form, and the screen names 总经办.
		assertEquals("总经办", names.getText().toString());
	}
}
