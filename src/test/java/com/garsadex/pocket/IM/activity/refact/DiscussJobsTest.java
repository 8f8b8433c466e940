/*
 * Robolectric tests drive the workflow and chat screens against a local server, checking an
 * approval's work discussion first from the approver's side and then from the applicant's. Each
 * test signs in the admin account, saves a workflow type, submits an application from a second
 * account, and walks the screens through the WorkflowHomeTest and JobTestSupport helpers. It polls
 * for visible text before each assertion. In the first test, the second user's post arrives
 * through a PeerClient socket, which is held in a field so tearDown can close it. tearDown also
 * stops the SyncManager singleton after every test.
 */
package com.garsadex.pocket.IM.activity.refact;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.discuss.WorkDiscussSettingActivity;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.roster.activity.team.show.ChangeTeamMemberActivity;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.Handler;

/** 工作讨论 of an approval from the start: its posts for a member whose phone holds no copy of it. */
@RunWith(RobolectricTestRunner.class)
public class DiscussJobsTest {

	/**
	 * Being a rule, it wraps each test; the tests reach the running server through server.get() to
	 * open peer connections, swap handlers and read state.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Also a rule applied per test; it is passed to WorkflowHomeTest.approval whenever an approval
	 * is opened from a list.
	 */
	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	/**
	 * Only the first test sets this, so it stays null in the second, which is why tearDown checks
	 * it before closing.
	 */
	private PeerClient lina;

	@After
	public void tearDown() throws Exception {
		if (lina != null) {
			lina.close();
		}
		// This runs even when no peer connection was opened.
		SyncManager.getInstance().stop();
	}

