/*
 * Drives the task screens end to end against the server that the rule starts, logging users in on
 * one device and passing control between activities by hand. A click only records an intent, so
 * each next screen is built from that intent with Robolectric, and any result is handed back
 * through receiveResult or newIntent. Helpers fill and submit the create screen, pick principals
 * and deadlines, and read the list rows; waitFor polls until asynchronous loads show the expected
 * rows. Later steps rely on what earlier steps left on the server, such as created tasks, a saved
 * rule, or a member added to a task.
 */
package com.garsadex.pocket.task.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.task.vo.TaskVoConverter;
import com.garsadex.pocket.uin.common.ListContactsActivity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.activity.componfragment.AttachmentFragment;
import com.garsadex.pocket.notify.activity.NotifyJobsTest;
import com.garsadex.pocket.roster.activity.chooser.ChooserJobsTest;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.task.service.TaskService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import com.garsadex.pocket.cloud.activity.CloudMainListFlowTest;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.notepad.activity.CompressMultiplePhotoPicker;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.DateUtils;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import java.io.File;
import java.io.FileOutputStream;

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
 * Tasks from the start: the app centre's task list, create a task with its principal, open its
 * detail, finish it and delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionFlowTest {

	/**
	 * A fresh server runs for each test, so each test starts with no tasks from the others.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Contact server ids: LINA is the principal in most tests, and ZHANGWEI is an ordinary member.
	 */
	private static final long LINA = 10002L;
	private static final long ZHANGWEI = 10003L;

	/**
	 * Logs in as the admin and returns the tab screen with the contacts loaded, which every test
	 * starts from.
	 */
	private static MoaFragmentTabActivity logIn() throws Exception {
		return JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
	}

	/**
	 * Reads each row's content in adapter order. The items must be TaskVoConverter, so the same
	 * helper also serves the release list.
	 */
	private static List<String> contents(Activity list) {
		ListAdapter adapter = ((ListView) list.findViewById(R.id.lv_missions)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((TaskVoConverter) adapter.getItem(i)).content);
		}
		return names;
	}

	/** Opens the create screen from the list's title button, picks the members ("+", the chooser) and fills it. */
	private static MissionCreateActivity fill(Activity list, String content, long... members) throws Exception {
		// The title button only records a start intent; the create screen is then built from that
		// intent.
		list.findViewById(R.id.view_title_right).performClick();
		ActivityController<MissionCreateActivity> screen = Robolectric.buildActivity(MissionCreateActivity.class,
				JobTestSupport.nextStarted(list)).setup();
		MissionCreateActivity create = screen.get();
		((EditText) create.findViewById(R.id.et_details)).setText(content);
		// With no members given, the member row stays empty and the refusal path of the create
		// screen can be exercised.
		if (members.length > 0) {
			// The "+" cell of the member row opens the chooser.
			ChooserJobsTest.find(create.findViewById(R.id.ml_member), "+").performClick();
			CommonChooseActivity chooser = JobTestSupport.open(create, CommonChooseActivity.class);
			for (long pid : members) {
				// Members go straight into the app-wide contact selection instead of being tapped,
				// and the chooser's confirm returns that selection.
				MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(pid));
			}
			chooser.findViewById(R.id.choose_confirm).performClick();
			// The chooser answers by starting the create screen again. Feeding that intent to the
			// running controller delivers it through onNewIntent, so the members reach this
			// instance and no new one is built.
			screen.newIntent(JobTestSupport.nextStarted(chooser));
		}
		return create;
	}

	/**
	 * Submits at once. Whether the screen then finishes depends on the server and on the checks
	 * the screen makes.
	 */
	private static MissionCreateActivity create(Activity list, String content, long... members) throws Exception {
		MissionCreateActivity create = fill(list, content, members);
		create.findViewById(R.id.view_title_right).performClick();
		return create;
	}

	@Test
	public void membersArePickedAndThePrincipalChosenAmongThem() throws Exception {
		// Both members are picked, and LINA, the second one, is then chosen as principal.
		final MissionMainListActvity list = openList(logIn());
		final MissionCreateActivity create = fill(list, "筹备年会", ZHANGWEI, LINA);
		String shown = JobTestSupport.visibleTexts(create.findViewById(R.id.ml_member));
		assertTrue(shown, shown.contains("张伟") && shown.contains("李娜"));
		pickPrincipal(create, LINA);
		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(create);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(list).contains("筹备年会");
			}
		});
		// Row 0 is the only task in this test. The chosen principal and the other member end up in
		// separate lists.
		TaskVoConverter task = (TaskVoConverter) ((ListView) list.findViewById(R.id.lv_missions)).getAdapter().getItem(0);
		assertEquals(LINA, task.principals.get(0).serverId);
		assertEquals(ZHANGWEI, task.participants.get(0).serverId);
	}

	/** The principal row lists the members; the one given is picked. */
	private static void pickPrincipal(MissionBaseCreateActivity create, long principal) {
		// The principal row lists the members picked so far, so the principal must be one of them.
		create.findViewById(R.id.tinf_principal).performClick();
		Intent pick = JobTestSupport.nextStarted(create);
		ListContactsActivity people = Robolectric.buildActivity(ListContactsActivity.class, pick).setup().get();
		ListView rows = (ListView) people.findViewById(R.id.contacts_list);
		int at = 0;
		// Walks the rows until the server id matches. A principal that is not listed would run
		// past the adapter's end.
		while (((Contact) rows.getAdapter().getItem(at)).serverId != principal) {
			at++;
		}
		rows.performItemClick(null, at, 0);
		// Activities built by separate controllers do not exchange results, so the people list's
		// result is handed to the create screen by hand.
		shadowOf(create).receiveResult(pick, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
	}

	/** Taps the 截止日期 row: the picker shows 取消, its title and 确定 over the three wheels in a row; the button closes it. */
	private static String pickDeadline(MissionBaseCreateActivity create, int button) {
		JobTestSupport.tapOn(create.findViewById(R.id.tinf_deadline));
		// The dialog just shown by the tap is the date picker.
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		assertEquals("[取消, 选择截止日期, 确定]", JobTestSupport.visibleTexts(picker.getWindow().getDecorView()));
		// Equal tops for the year and day wheels mean the wheels sit in one row.
		assertEquals(picker.findViewById(R.id.wv_year).getTop(), picker.findViewById(R.id.wv_day).getTop());
		JobTestSupport.tapOn(picker.findViewById(button));
		assertFalse(picker.isShowing());
		// Returns the text the deadline row now shows, which is empty if the picker was cancelled
		// with no earlier choice.
		return ((com.garsadex.pocket.uin.widget.TextImageNormalForm) create.findViewById(R.id.tinf_deadline)).getValue();
	}

	/** Creates each task with the principal and waits until the list holds them all. */
	private static void createAll(final Activity list, long principal, final String... contents) throws Exception {
		// Tasks are created one at a time. Each waits for its screen to finish before the next
		// opens from the list.
		for (String content : contents) {
			final MissionCreateActivity create = create(list, content, principal);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return create.isFinishing();
				}
			});
			// RESULT_OK means the screen closed after a successful create, not after a cancel or
			// back press.
			assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		}
		// The list refreshes asynchronously, so the check waits until every given content is
		// there.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(list).containsAll(java.util.Arrays.asList(contents));
			}
		});
	}

	/** Opens the task's detail from the list, as a tap on its row does. */
	private static MissionDetailsActivity openDetails(Activity list, String content) {
		((ListView) list.findViewById(R.id.lv_missions)).performItemClick(null, contents(list).indexOf(content), 0);
		// The row click only records an intent, so the detail screen is built from it. An absent
		// content gives indexOf -1.
		return Robolectric.buildActivity(MissionDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	@Test
	public void createOpenFinishAndDeleteTasks() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		// The controller is kept so that the intent leading back to the list can be delivered to
		// this same instance later on.
		ActivityController<MissionMainListActvity> listController = NotifyJobsTest.openApp(tabs, "任务", MissionMainListActvity.class);
		final MissionMainListActvity list = listController.get();

		// no principal: the screen refuses and stays
		MissionCreateActivity refused = create(list, "没有负责人");
		// Runs the queued main-thread work so that the refusal dialog exists before it is checked.
		JobTestSupport.idleMain();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(!refused.isFinishing());

		// Both tasks get LINA as principal. The deletes that follow must remove one task and keep
		// the other.
		createAll(list, LINA, "整理季度报表", "准备客户演示");

		final MissionDetailsActivity details = openDetails(list, "整理季度报表");
		assertEquals("整理季度报表", ((TextView) details.findViewById(R.id.tv_mission_content)).getText().toString());

		final String unfinished = ((TextView) details.findViewById(R.id.tv_mission_status)).getText().toString();
		// The status text is read before the finish, so the wait below needs only a change in it
		// and no exact label.
		details.findViewById(R.id.btn_mission_finish).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !unfinished.equals(((TextView) details.findViewById(R.id.tv_mission_status)).getText().toString());
			}
		});

		// The delete shows its result by the detail screen finishing.
		details.findViewById(R.id.btn_mission_delete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return details.isFinishing();
			}
		});
		// back to the list as the clear-top intent brings it
		Intent back = shadowOf(details).getNextStartedActivity();
		// The detail returns by starting the list class again, not by a plain finish.
		assertEquals(MissionMainListActvity.class.getName(), back.getComponent().getClassName());
		// Delivering the intent to the running list brings it to the front with a reload that must
		// drop the deleted task.
		listController.newIntent(back);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !contents(list).contains("整理季度报表") && contents(list).contains("准备客户演示");
			}
		});
	}

	/**
	 * The rule screen loads its current setting asynchronously. One of the two options becoming
	 * checked shows that the load is done.
	 */
	private static SetTaskRuleActivity openRule(Activity from) throws Exception {
		final SetTaskRuleActivity rule = Robolectric.buildActivity(SetTaskRuleActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Checkable) rule.findViewById(R.id.all_layout)).isChecked()
						|| ((Checkable) rule.findViewById(R.id.header_layout)).isChecked();
			}
		});
		return rule;
	}

	/** The task list, as the APP tab's 任务 opens it. */
	private static MissionMainListActvity openList(MoaFragmentTabActivity tabs) throws Exception {
		return NotifyJobsTest.openApp(tabs, "任务", MissionMainListActvity.class).get();
	}

	@Test
	public void theCreationRuleIsSavedAndAMemberIsThenRefusedASubTask() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		MissionMainListActvity list = openList(tabs);
		createAll(list, LINA, "整理季度报表");
		// 张伟 joins the task as a member (not its principal)
		JobTestSupport.Wait joined = new JobTestSupport.Wait();
		// The list holds one task, so row 0 is it. ZHANGWEI is added as a member through the
		// service directly.
		TaskService.addTaskMember(((TaskVoConverter) ((ListView) list.findViewById(R.id.lv_missions)).getAdapter().getItem(0)).serverId,
				ContactService.getContact(ZHANGWEI), null, joined);
		assertTrue(!joined.get().isError);

		// the admin's list leads to the rule: only principals may create sub-tasks
		list.findViewById(R.id.tinf_task_manager).performClick();
		// The admin list's task-manager row leads to the permission screen.
		final TaskPermissionActivity permission = Robolectric.buildActivity(TaskPermissionActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// The next screen starts only after an asynchronous step, so the test waits for it.
		// peekNextStartedActivity leaves the intent in place for openRule to take.
		permission.findViewById(R.id.complete_setting).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(permission).peekNextStartedActivity() != null;
			}
		});
		final SetTaskRuleActivity rule = openRule(permission);
		// The default rule lets every member create sub-tasks.
		assertTrue(((Checkable) rule.findViewById(R.id.all_layout)).isChecked());
		// Switching to the option that lets only principals create sub-tasks, then saving with the
		// title button.
		rule.findViewById(R.id.header_layout).performClick();
		rule.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rule.isFinishing();
			}
		});

		// ZHANGWEI logs in on the same device, and his list must show the task he joined.
		MoaFragmentTabActivity zhang = JobTestSupport.openTabsWithContacts("zhangwei@garsadex.example", "Zw@12345");
		final MissionMainListActvity his = openList(zhang);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(his).contains("整理季度报表");
			}
		});
		// The task-manager row is hidden for this user and shown on the admin's list.
		assertEquals(View.GONE, his.findViewById(R.id.tinf_task_manager).getVisibility());
		MissionDetailsActivity details = openDetails(his, "整理季度报表");
		// As a member but not a principal, he is now refused a sub-task by the saved rule.
		details.findViewById(R.id.btn_mission_sub_create).performClick();
		final MissionSubCreateActivity sub = Robolectric.buildActivity(MissionSubCreateActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		((EditText) sub.findViewById(R.id.et_details)).setText("订会议室");
		sub.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for any toast; the line below then checks that its text is the
				// no_permission message.
				return ShadowToast.getLatestToast() != null;
			}
		});
		// the refusal tells of the missing right, not of the network
		assertEquals(sub.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(!sub.isFinishing());
	}

	private static List<String> subContents(Activity details) {
		ListAdapter adapter = ((ListView) details.findViewById(R.id.lv_sub_missions)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((com.garsadex.pocket.task.vo.TaskVo) adapter.getItem(i)).content);
		}
		return names;
	}

	@Test
	public void subTasksAreCreatedAndTheirContentEdited() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		final MissionMainListActvity list = openList(tabs);
		createAll(list, LINA, "筹备年会");
		final MissionDetailsActivity details = openDetails(list, "筹备年会");

		// Two sub-tasks are created in turn. Each result goes back to the detail screen by hand so
		// that it reloads.
		for (String content : new String[] { "订场地", "发邀请" }) {
			details.findViewById(R.id.btn_mission_sub_create).performClick();
			Intent open = shadowOf(details).getNextStartedActivity();
			final MissionSubCreateActivity sub = Robolectric.buildActivity(MissionSubCreateActivity.class, open).setup().get();
			((EditText) sub.findViewById(R.id.et_details)).setText(content);
			// the principal is picked from the task's people
			sub.findViewById(R.id.tinf_principal).performClick();
			Intent pick = shadowOf(sub).getNextStartedActivity();
			ListContactsActivity people = Robolectric.buildActivity(ListContactsActivity.class, pick).setup().get();
			((ListView) people.findViewById(R.id.contacts_list)).performItemClick(null, 0, 0);
			// Tapping a row closes the people list at once, with the pick as its result.
			assertTrue(people.isFinishing());
			shadowOf(sub).receiveResult(pick, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
			// Row 0 must be LINA, the task's principal, and the principal row shows her name.
			assertEquals(ContactService.getContact(LINA).name,
					((com.garsadex.pocket.uin.widget.TextImageNormalForm) sub.findViewById(R.id.tinf_principal)).getValue());
			sub.findViewById(R.id.view_title_right).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return sub.isFinishing();
				}
			});
			// Without this hand-off the detail screen would not learn of the new sub-task.
			shadowOf(details).receiveResult(open, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		}
		// The sub-task list fills asynchronously; two rows mean both creates arrived.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return subContents(details).size() == 2;
			}
		});

		// Looked up by content, since the order of the sub-task rows is not assumed.
		int at = subContents(details).indexOf("订场地");
		((ListView) details.findViewById(R.id.lv_sub_missions)).performItemClick(null, at, 0);
		Intent editOpen = shadowOf(details).getNextStartedActivity();
		final MissionSubEditActivity edit = Robolectric.buildActivity(MissionSubEditActivity.class, editOpen).setup().get();
		// The content is edited on its own screen. Its result goes to the sub-task edit screen,
		// whose result then goes to the detail screen.
		edit.findViewById(R.id.tinf_to_edit).performClick();
		Intent textOpen = shadowOf(edit).getNextStartedActivity();
		final MissionSubEditDetailsActivity text = Robolectric.buildActivity(MissionSubEditDetailsActivity.class, textOpen).setup().get();
		((EditText) text.findViewById(R.id.et_details)).setText("订场地并确认菜单");
		text.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.isFinishing();
			}
		});
		shadowOf(edit).receiveResult(textOpen, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
		edit.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(edit);
		// After both hand-offs, the detail screen must show the new content and keep the untouched
		// sub-task.
		shadowOf(details).receiveResult(editOpen, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return subContents(details).contains("订场地并确认菜单") && subContents(details).contains("发邀请");
			}
		});
	}

	@Test
	public void aSubTaskShowsOnTheDetailOfTheTaskAlreadyOnThePhoneAndItsEditNamesItsPrincipalAndDeadline() throws Exception {
		// Both members log in once before the task exists, so each account has already been on
		// this device.
		JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024");
		JobTestSupport.openTabsWithContacts("zhangwei@garsadex.example", "Zw@12345");
		MissionMainListActvity list = openList(logIn());
		final MissionCreateActivity create = fill(list, "更换三号调压柜的过滤器", ZHANGWEI, LINA);
		pickPrincipal(create, LINA);
		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(create);

		final MissionMainListActvity hers = openList(JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(hers).contains("更换三号调压柜的过滤器");
			}
		});
		MissionDetailsActivity details = openDetails(hers, "更换三号调压柜的过滤器");
		details.findViewById(R.id.btn_mission_sub_create).performClick();
		MissionSubCreateActivity sub = JobTestSupport.open(details, MissionSubCreateActivity.class);
		((EditText) sub.findViewById(R.id.et_details)).setText("领新过滤器");
		pickPrincipal(sub, ZHANGWEI);
		// The deadline chosen with the confirm button is kept, to compare with the edit screen at
		// the end.
		String deadline = pickDeadline(sub, R.id.txt_ok);
		sub.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(sub);

		// the admin (who made the task here) and 张伟 open it once the list has its new version
		String[][] users = { { "admin@garsadex.example", "Admin@123" }, { "zhangwei@garsadex.example", "Zw@12345" } };
		// The creator and the other member each log in again, and their lists must catch up with
		// the sub-task.
		for (String[] user : users) {
			final MissionMainListActvity again = openList(JobTestSupport.openTabsWithContacts(user[0], user[1]));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The row's sub-task count shows that the list holds the task's new version,
					// and only then is the detail opened.
					return JobTestSupport.visibleTexts(again.findViewById(R.id.lv_missions)).contains("1个子任务");
				}
			});
			// The detail is opened twice, and each opening must show the sub-task.
			for (int opened = 0; opened < 2; opened++) {
				final MissionDetailsActivity shown = openDetails(again, "更换三号调压柜的过滤器");
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return JobTestSupport.visibleTexts(shown.findViewById(R.id.lv_sub_missions)).contains("领新过滤器");
					}
				});
			}
		}
		// 李娜 taps the sub-task's row: its edit names its own principal and deadline
		final MissionMainListActvity mine = openList(JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(mine).contains("更换三号调压柜的过滤器");
			}
		});
		final MissionDetailsActivity hersAgain = openDetails(mine, "更换三号调压柜的过滤器");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return subContents(hersAgain).contains("领新过滤器");
			}
		});
		((ListView) hersAgain.findViewById(R.id.lv_sub_missions)).performItemClick(null, 0, 0);
		// The sub-task's own principal and deadline must show, not the parent task's.
		MissionSubEditActivity edit = JobTestSupport.open(hersAgain, MissionSubEditActivity.class);
		assertEquals("张伟", ((com.garsadex.pocket.uin.widget.TextImageNormalForm) edit.findViewById(R.id.tinf_principal)).getValue());
		assertEquals(deadline, ((com.garsadex.pocket.uin.widget.TextImageNormalForm) edit.findViewById(R.id.tinf_deadline)).getValue());
	}

	@Test
	public void aTaskIsEditedAndDeletedFromItsSettings() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		final MissionMainListActvity list = openList(tabs);
		createAll(list, LINA, "整理季度报表", "准备客户演示");
		final MissionDetailsActivity details = openDetails(list, "整理季度报表");

		// edit: an emptied content is refused, a new one is taken and shown on the detail
		details.findViewById(R.id.btn_mission_edit).performClick();
		Intent editOpen = shadowOf(details).getNextStartedActivity();
		final MissionEditActivity edit = Robolectric.buildActivity(MissionEditActivity.class, editOpen).setup().get();
		assertEquals("整理季度报表", ((EditText) edit.findViewById(R.id.et_details)).getText().toString());
		((EditText) edit.findViewById(R.id.et_details)).setText("  ");
		// A blank content of two spaces is refused. After the queued work runs, the edit screen is
		// still open.
		edit.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertTrue(!edit.isFinishing());
		((EditText) edit.findViewById(R.id.et_details)).setText("整理年度报表");
		edit.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// Handing the edit result back makes the detail show the new content.
		shadowOf(details).receiveResult(editOpen, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "整理年度报表".equals(((TextView) details.findViewById(R.id.tv_mission_content)).getText().toString());
			}
		});

		// settings: the creator sees the principal and deletes the task
		details.findViewById(R.id.view_title_right).performClick();
		// The detail's title button opens the settings screen.
		Intent settingOpen = shadowOf(details).getNextStartedActivity();
		final MissionSettingActivity setting = Robolectric.buildActivity(MissionSettingActivity.class, settingOpen).setup().get();
		String principal = ((TextView) setting.findViewById(R.id.tv_mission_setting_principal)).getText().toString();
		assertTrue(principal, principal.contains(ContactService.getContact(LINA).name));
		// Only the creator is expected to get the delete here. The settings screen finishes with
		// RESULT_OK once it is done.
		setting.findViewById(R.id.btn_mission_setting_delete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return setting.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		// A fresh list is opened so that it loads the state after the delete.
		final MissionMainListActvity again = openList(tabs);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(again).contains("准备客户演示") && !contents(again).contains("整理年度报表");
			}
		});
	}

	@Test
	public void myReleasedTasksOpenFromTheListRow() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		MissionMainListActvity list = openList(tabs);
		createAll(list, LINA, "整理季度报表", "准备客户演示");

		// The released list opened from this row shows the tasks this user created, which here are
		// both tasks.
		list.findViewById(R.id.tinf_mission_release).performClick();
		final MissionMineReleaseListActvity released = JobTestSupport.open(list, MissionMineReleaseListActvity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(released).size() == 2;
			}
		});
		assertTrue(contents(released).containsAll(java.util.Arrays.asList("整理季度报表", "准备客户演示")));
	}

	@Test
	public void aMembersTaskShowsWhenSheLogsInOnTheSameDevice() throws Exception {
		// The admin creates a task for LINA; she then logs in on the same device, where the
		// admin's data was loaded.
		createAll(openList(logIn()), LINA, "给李娜的任务");
		final MissionMainListActvity hers = openList(JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return contents(hers).contains("给李娜的任务");
			}
		});
		// the list's later loads keep it
		JobTestSupport.settle();
		// Exactly one row stays after the list settles, so later reloads neither drop the task nor
		// add a copy.
		assertEquals(java.util.Arrays.asList("给李娜的任务"), contents(hers));
	}

	/** A 40 x 30 picture, the only one in the device's gallery. */
	public static void inGallery(String name) throws Exception {
		// The file lives in the emulated external storage, where the gallery provider's path
		// points.
		File photo = new File(Environment.getExternalStorageDirectory(), name);
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		// A blank 40 x 30 bitmap is saved as a PNG; PNG is lossless, so the quality argument of
		// 100 has no effect.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The single row the Gallery provider will return, with the photo's absolute path as its
		// only column.
		CloudMainListFlowTest.Gallery.paths = java.util.Collections.singletonList(new Object[] { photo.getAbsolutePath() });
		// Registering under the media store's authority sends the picker's gallery queries to this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new CloudMainListFlowTest.Gallery());
	}

	/** A picture row's first picture, once the loader has put the inGallery photo in it (not its placeholder). */
	public static boolean pictureShown(View row) {
		// The row is expected to be a ViewGroup whose first child holds the ImageView as its own
		// first child.
		ViewGroup pictures = (ViewGroup) row;
		// A hidden row or one with no children means the pictures have not been laid out yet.
		if (!pictures.isShown() || pictures.getChildCount() == 0) {
			return false;
		}
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) ((ViewGroup) pictures.getChildAt(0)).getChildAt(0)).getDrawable();
		// During a fade-in the view holds a TransitionDrawable, and layer 1 is the loaded picture,
		// so the check passes even mid-fade.
		if (d instanceof android.graphics.drawable.TransitionDrawable) {
			d = ((android.graphics.drawable.TransitionDrawable) d).getDrawable(1);
		}
		// the photo is 40 x 30, cut square; the placeholder is 48 px
		return d instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() == 30;
	}

	/**
	 * Native graphics make the PNG encode and decode for real, so bitmap sizes are true for
	 * pictureShown.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTaskIsCreatedWithAPhotoFromTheGalleryAndItsDetailShowsIt() throws Exception {
		inGallery("白板.png");

		JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024");
		JobTestSupport.openTabsWithContacts("zhangwei@garsadex.example", "Zw@12345");
		MissionMainListActvity list = openList(logIn());
		final MissionCreateActivity create = fill(list, "拍下白板", ZHANGWEI, LINA);
		pickPrincipal(create, LINA);
		// the deadline picker opens on tomorrow: 取消 keeps none, 确定 takes it
		assertEquals("", pickDeadline(create, R.id.txt_cancel));
		String deadline = pickDeadline(create, R.id.txt_ok);
		// 86400000 ms is 24 × 60 × 60 × 1000, one day. The value is formatted in the app's time
		// zone, as the picker shows it.
		assertEquals(DateUtils.format(System.currentTimeMillis() + 86400000L, "yyyy-MM-dd", DateUtils.getTimeZone()), deadline);
		// the "+" picture opens the choice of camera or gallery
		LinearLayout content = (LinearLayout) create.findViewById(R.id.ll_content);
		((ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 2)).getChildAt(0)).getChildAt(0).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(1).performClick();
		// The second item of the choice dialog, index 1, starts the gallery picker built below.
		Intent open = shadowOf(create).getNextStartedActivity();
		final CompressMultiplePhotoPicker picker = Robolectric.buildActivity(CompressMultiplePhotoPicker.class, open).setup().get();
		ListView photos = (ListView) picker.findViewById(R.id.list_photo_picker);
		// The row's view comes from the adapter instead of null, so the click handler gets a real
		// row for position 0, the only photo.
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		picker.findViewById(R.id.btn_photo_picker_done).performClick();
		JobTestSupport.awaitFinished(picker);
		shadowOf(create).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The file key of the first compressed photo is read from the picker's result, to check
		// the upload after the create.
		String key = ((BitmapUtils.CompResult) shadowOf(picker).getResultIntent()
				.getParcelableArrayListExtra("extra_photo_comp_result").get(0)).fileKey;

		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(create);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// the photo went to the file server before the task was sent
		com.garsadex.pocket.customer.service.Await held = new com.garsadex.pocket.customer.service.Await();
		// A successful URL lookup for the key shows that the upload reached the file server.
		FileService.getFileUrl(key, held);
		assertTrue(!held.await().isError);

		// the creator's detail and hers show the picture, and the deadline and state under their labels
		for (int user = 0; user < 2; user++) {
			// User 0 reuses the creator's list. User 1 logs LINA in and opens her list.
			final MissionMainListActvity shown = user == 0 ? list
					: openList(JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024"));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return contents(shown).contains("拍下白板");
				}
			});
			final MissionDetailsActivity details = openDetails(shown, "拍下白板");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return pictureShown(details.findViewById(R.id.fpl_mission_pictures));
				}
			});
			String texts = JobTestSupport.visibleTexts(details.getWindow().getDecorView());
			// The labels end in a full-width colon, so the value must follow straight after it.
			assertTrue(texts, texts.contains("截止日期：" + deadline) && texts.contains("任务状态：进行中"));
		}
	}

	@Test
	public void aTaskCreatedFromAChatHasItsPersonAndIsAnnounced() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		new ChatLauncher().startContactChat(tabs, ContactService.getContact(LINA));
		final MoaChatActivity chat = JobTestSupport.open(tabs, MoaChatActivity.class);
		// Choosing the task attachment in a contact chat opens the create screen with that contact
		// already a member.
		chat.onAttachmentClick(AttachmentFragment.AttachmentType.MISSION);
		Intent open = JobTestSupport.nextStarted(chat);
		MissionCreateActivity create = Robolectric.buildActivity(MissionCreateActivity.class, open).setup().get();
		// The chat's person must appear in the member row without using the chooser.
		assertTrue(JobTestSupport.visibleTexts(create.findViewById(R.id.ml_member)).contains("李娜"));
		((EditText) create.findViewById(R.id.et_details)).setText("核对合同条款");
		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(create);
		// The create result goes back to the chat, which then must show the task announcement in
		// its message list.
		shadowOf(chat).receiveResult(open, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(chat.findViewById(android.R.id.list)).contains(chat.getString(R.string.send_single_mission));
			}
		});
	}
}
