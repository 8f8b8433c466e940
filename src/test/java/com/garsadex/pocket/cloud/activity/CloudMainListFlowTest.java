/*
 * Drives the cloud-disk screens through whole user flows under Robolectric. Each test logs in
 * through JobTestSupport and opens CloudMainListActivity the way the app list does. It then acts
 * on views, menus and dialogs, and uses waitFor until lists, server calls or started activities
 * settle. Started activities are not launched on their own here, so each test builds the next
 * screen from the intent it captures and hands results back with receiveResult. The server's state
 * is checked directly through CloudService and CloudDiskNet, and one test wraps a server handler
 * to record the requests it gets.
 */
package com.garsadex.pocket.cloud.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.IM.activity.transform.TransformChatActivity;
import com.garsadex.pocket.IM.activity.componfragment.AttachmentFragment;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.activity.chooser.ChooserJobsTest;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.acl.activity.CloudPermissionRecordActivity;
import com.garsadex.pocket.notify.activity.NotifyJobsTest;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.mine.activity.UnModifyHintActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.cloud.activity.base.CloudListAbsActivity;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.net.CloudDiskNet;
import com.garsadex.pocket.cloud.net.CloudListResult;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.notepad.activity.CompressMultiplePhotoPicker;
import com.garsadex.pocket.search.activity.SearchMainActivity;
import com.garsadex.pocket.ui.common.FileDetailActivity;
import com.garsadex.pocket.uin.widget.PureEditableForm;
import com.garsadex.pocket.uin.widget.dialog.InputDoubleDialog;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.app.service.AppCenterService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cloud disk from the start: log in, open it as the app centre does, make folders in the
 * personal line through the screen's own menu and dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMainListFlowTest {

	/**
	 * Held as a JUnit rule so it wraps each test; tests reach its handlers through server.get().
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * A rule from the workflow tests, which the approval test passes to WorkflowHomeTest.agree.
	 */
	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	/** Logs in and opens the main tabs; the admin's own card (which the cloud's admin items read) has come. */
	private static MoaFragmentTabActivity logIn() throws Exception {
		return JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
	}

	/** Logs in and opens the APP tab, which syncs my apps, the cloud disk among them. */
	private static MoaFragmentTabActivity logInWithApps() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Tab index 1 is the APP tab. The wait ends once AppCenterService reports the cloud app
		// open.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppCenterService.isCloudAppOpen();
			}
		});
		return tabs;
	}

	/**
	 * The current folder's fragment is looked up by a tag equal to the current item's toString(),
	 * so the result is null before any item is current.
	 */
	private static CloudListAbsActivity.CloudItemFragment<?> top(CloudListAbsActivity<?> activity) {
		return activity.getCurrentItem() == null ? null : (CloudListAbsActivity.CloudItemFragment<?>) activity
				.getSupportFragmentManager().findFragmentByTag(activity.getCurrentItem().toString());
	}

	/**
	 * Returns the row names of the current folder in adapter order, or an empty list while no
	 * fragment or adapter exists yet. waitFor callers poll it until loading has finished.
	 */
	private static List<String> rows(CloudListAbsActivity<?> activity) {
		List<String> names = new ArrayList<String>();
		CloudListAbsActivity.CloudItemFragment<?> frag = top(activity);
		if (frag != null && frag.getAdapter() != null) {
			for (int i = 0; i < frag.getAdapter().getCount(); i++) {
				names.add(((CloudLineVo) frag.getAdapter().getItem(i)).name);
			}
		}
		return names;
	}

	/**
	 * The index comes from rows(), so it matches the adapter position. The name must already be
	 * listed, which is why callers wait with waitForRow first.
	 */
	private static CloudLineVo row(CloudListAbsActivity<?> activity, String name) {
		int at = rows(activity).indexOf(name);
		return (CloudLineVo) top(activity).getAdapter().getItem(at);
	}

	/** Taps a row as the user does (the list counts its header rows). */
	private static void tap(CloudListAbsActivity<?> activity, String name) {
		ListView lv = top(activity).getListView();
		if (lv.getChildCount() == 0) {
			// a list shown again is drawn on the next frame: the user taps a drawn row
			JobTestSupport.idleMainFor(50);
		}
		// List positions count the header views before the rows, so the position is the row index
		// plus getHeaderViewsCount. With one header, the first row is position 1.
		lv.performItemClick(null, rows(activity).indexOf(name) + lv.getHeaderViewsCount(), 0);
		// Runs what the click posted to the main looper, so the tap's effect is in place when tap
		// returns.
		JobTestSupport.idleMain();
	}

	private static void waitForRow(final CloudListAbsActivity<?> activity, final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(activity).contains(name);
			}
		});
	}

	private static CloudMainListActivity openCloud() throws Exception {
		return openCloudScreen().get();
	}

	/**
	 * Once the 公司文件 row is listed, the root has loaded. The controller is returned so a test can
	 * drive the screen's lifecycle.
	 */
	private static ActivityController<CloudMainListActivity> openCloudScreen() throws Exception {
		ActivityController<CloudMainListActivity> screen = NotifyJobsTest.openApp(logIn(), "云盘", CloudMainListActivity.class);
		waitForRow(screen.get(), "公司文件");
		return screen;
	}

	/** The text of the last centred toast (a Toast with a TextView of its own). */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Null before any toast has been shown, which the duplicate-name check polls on.
		return t == null ? null : ((TextView) t.getView()).getText().toString();
	}

	/**
	 * Uses the screen's own new-folder path: menu entry 2, then the latest dialog's input and its
	 * confirm button. What happens afterwards is asynchronous, so callers wait for the row.
	 */
	private static void newFolder(final CloudMainListActivity cloud, String name) {
		cloud.showMenu();
		cloud.onMenuItemClick(2, null);
		InputDoubleDialog dialog = (InputDoubleDialog) ShadowDialog.getLatestDialog();
		((PureEditableForm) dialog.findViewById(R.id.pef_input_of_input_double_dialog)).setValue(name);
		dialog.findViewById(R.id.base_form_dialog_confirm).performClick();
	}

	@Test
	public void browseAndMakeFoldersInThePersonalLine() throws Exception {
		// 云盘 on the APP tab
		final CloudMainListActivity cloud = NotifyJobsTest.openApp(logIn(), "云盘", CloudMainListActivity.class).get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cloud).contains("公司文件");
			}
		});

		newFolder(cloud, "项目计划");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cloud).contains("项目计划");
			}
		});
		newFolder(cloud, "合同");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cloud).contains("合同");
			}
		});
		// The company folder stays first, above the two new folders, which makes three rows in
		// all.
		assertEquals("公司文件", rows(cloud).get(0));
		assertEquals(3, rows(cloud).size());

		// the same name again is refused by the server, and a name with a slash by the screen
		newFolder(cloud, "合同");
		// The duplicate's refusal comes back asynchronously, hence the wait for a toast. The slash
		// case below needs only one pass of the main looper.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toast() != null;
			}
		});
		assertEquals(cloud.getString(R.string.dir_already_exists), toast());
		newFolder(cloud, "a/b");
		JobTestSupport.idleMain();
		assertEquals(cloud.getString(R.string.file_or_dir_error_alert), toast());
		// Neither refused name added a row.
		assertEquals(3, rows(cloud).size());
	}

	/** Gives these members the cloud-disk right (over the admin), as the permission records keep it. */
	private static void grantCloud(long... members) throws Exception {
		JobTestSupport.grant(LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK, new Long[] { 10001L }, members);
	}

	/** Logs this user in on his phone, opens 云盘 and then 公司文件. */
	private static CloudMainListActivity companyLine(String account, String password) throws Exception {
		// Each call logs in afresh, so calling it for another account switches the user on the
		// device.
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs(account, password);
		final CloudMainListActivity cloud = NotifyJobsTest.openApp(tabs, "云盘", CloudMainListActivity.class).get();
		waitForRow(cloud, "公司文件");
		tap(cloud, "公司文件");
		// The wait ends when CloudService.isCompanyRoot accepts the current item, that is once
		// 公司文件 has opened.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CloudService.isCompanyRoot((CloudLineVo) cloud.getCurrentItem());
			}
		});
		return cloud;
	}

	@Test
	public void aFolderMadeInTheCompanyLineIsSeenByAColleague() throws Exception {
		// without the cloud-disk right 李娜 is told to ask the admin, and nothing is made
		CloudMainListActivity hers = companyLine("lina@garsadex.example", "Lina@2024");
		newFolder(hers, "规章制度");
		// Without the right, the attempt starts UnModifyHintActivity instead of making a folder,
		// and the company folder stays empty.
		assertEquals(UnModifyHintActivity.class.getName(), JobTestSupport.awaitStarted(hers).getComponent().getClassName());
		assertEquals(0, rows(hers).size());
		// the admin: 权限 → 添加 → 李娜; the server keeps her entry on the list, her right on her own phone
		CloudMainListActivity cloud = companyLine("admin@garsadex.example", "Admin@123");
		// The records screen is reached from the root through the permissionRecords helper, which
		// first goes back out of 公司文件.
		ActivityController<CloudPermissionRecordActivity> records = permissionRecords(cloud);
		records.get().findViewById(R.id.txt_privilege_add).performClick();
		com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity chooser = JobTestSupport.open(records.get(),
				com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity.class);
		// Contact 10002 is put straight into the app-wide selection instead of being tapped in the
		// chooser's list.
		com.garsadex.pocket.MoaApplication.getInstance().getContactSelection().addContact(
				com.garsadex.pocket.roster.service.ContactService.getContact(10002L));
		// Confirming makes the chooser start an intent; the records screen gets it as a new
		// intent, since started activities are not delivered here.
		chooser.findViewById(R.id.choose_confirm).performClick();
		records.newIntent(JobTestSupport.nextStarted(chooser));
		final android.view.ViewGroup listed = (android.view.ViewGroup) records.get().findViewById(R.id.linear_privilege_contacts);
		// The member shows on the records list once the server has answered.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(listed).contains("李娜");
			}
		});
		// Logged in again as the colleague, the same new-folder call now makes the folder.
		hers = companyLine("lina@garsadex.example", "Lina@2024");
		newFolder(hers, "规章制度");
		waitForRow(hers, "规章制度");
		// the admin sees her folder and takes her off the list; on her phone she is refused again
		cloud = companyLine("admin@garsadex.example", "Admin@123");
		waitForRow(cloud, "规章制度");
		records = permissionRecords(cloud);
		// Removing the record takes the right away again, so the next attempt ends on the hint
		// screen.
		JobTestSupport.deleteFirstPermissionRecord(records.get(), 1);
		hers = companyLine("lina@garsadex.example", "Lina@2024");
		newFolder(hers, "考勤制度");
		assertEquals(UnModifyHintActivity.class.getName(), JobTestSupport.awaitStarted(hers).getComponent().getClassName());
	}

	@Test
	public void anApprovedApplicationForTheCloudRightLetsHerMakeFolders() throws Exception {
		// refused on 公司文件, 李娜 applies from the hint; the admin sees what she asks for and agrees
		CloudMainListActivity hers = companyLine("lina@garsadex.example", "Lina@2024");
		newFolder(hers, "合同归档");
		// The returned text must match the application form field by field: the cloud-disk
		// permission type and the approver step.
		assertEquals("申请权限[权限类型, 云盘文件操作权限, 审批人, 负责人审批, ]",
				WorkflowHomeTest.applyFromHint(hers, NewNotifyPrivilegeActivity.class, "整理合同归档"));
		WorkflowMainActivity home = WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo);
		// The admin agrees to the task from the to-do list, and the task's row must show the cloud
		// permission type. After that the colleague's new folder is made without a hint.
		WorkflowHomeTest.row(WorkflowHomeTest.agree(tasks, home, "李娜的开通权限"), "权限类型：云盘文件操作权限");
		hers = companyLine("lina@garsadex.example", "Lina@2024");
		newFolder(hers, "合同归档");
		waitForRow(hers, "合同归档");
	}

	/** Back at the root, 权限 opens the cloud permission records. */
	private static ActivityController<CloudPermissionRecordActivity> permissionRecords(final CloudMainListActivity cloud) throws Exception {
		// Going back from 公司文件 returns to the root.
		cloud.onBackPressed();
		// Both conditions are needed: the root item (id 1) must be current and the second title
		// button shown, because that button is clicked right after.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((CloudLineVo) cloud.getCurrentItem()).id == 1 && cloud.findViewById(R.id.view_title_right2).isShown();
			}
		});
		cloud.findViewById(R.id.view_title_right2).performClick();
		// The records screen is built from the intent the click started and taken through its
		// lifecycle.
		return Robolectric.buildActivity(CloudPermissionRecordActivity.class, JobTestSupport.nextStarted(cloud)).setup();
	}

	@Test
	public void aFolderOpenedTwiceAtOnceAfterItsSubfolderWasDeletedElsewhereStillLoads() throws Exception {
		final CloudMainListActivity cloud = openCloud();
		newFolder(cloud, "资料");
		waitForRow(cloud, "资料");
		tap(cloud, "资料");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "资料".equals(((CloudLineVo) cloud.getCurrentItem()).name);
			}
		});
		newFolder(cloud, "旧资料");
		waitForRow(cloud, "旧资料");
		// The subfolder's server id is kept so it can be deleted through CloudDiskNet directly,
		// without the screen.
		long old = row(cloud, "旧资料").id;
		cloud.onBackPressed();
		// deleted on the user's other device
		JobTestSupport.Wait deleted = new JobTestSupport.Wait();
		CloudDiskNet.deleteCloud(old, deleted);
		// Waits for the delete's callback, so the server no longer has the subfolder when the
		// folder is opened again.
		deleted.get();
		// opened, back, and opened again at once: the two loads overlap, and the store still answers both
		tap(cloud, "资料");
		cloud.onBackPressed();
		tap(cloud, "资料");
		// The reopened folder must end up current and empty, with the deleted subfolder gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "资料".equals(((CloudLineVo) cloud.getCurrentItem()).name) && rows(cloud).isEmpty();
			}
		});
		// another thread still reaches the store (a transaction left open would keep it, and the screen would hang)
		Thread other = new Thread() {
			public void run() {
				CloudService.getLines();
			}
		};
		other.start();
		// Gives the other thread ten seconds. If it is still alive, the store is held and the test
		// fails instead of hanging.
		other.join(10000);
		assertTrue(!other.isAlive());
		// Making a folder still works afterwards.
		newFolder(cloud, "新资料");
		waitForRow(cloud, "新资料");
	}

	@Test
	public void aFolderIsMovedIntoAnotherThroughTheChooser() throws Exception {
		CloudMainListActivity cloud = openCloud();
		newFolder(cloud, "项目计划");
		waitForRow(cloud, "项目计划");
		newFolder(cloud, "合同");
		waitForRow(cloud, "合同");
		// Both records are read before the move; their ids are compared with the server's listing
		// at the end.
		CloudLineVo moved = row(cloud, "合同");
		CloudLineVo target = row(cloud, "项目计划");

		// the row's menu: 重命名, 移动到, 删除
		cloud.showFileOptions(moved);
		assertTrue(JobTestSupport.visibleTexts(ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items))
				.contains("移动到"));
		// Entry 1 of the row menu starts CloudCheckListActivity, which is built below from the
		// started intent.
		choose(1);
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(CloudCheckListActivity.class.getName(), open.getComponent().getClassName());
		final CloudCheckListActivity chooser = Robolectric.buildActivity(CloudCheckListActivity.class, open).setup().get();
		waitForRow(chooser, "个人文件");
		// The chooser opens at the root, so it is walked down to 个人文件 and then into the target
		// folder.
		tap(chooser, "个人文件");
		waitForRow(chooser, "项目计划");
		tap(chooser, "项目计划");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "项目计划".equals(((CloudLineVo) chooser.getCurrentItem()).name);
			}
		});
		// The bottom bar confirms the current folder as the destination, and the chooser then
		// finishes.
		chooser.findViewById(R.id.fl_bottom).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chooser.isFinishing();
			}
		});

		// Asks the server for the target folder's contents. Exactly the moved folder must be
		// there.
		ResultCallback.CallbackResult<List<CloudLineVo>> inTarget = CloudService.queryRemoteList(target.id,
				Cloud.CloudType.ALL, null, 15, new ArrayList<CloudLineVo>());
		assertEquals(1, inTarget.data.size());
		assertEquals(moved.id, inTarget.data.get(0).id);
	}

	@Test
	public void theChooserAsksTheServerForTheLinesItHasStored() throws Exception {
		CloudMainListActivity cloud = openCloud();
		newFolder(cloud, "合同");
		waitForRow(cloud, "合同");
		// The lines are already stored on the device at this point, so the test checks that the
		// chooser still asks the server for them.
		assertTrue(!CloudService.getLines().data.isEmpty());
		// The original CLOUD_GET_LIST handler is kept so the wrapper below can call it, which
		// leaves the replies unchanged.
		final server.Handler list = server.get().handler(com.garsadex.pocket.common.codes.ActionCodes.CLOUD_GET_LIST);
		// A concurrent list, because the server's handler adds to it while waitFor reads it.
		final List<Long> asked = new java.util.concurrent.CopyOnWriteArrayList<Long>();
		// The wrapper decodes each request body as UTF-8 JSON into JSON_CDGetListReq and records
		// its id before delegating.
		server.get().register(com.garsadex.pocket.common.codes.ActionCodes.CLOUD_GET_LIST, true, new server.Handler() {
			public byte[] handle(server.Session s, byte[] body) throws Exception {
				asked.add(new com.google.gson.Gson().fromJson(new String(body, "UTF-8"), com.garsadex.pocket.cloud.net.JSON_CDGetListReq.class).id);
				return list.handle(s, body);
			}
		});

		cloud.showFileOptions(row(cloud, "合同"));
		choose(1);
		CloudCheckListActivity chooser = Robolectric.buildActivity(CloudCheckListActivity.class,
				shadowOf(cloud).getNextStartedActivity()).setup().get();
		waitForRow(chooser, "个人文件");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes once a list request for CloudService.ROOT_ID has reached the server.
				return asked.contains(CloudService.ROOT_ID);
			}
		});
	}

	/** Taps the row's option at index in the select dialog the screen shows. */
	private static void choose(int index) {
		// Acts on the most recently shown dialog, so it must come right after the call that shows
		// the select dialog.
		android.app.Dialog select = ShadowDialog.getLatestDialog();
		((android.view.ViewGroup) select.findViewById(R.id.moa_select_items)).getChildAt(index).performClick();
		JobTestSupport.idleMain();
	}

	@Test
	public void foldersAreRenamedAndDeletedFromTheirMenu() throws Exception {
		final CloudMainListActivity cloud = openCloud();
		newFolder(cloud, "项目计划");
		waitForRow(cloud, "项目计划");
		newFolder(cloud, "合同");
		waitForRow(cloud, "合同");

		// rename: a name with a slash is refused, then the new name is taken
		cloud.showFileOptions(row(cloud, "合同"));
		// Entry 0 renames. The same dialog stays open after the slash name is refused, so the next
		// value is typed into it.
		choose(0);
		InputDoubleDialog rename = (InputDoubleDialog) ShadowDialog.getLatestDialog();
		((PureEditableForm) rename.findViewById(R.id.pef_input_of_input_double_dialog)).setValue("合同/旧");
		rename.findViewById(R.id.base_form_dialog_confirm).performClick();
		JobTestSupport.idleMain();
		assertEquals(cloud.getString(R.string.file_or_dir_error_alert), toast());
		((PureEditableForm) rename.findViewById(R.id.pef_input_of_input_double_dialog)).setValue("合同2024");
		rename.findViewById(R.id.base_form_dialog_confirm).performClick();
		waitForRow(cloud, "合同2024");

		cloud.showFileOptions(row(cloud, "项目计划"));
		// Entry 2 deletes, and the alert's positive button confirms it.
		choose(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !rows(cloud).contains("项目计划");
			}
		});
		// What remains is the company folder and the renamed one, in that order.
		assertEquals(java.util.Arrays.asList("公司文件", "合同2024"), rows(cloud));
		// the server holds the same
		ResultCallback.CallbackResult<List<CloudLineVo>> personal = CloudService.queryRemoteList(
				row(cloud, "合同2024").parentId, Cloud.CloudType.ALL, null, 15, new ArrayList<CloudLineVo>());
		// The renamed row's parentId is the personal line, so the server's listing of it must hold
		// only that one folder.
		assertEquals(1, personal.data.size());
		assertEquals("合同2024", personal.data.get(0).name);
	}

	private static String shown(SearchMainActivity search) {
		return JobTestSupport.visibleTexts(search.findViewById(R.id.recycler_view));
	}

	@Test
	public void theSearchBarFindsFoldersByName() throws Exception {
		final CloudMainListActivity cloud = openCloud();
		for (String name : new String[] { "合同2023", "合同2024", "发票" }) {
			newFolder(cloud, name);
			waitForRow(cloud, name);
		}
		ListView lv = top(cloud).getListView();
		// the search bar is the first view in the list's header
		View bar = ((android.view.ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
		// The click starts SearchMainActivity, which is built from the captured intent.
		bar.performClick();
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(SearchMainActivity.class.getName(), open.getComponent().getClassName());
		final SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, open).setup().get();
		((android.widget.EditText) search.findViewById(R.id.edit_search_input)).setText("合同");
		// Results come in asynchronously. Both 合同 folders must show, and 发票 must not.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(search).contains("合同2023") && shown(search).contains("合同2024");
			}
		});
		assertTrue(!shown(search).contains("发票"));

		// a colleague's search does not reach into my personal folder
		JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		// The same search intent is reused after logging in as the colleague. 同 matches the
		// admin's folder names, yet only 无搜索结果 must appear.
		final SearchMainActivity hers = Robolectric.buildActivity(SearchMainActivity.class, open).setup().get();
		((android.widget.EditText) hers.findViewById(R.id.edit_search_input)).setText("同");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(hers).contains("无搜索结果");
			}
		});
		assertTrue(shown(hers), !shown(hers).contains("合同2023"));
	}

	@Test
	public void aSharedFileIsCopiedIntoAFolder() throws Exception {
		File shared = new File(writeFiles("共享的文件.txt"), "共享的文件.txt");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		// shared before logging in: the login screen comes first, and the tab screen opens the copy again
		assertTrue(Robolectric.buildActivity(CloudCopyListActivity.class, send).setup().get().isFinishing());
		assertEquals(com.garsadex.pocket.login.activity.LoginActivity.class.getName(),
				JobTestSupport.awaitStartedByApp().getComponent().getClassName());
		// Logging in through the APP tab starts the copy screen again, and its transfor_data extra
		// carries the file's path.
		Intent again = shadowOf(logInWithApps()).getNextStartedActivity();
		assertEquals(shared.getPath(), again.getStringExtra("transfor_data"));
		// a share that carries no file closes the screen
		CloudCopyListActivity none = Robolectric.buildActivity(CloudCopyListActivity.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "一段文字")).create().get();
		// The share carries only EXTRA_TEXT and no stream, so create() alone finishes the screen
		// with the 参数非法 toast.
		assertTrue(none.isFinishing());
		assertEquals("参数非法", ShadowToast.getTextOfLatestToast());
		final CloudCopyListActivity copy = Robolectric.buildActivity(CloudCopyListActivity.class, again).setup().get();
		waitForRow(copy, "个人文件");
		// no "cloud disk not open" alert, only the loading spinner
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(d instanceof android.app.ProgressDialog);
		}
		tap(copy, "个人文件");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "个人文件".equals(copy.getCurrentItem().name) && copy.findViewById(R.id.fl_bottom).isShown();
			}
		});
		// The personal line's id is kept so its contents can be asked of the server after the
		// copy.
		final long personal = copy.getCurrentItem().id;
		copy.findViewById(R.id.fl_bottom).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return copy.isFinishing();
			}
		});
		// On finishing, the copy screen starts the main cloud list.
		assertEquals(CloudMainListActivity.class.getName(), shadowOf(copy).getNextStartedActivity().getComponent().getClassName());
		// The copy counts as done once the personal line holds exactly one entry, with a positive
		// server id and the file's name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ResultCallback.CallbackResult<List<CloudLineVo>> in = CloudService.queryRemoteList(personal,
						Cloud.CloudType.ALL, null, 15, new ArrayList<CloudLineVo>());
				return in.data != null && in.data.size() == 1 && in.data.get(0).id > 0
						&& "共享的文件.txt".equals(in.data.get(0).name);
			}
		});
	}

	/** The device's picture gallery, as MediaStore answers it: the paths of the pictures. */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * The rows every query returns, set by the test before the provider is registered. Each
		 * row holds a single value, the picture's path, so the cursor answers a one-column
		 * projection.
		 */
		public static List<Object[]> paths;

		/**
		 * Ignores the uri, selection, arguments and order, and returns all stored paths in list
		 * order.
		 */
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			for (Object[] row : paths) {
				c.addRow(row);
			}
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photosFromTheGalleryAreUploadedIntoThePersonalLine() throws Exception {
		// two pictures in the device's gallery
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		List<Object[]> pictures = new ArrayList<Object[]>();
		for (String name : new String[] { "白板.png", "合影.png" }) {
			File f = new File(dir, name);
			FileOutputStream out = new FileOutputStream(f);
			// Widths of 40 and then 60 (40 plus 20 for each picture already added) give the two
			// PNGs different sizes.
			android.graphics.Bitmap.createBitmap(40 + pictures.size() * 20, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			pictures.add(new Object[] { f.getAbsolutePath() });
		}
		Gallery.paths = pictures;
		// Registered under MediaStore's authority, so the picker's gallery queries reach this
		// provider.
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, new Gallery());

		final CloudMainListActivity cloud = openCloud();
		cloud.showMenu();
		// Menu entry 0 opens the photo picker.
		cloud.onMenuItemClick(0, null);
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(CompressMultiplePhotoPicker.class.getName(), open.getComponent().getClassName());
		final CompressMultiplePhotoPicker picker = Robolectric.buildActivity(CompressMultiplePhotoPicker.class, open).setup().get();
		// none chosen: the picker says so and stays
		picker.findViewById(R.id.btn_photo_picker_done).performClick();
		assertEquals(picker.getString(R.string.photo_picker_none), ShadowToast.getTextOfLatestToast());
		ListView photos = (ListView) picker.findViewById(R.id.list_photo_picker);
		for (int i = 0; i < 2; i++) {
			// Each picture is selected by an item click that passes the row view built by the
			// adapter.
			photos.performItemClick(photos.getAdapter().getView(i, null, photos), i, i);
		}
		picker.findViewById(R.id.btn_photo_picker_done).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});
		// The picker's result is handed back to the cloud screen by hand, as if it had returned.
		shadowOf(cloud).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for three rows, the company folder and two pictures, with both pictures
				// holding positive server ids.
				return rows(cloud).size() == 3 && row(cloud, rows(cloud).get(1)).id > 0 && row(cloud, rows(cloud).get(2)).id > 0;
			}
		});
		assertTrue(rows(cloud).toString(), rows(cloud).containsAll(java.util.Arrays.asList("白板.png", "合影.png")));
		// a picture opens in the viewer, with the other one to swipe to
		tap(cloud, "合影.png");
		Intent viewer = shadowOf(cloud).getNextStartedActivity();
		assertEquals(com.garsadex.pocket.ui.common.ImageShowActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives both pictures in its hashcode list.
		assertEquals(2, viewer.getStringArrayListExtra("hashcode").size());
		Robolectric.buildActivity(com.garsadex.pocket.ui.common.ImageShowActivity.class, viewer).setup();
	}

	@Test
	public void aFileFoundBySearchIsSavedIntoAChosenFolder() throws Exception {
		writeFiles("合同扫描件.pdf");
		// Opens through the APP tab, so the app sync has run first.
		final CloudMainListActivity cloud = NotifyJobsTest.openApp(logInWithApps(), "云盘", CloudMainListActivity.class).get();
		waitForRow(cloud, "公司文件");
		FileChooseActivity picked = pickFiles(cloud, "合同扫描件.pdf");
		// The chooser's result goes back to the cloud screen. The folder is made right after,
		// without waiting for the upload.
		shadowOf(cloud).receiveResult(picked.getIntent(), shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
		newFolder(cloud, "归档");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cloud).contains("归档") && rows(cloud).contains("合同扫描件.pdf") && row(cloud, "合同扫描件.pdf").id > 0;
			}
		});
		// found by the search bar, the file opens in the file detail, which offers to save it
		ListView lv = top(cloud).getListView();
		((android.view.ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0).performClick();
		// The header's first child, the search bar, has just been clicked, and this opens the
		// search screen it started.
		final SearchMainActivity search = JobTestSupport.open(cloud, SearchMainActivity.class);
		((android.widget.EditText) search.findViewById(R.id.edit_search_input)).setText("扫描件");
		final View[] hit = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shown(search);
				hit[0] = ChooserJobsTest.find(search.findViewById(R.id.recycler_view), "合同扫描件.pdf");
				return hit[0] != null;
			}
		});
		hit[0].performClick();
		FileDetailActivity detail = JobTestSupport.open(search, FileDetailActivity.class);
		detail.findViewById(R.id.btn_save).performClick();
		final CloudCheckListActivity chooser = JobTestSupport.open(detail, CloudCheckListActivity.class);
		waitForRow(chooser, "个人文件");
		tap(chooser, "个人文件");
		waitForRow(chooser, "归档");
		tap(chooser, "归档");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "归档".equals(((CloudLineVo) chooser.getCurrentItem()).name);
			}
		});
		// The chosen folder's id is read while the chooser still shows it, before confirming
		// finishes the screen.
		final long archive = ((CloudLineVo) chooser.getCurrentItem()).id;
		chooser.findViewById(R.id.fl_bottom).performClick();
		// serverNames sorts, so a one-name list compares exactly: the folder must hold only the
		// saved file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return serverNames(archive).equals(java.util.Arrays.asList("合同扫描件.pdf"));
			}
		});
	}

	@Test
	public void aCloudFileIsSentInAChat() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		// The structure sync runs off the main thread. The wait polls the contact table until
		// contact 10002 is stored, which the chat needs.
		new Thread() {
			public void run() {
				StructureService.syncStructure();
			}
		}.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new ContactDao().queryByServerId(10002L) != null;
			}
		});
		// a file in my personal line
		long personal = 0;
		// Picks the personal line out of the root's children by its name; personal stays 0 if none
		// matches.
		for (CloudLineVo line : CloudService.queryRemoteList(1L, Cloud.CloudType.ALL, null, 15, new ArrayList<CloudLineVo>()).data) {
			if ("个人文件".equals(line.name)) {
				personal = line.id;
			}
		}
		// The file record is made directly through CloudService with an attachment that names a
		// file key, not through an upload.
		Cloud file = new Cloud();
		file.parentId = personal;
		file.name = "季度报告.pdf";
		file.cloudType = Cloud.CloudType.FILE;
		file.attachment = new com.garsadex.pocket.common.pojo.Attachment();
		file.attachment.attachName = file.name;
		file.attachment.attachType = 10000;
		file.attachment.attachInfo = "file".getBytes();
		file.attachment.attachSize = 4096;
		file.attachment.attachValue = "{\"fileKey\":\"00112233445566778899aabbccddeeff\",\"size\":4096}".getBytes();
		final boolean[] made = new boolean[1];
		// made[0] turns true only when the callback reports no error.
		CloudService.createCloud(file, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				made[0] = !result.isError;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return made[0];
			}
		});

		// the chat's file button opens the chooser on files; the chosen one goes to the chat
		new ChatLauncher().startContactChat(tabs,
				new ContactDao().queryByServerId(10002L));
		MoaChatActivity chat = Robolectric.buildActivity(
				MoaChatActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		// The FILE attachment type starts CloudCheckListActivity.
		chat.onAttachmentClick(AttachmentFragment.AttachmentType.FILE);
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(CloudCheckListActivity.class.getName(), open.getComponent().getClassName());
		final CloudCheckListActivity chooser = Robolectric.buildActivity(CloudCheckListActivity.class, open).setup().get();
		waitForRow(chooser, "个人文件");
		tap(chooser, "个人文件");
		waitForRow(chooser, "季度报告.pdf");
		tap(chooser, "季度报告.pdf");
		// The title's right button confirms the chosen file, and the chooser starts
		// MoaChatActivity again with it.
		chooser.findViewById(R.id.view_title_right).performClick();
		Intent back = shadowOf(chooser).getNextStartedActivity();
		assertEquals(MoaChatActivity.class.getName(), back.getComponent().getClassName());
		final MoaChatActivity again = Robolectric.buildActivity(
				MoaChatActivity.class, back).setup().get();
		final ListView list = (ListView) again.findViewById(android.R.id.list);
		// Passes once any list item is a chat message with SUCCESS status whose first content
		// mentions the file name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object m = list.getAdapter().getItem(i);
					if (m instanceof IMBaseChatMessage
							&& ((IMBaseChatMessage) m).sendStatus == SendStatus.SUCCESS
							&& ((IMBaseChatMessage) m).contents.get(0).text.contains("季度报告.pdf")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Files with some text in the device's storage; returns their folder. */
	private static File writeFiles(String... names) throws Exception {
		// Each file gets "内容 " plus its name as UTF-8, so none is empty. The folder returned is
		// the external storage root.
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		for (String name : names) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(("内容 " + name).getBytes("UTF-8"));
			out.close();
		}
		return dir;
	}

	/** Picks the files in the file chooser the upload menu opens, and confirms; returns the finished chooser. */
	private static FileChooseActivity pickFiles(CloudMainListActivity cloud, String... names) throws Exception {
		// Menu entry 1 opens FileChooseActivity.
		cloud.showMenu();
		cloud.onMenuItemClick(1, null);
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(FileChooseActivity.class.getName(), open.getComponent().getClassName());
		final FileChooseActivity chooser = Robolectric.buildActivity(FileChooseActivity.class, open).setup().get();
		// Runs posted main-thread work so the file list is filled before it is read.
		JobTestSupport.idleMain();
		ListView files = (ListView) chooser.findViewById(R.id.list_files);
		for (String name : names) {
			// Every item whose file name matches is clicked; a name that is not listed is passed
			// over.
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
					files.performItemClick(null, i, 0);
				}
			}
		}
		chooser.findViewById(R.id.btn_confirm).performClick();
		// Returns only after the chooser has finished, so its result code and intent are set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chooser.isFinishing();
			}
		});
		return chooser;
	}

	@Test
	public void aFailedUploadIsSentAgain() throws Exception {
		File dir = writeFiles("报价单.txt", "会议纪要.txt");
		final CloudMainListActivity cloud = openCloud();
		FileChooseActivity chooser = pickFiles(cloud, "报价单.txt", "会议纪要.txt");
		// the user moves one file away before the upload starts: that one fails
		File minutes = new File(dir, "会议纪要.txt");
		File away = new File(dir, "会议纪要.bak");
		assertTrue(minutes.renameTo(away));
		// The result is delivered only after the rename, so the upload finds one file missing.
		shadowOf(cloud).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A progress of -1 marks the failed row, while the other file gets a server id.
				return rows(cloud).contains("会议纪要.txt") && row(cloud, "会议纪要.txt").progress == -1
						&& row(cloud, "报价单.txt").id > 0;
			}
		});

		// back in place, the row's resend uploads it
		assertTrue(away.renameTo(minutes));
		ListView lv = top(cloud).getListView();
		// The row view is built through the adapter at the row index plus the headers, and its
		// txt_resend view is clicked directly.
		View item = lv.getAdapter().getView(rows(cloud).indexOf("会议纪要.txt") + lv.getHeaderViewsCount(), null, lv);
		item.findViewById(R.id.txt_resend).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(cloud, "会议纪要.txt").id > 0;
			}
		});
	}

	@Test
	public void aVideoShowsItsSizeAndPlaysFromItsDetail() throws Exception {
		writeFiles("发布会.mp4");
		final CloudMainListActivity cloud = openCloud();
		FileChooseActivity chooser = pickFiles(cloud, "发布会.mp4");
		shadowOf(cloud).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cloud).contains("发布会.mp4") && row(cloud, "发布会.mp4").id > 0;
			}
		});
		tap(cloud, "发布会.mp4");
		final FileDetailActivity detail = JobTestSupport.open(cloud, FileDetailActivity.class);
		String size = ((TextView) detail.findViewById(R.id.txt_file_size)).getText().toString();
		// Expects 大小： then a digit and a B at the end, such as 大小：12B or 大小：1.2KB.
		assertTrue(size, size.matches("大小：\\d.*B"));
		// 在线播放: the stand-in has no transcoded copy, so the original is fetched and handed to a player
		assertEquals(detail.getString(R.string.play_online), ((TextView) detail.findViewById(R.id.btn_action)).getText().toString());
		detail.findViewById(R.id.btn_action).performClick();
		assertEquals(Intent.ACTION_VIEW, JobTestSupport.awaitStarted(detail).getAction());
	}

	/** Opens the file detail's menu and picks the entry at position (share, rename, move, delete). */
	private static void detailMenu(FileDetailActivity detail, int position) {
		detail.findViewById(R.id.view_title_right).performClick();
		// The menu is a PopupWindow taken as the application's latest one; its content view's
		// children are the entries in order.
		android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) menu.getContentView()).getChildAt(position).performClick();
	}

	/** The names the server holds in a folder, sorted. */
	private static List<String> serverNames(long folder) {
		List<String> names = new ArrayList<String>();
		for (CloudLineVo vo : CloudService.queryRemoteList(folder, Cloud.CloudType.ALL, null, 15, new ArrayList<CloudLineVo>()).data) {
			names.add(vo.name);
		}
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void aFileIsRenamedAndDeletedFromItsDetail() throws Exception {
		writeFiles("预算表.txt", "周报.txt");
		ActivityController<CloudMainListActivity> screen = openCloudScreen();
		final CloudMainListActivity cloud = screen.get();
		FileChooseActivity chooser = pickFiles(cloud, "预算表.txt", "周报.txt");
		// back from the picker as Android 9+ orders it: onRestart, onStart, onActivityResult, onResume
		screen.pause().stop().restart();
		shadowOf(cloud).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		screen.resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cloud).containsAll(java.util.Arrays.asList("预算表.txt", "周报.txt"))
						&& row(cloud, "预算表.txt").id > 0 && row(cloud, "周报.txt").id > 0;
			}
		});
		// An uploaded row's parentId is the personal line, whose server contents are checked after
		// each change.
		final long personal = row(cloud, "预算表.txt").parentId;
		tap(cloud, "预算表.txt");
		// The list is paused and stopped as if the detail covered it, so the later restart and
		// resume bring it back the way the user returns.
		screen.pause().stop();
		final FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class,
				shadowOf(cloud).getNextStartedActivity()).setup().get();

		// renamed: the extension stays
		detailMenu(detail, 1);
		// Detail menu entry 1 renames. The typed name has no extension, yet 预算表2025.txt is
		// expected.
		InputDoubleDialog rename = (InputDoubleDialog) ShadowDialog.getLatestDialog();
		((PureEditableForm) rename.findViewById(R.id.pef_input_of_input_double_dialog)).setValue("预算表2025");
		rename.findViewById(R.id.base_form_dialog_confirm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "预算表2025.txt".equals(((TextView) detail.findViewById(R.id.txt_file_name)).getText().toString());
			}
		});
		assertEquals(java.util.Arrays.asList("周报.txt", "预算表2025.txt"), serverNames(personal));

		// deleted once confirmed: the detail closes and the server keeps the other file
		detailMenu(detail, 3);
		// Detail menu entry 3 deletes, and the alert's positive button confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.awaitFinished(detail);
		assertEquals(java.util.Arrays.asList("周报.txt"), serverNames(personal));
		// the list drops the row when the user comes back to it
		screen.restart().resume();
		// Only the company folder and the remaining file are listed.
		assertEquals(java.util.Arrays.asList("公司文件", "周报.txt"), rows(cloud));
	}

	@Test
	public void theAdminOpensTheCloudPermissionRecordsFromTheRoot() throws Exception {
		final CloudMainListActivity cloud = openCloud();
		// Two members are granted, so the records screen should list two rows.
		grantCloud(10002L, 10003L);
		// At the root the admin sees the title's second right button, which opens the records.
		assertEquals(View.VISIBLE, cloud.findViewById(R.id.view_title_right2).getVisibility());
		cloud.findViewById(R.id.view_title_right2).performClick();
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(CloudPermissionRecordActivity.class.getName(), open.getComponent().getClassName());
		CloudPermissionRecordActivity records = Robolectric.buildActivity(CloudPermissionRecordActivity.class, open).setup().get();
		final android.view.ViewGroup rows = (android.view.ViewGroup) records.findViewById(R.id.linear_privilege_contacts);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One row for each granted member.
				return rows.getChildCount() == 2;
			}
		});
	}

	@Test
	public void chosenFilesAreUploadedIntoThePersonalLine() throws Exception {
		File dir = writeFiles("报价单.txt", "会议纪要.txt");
		// The empty file sits next to the two written ones and is picked with them.
		new File(dir, "空文件.txt").createNewFile();

		final CloudMainListActivity cloud = openCloud();
		// the empty file is not taken
		FileChooseActivity chooser = pickFiles(cloud, "报价单.txt", "会议纪要.txt", "空文件.txt");
		Intent open = chooser.getIntent();
		// UPLOADINFOS holds one entry per accepted file: three picked, the empty one dropped, two
		// left.
		ArrayList<?> infos = shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("UPLOADINFOS");
		assertEquals(2, infos.size());
		shadowOf(cloud).receiveResult(open, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		waitForRow(cloud, "报价单.txt");
		waitForRow(cloud, "会议纪要.txt");

		// once the bytes are on the file server, the server holds a record for each file
		final long personal = row(cloud, "报价单.txt").parentId;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				final CloudListResult[] list = new CloudListResult[1];
				// Asks the server directly, without the rows on screen. The wait passes only once
				// the callback has filled list[0] with two records.
				CloudDiskNet.getList(personal, Cloud.CloudType.ALL, 0, -1, new ArrayList<AppVersionReq>(), 0,
						new ResultCallback() {
							public <T> void onResult(CallbackResult<T> result) {
								list[0] = (CloudListResult) result.data;
							}
						});
				return list[0] != null && list[0].clouds.size() == 2;
			}
		});
		// and the rows on screen turn into the server's records
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(cloud, "报价单.txt").id > 0 && row(cloud, "会议纪要.txt").id > 0;
			}
		});
	
		// opened again, the list holds the uploaded files; one opens in the file detail and downloads
		final CloudMainListActivity again = Robolectric.buildActivity(CloudMainListActivity.class,
				new Intent(cloud, CloudMainListActivity.class)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(again).contains("报价单.txt") && row(again, "报价单.txt").id > 0;
			}
		});
		tap(again, "报价单.txt");
		Intent detailOpen = shadowOf(again).getNextStartedActivity();
		assertEquals(FileDetailActivity.class.getName(), detailOpen.getComponent().getClassName());
		final FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, detailOpen).setup().get();
		assertEquals("报价单.txt", ((TextView) detail.findViewById(R.id.txt_file_name)).getText().toString());
		// once the file's record is loaded, the wide button under the size says what it does
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(detail.findViewById(R.id.content_view)).contains("打开文件");
			}
		});
		// The wait ends either with a started viewer or with the failure tip shown, and the
		// assertion then tells which.
		detail.findViewById(R.id.btn_action).performClick();
		final Intent[] viewer = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				viewer[0] = shadowOf(detail).getNextStartedActivity();
				return viewer[0] != null || detail.findViewById(R.id.txt_fail_tip).getVisibility() == View.VISIBLE;
			}
		});
		assertNotNull("download failed", viewer[0]);
		assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());

		// shared to a chat from the detail's menu: the chat chooser gets a cloud-disk message of this file
		detailMenu(detail, 0);
		// Detail menu entry 0 shares, which starts TransformChatActivity.
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(TransformChatActivity.class.getName(),
				share.getComponent().getClassName());
		// The messages travel in the message extra. The first content's text carries the file's
		// server id under cloudDiskSid.
		ArrayList<IMBaseChatMessage> messages = share.getParcelableArrayListExtra("message");
		String text = messages.get(0).contents.get(0).text;
		assertTrue(text, text.contains("\"cloudDiskSid\":" + row(again, "报价单.txt").id));
	}
}