	@Test
	public void anApproversDiscussionOpensWithNoRetryTipAndShowsThePostsWithoutRoaming() throws Exception {
		// The admin signs in and saves the type first, so the applicant can apply with that type
		// name.
		JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		WorkflowHomeTest.saveType("会议室设备报修");
		// The returned intent carries the new process instance id, used further down as the
		// discussion group's id.
		Intent finish = WorkflowHomeTest.apply(WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024"), "会议室设备报修",
				"投影仪不亮");

		// the admin (no roaming bought, no copy of the discussion) opens it from 待我审批, then its 工作讨论
		NewWorkFlowApprovalActivity approval = WorkflowHomeTest.approval(tasks,
				WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的会议室设备报修");
		WorkflowHomeTest.row(approval, "理由：投影仪不亮");
		approval.findViewById(R.id.view_title_right).performClick();
		final MoaChatActivity chat = JobTestSupport.open(approval, MoaChatActivity.class);
		// Polls until the chat is in Chat mode and the approval header's 查看详情 text is on screen,
		// so later text checks do not read a half-loaded screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.getChatMode() == MoaChatActivity.ChatMode.Chat
						&& JobTestSupport.visibleTexts(chat.getWindow().getDecorView()).contains("查看详情");
			}
		});
		// Lina writes in her application's discussion as her client would: the post shows, no retry tip
		lina = new PeerClient(server.get(), 10002L);
		// EXTRA_PROCESSINSTID is parsed as a long and used directly as the group id, so the
		// discussion group shares the process instance's id.
		lina.postTo(Long.parseLong(finish.getStringExtra("EXTRA_PROCESSINSTID")), "下午两点要用");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(chat.getWindow().getDecorView()).contains("下午两点要用");
			}
		});
		// settle runs between the wait and the snapshot below, so the retry-tip check reads the
		// screen after it rather than at the first moment the post appeared.
		JobTestSupport.settle();
		String shown = JobTestSupport.visibleTexts(chat.getWindow().getDecorView());
		// Passing the shown text as the message makes a failing run print what was on screen.
		assertFalse(shown, shown.contains(chat.getString(R.string.im_load_failed_retry)));
		// the approval above the posts does not cover them
		int[] header = new int[2];
		int[] posts = new int[2];
		View above = chat.findViewById(R.id.detail_title_container);
		above.getLocationInWindow(header);
		chat.findViewById(android.R.id.list).getLocationInWindow(posts);
		// Index 1 is the y coordinate: the list's top must be at or below the header's bottom,
		// e.g. a header at y=100 with height 80 needs the list at y>=180.
		assertTrue(posts[1] >= header[1] + above.getHeight());
	}

	@Test
	public void theApplicantsDiscussionSettingsOpenItsMembers() throws Exception {
		JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		WorkflowHomeTest.saveType("会议室设备报修");
		WorkflowMainActivity home = WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024");
		// Unlike the first test, the returned intent is not kept; the applicant reaches her
		// application through her own list instead.
		WorkflowHomeTest.apply(home, "会议室设备报修", "投影仪不亮");

		// 李娜: 我发起的 → her application → 工作讨论 → the title's button → 讨论设置
		WorkflowHomeTest.mine(home, "会议室设备报修：审批中");
		NewWorkFlowApprovalActivity application = WorkflowHomeTest.approval(tasks, home, "会议室设备报修：审批中");
		WorkflowHomeTest.row(application, "理由：投影仪不亮");
		application.findViewById(R.id.view_title_right).performClick();
		final MoaChatActivity chat = JobTestSupport.open(application, MoaChatActivity.class);
		// Waiting for Chat mode alone is enough here, because the next step taps the title button
		// rather than reading posts.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.getChatMode() == MoaChatActivity.ChatMode.Chat;
			}
		});
		chat.findViewById(R.id.chat_title_right).performClick();
		final WorkDiscussSettingActivity settings = JobTestSupport.open(chat, WorkDiscussSettingActivity.class);

		// the members row reads 讨论组成员 with the count: her approver 王建国, herself and 张伟 (copied)
		waitFor(new Callable<Boolean>() {
			// Polls for the label and count joined as "讨论组成员, 3人", so the check passes once the
			// count is on screen.
			public Boolean call() {
				return JobTestSupport.visibleTexts(settings.getWindow().getDecorView()).contains("讨论组成员, 3人");
			}
		});
		// a refused tap on 消息通知's switch shows the error, closes the loading dialog and leaves it on
		final ImageView box = (ImageView) settings.findViewById(R.id.img_choose);
		// isShown and a positive width make sure the switch is laid out, so the tap reaches a
		// visible view.
		assertTrue(box.isShown() && box.getWidth() > 0);
		assertEquals(R.drawable.switch_open, shadowOf(box.getDrawable()).getCreatedFromResId());
		// refuse returns a handler that the test registers again before the second tap, after
		// which the same action is accepted.
		final Handler setSession = JobTestSupport.refuse(server.get(), ActionCodes.PUSH_SET_SESSION);
		// The toast count is taken before the tap, so the wait below looks only for a toast raised
		// by it.
		final int toasts = ShadowToast.shownToastCount();
		JobTestSupport.tapOn(box);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		JobTestSupport.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(R.drawable.switch_open, shadowOf(box.getDrawable()).getCreatedFromResId());

		// the next tap, accepted, turns it off, which the stand-in keeps
		server.get().register(ActionCodes.PUSH_SET_SESSION, true, setSession);
		JobTestSupport.tapOn(box);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.switch_shut;
			}
		});
		// params is the callback passed to getPushParams, and its response is read through get().
		JobTestSupport.Wait params = new JobTestSupport.Wait();
		PushApi.getPushParams(params);
		// The expected key is "g" followed by the group id from the settings intent, e.g. group 42
		// gives "g42":false; a missing extra would give -1 and "g-1".
		assertTrue(String.valueOf(params.get().data), String.valueOf(params.get().data).contains("\"g" + settings.getIntent().getLongExtra("extra_gid", -1) + "\":false"));
		// The text view's parent is taken as the members row, and it is that row which is clicked.
		View members = (View) WorkflowHomeTest.withText(settings.getWindow().getDecorView(), "讨论组成员").getParent();
		assertTrue(members.isShown() && members.getHeight() > 0);
		members.performClick();
		final ChangeTeamMemberActivity list = JobTestSupport.open(settings, ChangeTeamMemberActivity.class);
		String shown = JobTestSupport.visibleTexts(list.getWindow().getDecorView());
		// The list's title and the three member names must each appear in the member screen's
		// text.
		for (String name : new String[] { "讨论组成员", "李娜", "王建国", "张伟" }) {
			assertTrue(shown, shown.contains(name));
		}
		// getChildCount counts the list's child views, so it equals 3 only when all three members
		// are laid out.
		assertEquals(shown, 3, ((ListView) list.findViewById(R.id.team_member_list)).getChildCount());
	}
}
