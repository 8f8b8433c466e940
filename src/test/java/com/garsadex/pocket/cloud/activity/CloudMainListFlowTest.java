package com.garsadex.pocket.cloud.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.cloud.activity.base.CloudListAbsActivity;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.net.CloudDiskNet;
import com.garsadex.pocket.cloud.net.CloudListResult;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.ui.common.FileDetailActivity;
import com.garsadex.pocket.uin.widget.PureEditableForm;
import com.garsadex.pocket.uin.widget.dialog.InputDoubleDialog;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

	@Rule
	public final StandInServer server = new StandInServer();

	private static MoaFragmentTabActivity logIn() throws Exception {
		Intent started = JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		return Robolectric.buildActivity(MoaFragmentTabActivity.class, started).setup().get();
	}

	private static CloudListAbsActivity.CloudItemFragment<?> top(CloudListAbsActivity<?> activity) {
		return activity.getCurrentItem() == null ? null : (CloudListAbsActivity.CloudItemFragment<?>) activity
				.getSupportFragmentManager().findFragmentByTag(activity.getCurrentItem().toString());
	}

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

	private static CloudLineVo row(CloudListAbsActivity<?> activity, String name) {
		int at = rows(activity).indexOf(name);
		return (CloudLineVo) top(activity).getAdapter().getItem(at);
	}

	/** Taps a row as the user does (the list counts its header rows). */
	private static void tap(CloudListAbsActivity<?> activity, String name) {
		ListView lv = top(activity).getListView();
		lv.performItemClick(null, rows(activity).indexOf(name) + lv.getHeaderViewsCount(), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForRow(final CloudListAbsActivity<?> activity, final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(activity).contains(name);
			}
		});
	}

	private static CloudMainListActivity openCloud() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		CloudNavigator.open(tabs);
		final CloudMainListActivity cloud = Robolectric.buildActivity(CloudMainListActivity.class,
				shadowOf(tabs).getNextStartedActivity()).setup().get();
		waitForRow(cloud, "公司文件");
		return cloud;
	}

	/** The text of the last centred toast (a Toast with a TextView of its own). */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView()).getText().toString();
	}

	private static void newFolder(final CloudMainListActivity cloud, String name) {
		cloud.showMenu();
		cloud.onMenuItemClick(2, null);
		InputDoubleDialog dialog = (InputDoubleDialog) ShadowDialog.getLatestDialog();
		((PureEditableForm) dialog.findViewById(R.id.pef_input_of_input_double_dialog)).setValue(name);
		dialog.findViewById(R.id.base_form_dialog_confirm).performClick();
	}

	@Test
	public void browseAndMakeFoldersInThePersonalLine() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		CloudNavigator.open(tabs);
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CloudMainListActivity.class.getName(), open.getComponent().getClassName());
		final CloudMainListActivity cloud = Robolectric.buildActivity(CloudMainListActivity.class, open).setup().get();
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
		assertEquals("公司文件", rows(cloud).get(0));
		assertEquals(3, rows(cloud).size());

		// the same name again is refused by the server, and a name with a slash by the screen
		newFolder(cloud, "合同");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return toast() != null;
			}
		});
		assertEquals(cloud.getString(R.string.dir_already_exists), toast());
		newFolder(cloud, "a/b");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cloud.getString(R.string.file_or_dir_error_alert), toast());
		assertEquals(3, rows(cloud).size());
	}

	@Test
	public void aFolderIsMovedIntoAnotherThroughTheChooser() throws Exception {
		CloudMainListActivity cloud = openCloud();
		newFolder(cloud, "项目计划");
		waitForRow(cloud, "项目计划");
		newFolder(cloud, "合同");
		waitForRow(cloud, "合同");
		CloudLineVo moved = row(cloud, "合同");
		CloudLineVo target = row(cloud, "项目计划");

		cloud.openDetail(moved);
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(CloudCheckListActivity.class.getName(), open.getComponent().getClassName());
		final CloudCheckListActivity chooser = Robolectric.buildActivity(CloudCheckListActivity.class, open).setup().get();
		waitForRow(chooser, "个人文件");
		tap(chooser, "个人文件");
		waitForRow(chooser, "项目计划");
		tap(chooser, "项目计划");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "项目计划".equals(((CloudLineVo) chooser.getCurrentItem()).name);
			}
		});
		chooser.findViewById(R.id.fl_bottom).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chooser.isFinishing();
			}
		});

		ResultCallback.CallbackResult<List<CloudLineVo>> inTarget = CloudService.queryRemoteList(target.id,
				Cloud.CloudType.ALL, null, 15, new ArrayList<CloudLineVo>());
		assertEquals(1, inTarget.data.size());
		assertEquals(moved.id, inTarget.data.get(0).id);
	}

	@Test
	public void chosenFilesAreUploadedIntoThePersonalLine() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		for (String name : new String[] { "报价单.txt", "会议纪要.txt" }) {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(("内容 " + name).getBytes("UTF-8"));
			out.close();
		}
		new File(dir, "空文件.txt").createNewFile();

		final CloudMainListActivity cloud = openCloud();
		cloud.showMenu();
		cloud.onMenuItemClick(1, null);
		Intent open = shadowOf(cloud).getNextStartedActivity();
		assertEquals(FileChooseActivity.class.getName(), open.getComponent().getClassName());
		final FileChooseActivity chooser = Robolectric.buildActivity(FileChooseActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView files = (ListView) chooser.findViewById(R.id.list_files);
		for (String name : new String[] { "报价单.txt", "会议纪要.txt", "空文件.txt" }) {
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
					files.performItemClick(null, i, 0);
				}
			}
		}
		// the empty file is not taken
		chooser.findViewById(R.id.btn_confirm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chooser.isFinishing();
			}
		});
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
				CloudDiskNet.getList(personal, Cloud.CloudType.ALL, 0, -1, new ArrayList<AppVersionReq>(), 0,
						new ResultCallback() {
							public <T> void onResult(CallbackResult<T> result) {
								list[0] = (CloudListResult) result.data;
							}
						});
				return list[0] != null && list[0].clouds.size() == 2;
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
	}
}
