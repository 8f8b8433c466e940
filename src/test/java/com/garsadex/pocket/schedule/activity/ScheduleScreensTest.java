/*
 * UI and protocol tests of the staff, chat and customer schedule screens against the rule's
 * server. Setup and checks often bypass the UI and use ScheduleProtoClient directly, through
 * createOnServer and listMine, which block on a Capture via call. Screens are driven with
 * Robolectric by following each started Intent into the next activity. Server replies and loads
 * arrive asynchronously, so every check of loaded state polls with waitFor. setUp opens the
 * address book as the admin account before each test so that ContactService can resolve picked
 * people; some tests then sign in as another account.
 */
package com.garsadex.pocket.schedule.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.PeerClient;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.notify.activity.NotifyJobsTest;
import com.garsadex.pocket.protobuf.PB_SdDeleteReq;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_SdCreateReq;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.protobuf.PB_SdGetListReq;
import com.garsadex.pocket.protobuf.PB_SdGetListRsp;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.protobuf.PB_SdRelateCntRsp;
import com.garsadex.pocket.schedule.proto.ScheduleProtoClient;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.WheelSelectView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.uin.common.DirectSingleSelectActivity;
import com.garsadex.pocket.utils.DateUtils;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The staff schedule screens against the stand-in server: the list, creating one, its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		JobTestSupport.openAddressBook("admin@garsadex.example", "Admin@123");
	}

	static class Capture implements ResultCallback {
		/**
		 * Volatile because the callback may run on another thread while the test thread polls this
		 * field.
		 */
		volatile CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			result = r;
		}
	}

	/** Sends one protobuf call as setup and returns its data. */
	private static Object call(Capture c) throws Exception {
		// Blocks until the callback has a result, fails the test with the error code on an error,
		// and otherwise returns data for the caller to cast.
		final Capture cc = c;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cc.result != null;
			}
		});
		assertFalse("error " + c.result.errorCode, c.result.isError);
		return c.result.data;
	}

	static long createOnServer(long begin, Long... members) throws Exception {
		// The schedule lasts one hour (3600000 ms), and its reminder is 15 minutes (900000 ms)
		// before begin. The members may be empty, as in createOnServer(begin).
		PB_SdInfo info = new PB_SdInfo.Builder().awoke_pids(Arrays.asList(members)).begin_time(begin).end_time(begin + 3600000L)
				.awoke_time(begin - 900000L).repeat_type(1).relate_module(1).build();
		Capture created = new Capture();
		new ScheduleProtoClient().create(new PB_SdCreateReq.Builder().sd_info(info).build(), created);
		// The server-assigned id, which the detail and edit screens take as their extra.
		return ((PB_SdCreateRsp) call(created)).id;
	}

	static PB_SdGetListRsp listMine() throws Exception {
		Capture listed = new Capture();
		// Asks for the first 20 schedules, with both cursors at 0. valid_sd_infos comes back null
		// when there are none, which several tests assert.
		new ScheduleProtoClient().getList(new PB_SdGetListReq.Builder().list_type(2).invalid_last_sid(0L)
				.invalid_last_schedule_time(0L).count(20).build(), listed);
		return (PB_SdGetListRsp) call(listed);
	}

	/** Ticks the people in the member chooser (参与人) and confirms; the screen receives them. */
	static void pickMembers(ActivityController<? extends ScheduleBaseSubmitActivity> controller, final long... pids)
			throws Exception {
		// Opens the chooser from the members row, adds the people to the shared selection, and
		// confirms. It then delivers the chooser's Intent back to the screen with newIntent.
		final ScheduleBaseSubmitActivity screen = controller.get();
		screen.findViewById(R.id.tinf_members).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(CommonChooseActivity.class.getName(), open.getComponent().getClassName());
		CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class, open).setup().get();
		for (long pid : pids) {
			MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(pid));
		}
		chooser.findViewById(R.id.choose_confirm).performClick();
		controller.newIntent(shadowOf(chooser).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The condition waits until every picked id is counted. If a pid is listed twice,
				// or the screen dropped one, this never holds and waitFor runs out.
				return screen.allMemberIds.size() == pids.length;
			}
		});
	}

	@Test
	public void mainListShowsMySchedules() throws Exception {
		long begin = System.currentTimeMillis() + 3600000L;
		createOnServer(begin);
		createOnServer(begin + 7200000L);
		// 不重复, and over: expired
		createOnServer(begin - 3 * 3600000L);
		final StaffScheduleMainListActivity list = Robolectric.buildActivity(StaffScheduleMainListActivity.class)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.scheduleController.validSchedules.size() == 2
						&& list.scheduleController.invalidSchedules.size() == 1;
			}
		});
		// Valid schedules come first, ordered by their next time ascending.
		assertTrue(list.getItemAt(0).valid);
		assertTrue(list.getItemAt(0).nextScheduleTime < list.getItemAt(1).nextScheduleTime);
	}

	@Test
	public void withNoSchedulesTheEmptyListShowsNoLoadingDialog() throws Exception {
		final StaffScheduleMainListActivity list = Robolectric.buildActivity(StaffScheduleMainListActivity.class)
				.setup().get();
		waitFor(() -> list.findViewById(R.id.tv_empty_view).getVisibility() == View.VISIBLE);
		// Lets pending work finish, so a loading dialog that was shown and not yet hidden would
		// still be showing here.
		JobTestSupport.settle();
		assertFalse(list.isProgressShowing());
	}

	@Test
	public void createScreenSubmitsAndOpensTheDetail() throws Exception {
		ActivityController<ScheduleCreateActivity> controller = Robolectric.buildActivity(ScheduleCreateActivity.class)
				.setup();
		final ScheduleCreateActivity create = controller.get();
		((EditText) create.findViewById(R.id.et_content)).setText("周会");
		pickMembers(controller, 10002L, 10003L);
		create.findViewById(R.id.view_title_right).performClick();
		final Intent[] started = new Intent[1];
		// The screen starts the detail only after the server has answered the create, so this
		// polls for the started Intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(create).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(StaffScheduleDetailsActivity.class.getName(), started[0].getComponent().getClassName());
		PB_SdGetListRsp rsp = listMine();
		assertEquals(1, rsp.valid_sd_infos.size());
		assertTrue(rsp.valid_sd_infos.get(0).awoke_pids.containsAll(Arrays.asList(10002L, 10003L)));
		// The reminder shown is the one saved.
		assertEquals(create.getResources().getStringArray(R.array.remind_time)[1],
				((TextImageNormalForm) create.findViewById(R.id.tinf_remind_time)).getValue());
		assertEquals(60000L, rsp.valid_sd_infos.get(0).begin_time - rsp.valid_sd_infos.get(0).awoke_time);
		// The detail receives the new schedule's sid in the CUS_ID extra.
		assertEquals(rsp.valid_sd_infos.get(0).sid, Long.valueOf(started[0].getLongExtra("CUS_ID", 0)));

		final StaffScheduleDetailsActivity detail = Robolectric.buildActivity(StaffScheduleDetailsActivity.class,
				started[0]).setup().get();
		final TextView content = (TextView) detail.findViewById(R.id.tv_schedule_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "周会".equals(content.getText().toString());
			}
		});
		detail.finish();
		// The text (kept as the schedule's text attachment) shows in the list.
		final StaffScheduleMainListActivity list = Robolectric.buildActivity(StaffScheduleMainListActivity.class)
				.setup().get();
		// The text is kept as the schedule's text attachment, and the list must show it.
		waitFor(() -> JobTestSupport.visibleTexts(list.getWindow().getDecorView()).contains("周会"));
	}

	@Test
	public void pickingMyselfAmongTheMembersNamesMeOnce() throws Exception {
		ActivityController<ScheduleCreateActivity> controller = Robolectric.buildActivity(ScheduleCreateActivity.class)
				.setup();
		pickMembers(controller, 10002L, 10001L);
		// The signed-in user's name comes first and appears once, although that id was picked
		// second.
		assertEquals("王建国" + controller.get().getString(R.string.comma) + "李娜",
				((TextImageNormalForm) controller.get().findViewById(R.id.tinf_members)).getValue());
	}

	@Test
	public void repeatPickerStartsFromTheScheduleDay() throws Exception {
		ScheduleCreateActivity create = Robolectric.buildActivity(ScheduleCreateActivity.class).setup().get();
		Calendar day = DateUtils.getCalendar();
		day.set(2030, Calendar.APRIL, 15, 10, 0, 0);
		// Start day 15. The monthly choice must store that day 0-based, so 15 becomes 14.
		create.setStartTime(day);
		create.findViewById(R.id.tinf_repeat_type).performClick();
		ScheduleSelectRepeatTypeActivity picker = JobTestSupport.open(create, ScheduleSelectRepeatTypeActivity.class);
		// 按月重复: the schedule's day of the month (kept 0-based) is chosen.
		WheelSelectView wheel = (WheelSelectView) picker.findViewById(R.id.wsv);
		wheel.setCurrentItem(3);
		picker.onWheelScrollFinished(wheel);
		// Runs the main-thread work posted by the wheel before the back press collects the result.
		JobTestSupport.idleMain();
		picker.onBackPressed();
		assertEquals(Arrays.asList(14), shadowOf(picker).getResultIntent().getIntegerArrayListExtra("extra_repeat_days"));
	}

	/** The views of that type in the view, in order. */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		// Collects matching views in depth-first order, so get(0) is the first one on screen.
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	@Test
	public void aRepeatsEndDatePickedOnTheWheelIsSavedAndShownToTheInvitee() throws Exception {
		JobTestSupport.openAddressBook("zhangwei@garsadex.example", "Zw@12345");
		MoaFragmentTabActivity tabs = JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024");
		StaffScheduleMainListActivity list = NotifyJobsTest.openApp(tabs, "日程", StaffScheduleMainListActivity.class).get();
		list.findViewById(R.id.view_title_right).performClick();
		ActivityController<ScheduleCreateActivity> controller = Robolectric.buildActivity(ScheduleCreateActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup();
		final ScheduleCreateActivity create = controller.get();
		((EditText) create.findViewById(R.id.et_content)).setText("管网巡检复盘会议");
		// 重复: 按月
		create.findViewById(R.id.tinf_repeat_type).performClick();
		Intent repeat = shadowOf(create).getNextStartedActivityForResult().intent;
		ScheduleSelectRepeatTypeActivity picker = Robolectric.buildActivity(ScheduleSelectRepeatTypeActivity.class, repeat).setup().get();
		WheelSelectView type = (WheelSelectView) picker.findViewById(R.id.wsv);
		type.setCurrentItem(3);
		picker.onWheelScrollFinished(type);
		JobTestSupport.idleMain();
		picker.onBackPressed();
		// Results are handed back by hand, because Robolectric does not pass them between
		// activities built separately.
		shadowOf(create).receiveResult(repeat, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		pickMembers(controller, 10003L, 10001L);

		// 结束日期 → the date wheel: a year before the start is refused, a year after it is taken
		TextImageNormalForm endForm = (TextImageNormalForm) create.findViewById(R.id.tinf_end_of_repeat);
		// The end-of-repeat row is shown here, after a monthly repeat was chosen.
		assertTrue(endForm.isShown());
		endForm.performClick();
		Intent ends = shadowOf(create).getNextStartedActivityForResult().intent;
		DirectSingleSelectActivity end = Robolectric.buildActivity(DirectSingleSelectActivity.class, ends).setup().get();
		ListView choices = views(end.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		// The second row after the headers opens the date wheel dialog.
		choices.performItemClick(null, choices.getHeaderViewsCount() + 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WheelView year = views(dialog.getWindow().getDecorView(), WheelView.class, new ArrayList<WheelView>()).get(0);
		// The year wheel starts at the start date's year. One year earlier is refused with a toast
		// and leaves the dialog open; one year later closes it.
		int start = year.getCurrentItem();
		year.setCurrentItem(start - 1);
		dialog.findViewById(R.id.wheel_dialog_confirm).performClick();
		assertEquals(end.getString(R.string.time_of_end_of_schedule_cannot_be_ahead_of_schedule_time), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		year.setCurrentItem(start + 1);
		dialog.findViewById(R.id.wheel_dialog_confirm).performClick();
		assertFalse(dialog.isShowing());
		end.onBackPressed();
		shadowOf(create).receiveResult(ends, Activity.RESULT_OK, shadowOf(end).getResultIntent());
		// The expected value is the start time plus one year, formatted as yyyy-MM-dd. A start of
		// day D in year Y expects day D in year Y+1.
		Calendar until = DateUtils.toCalendar(create.startTime);
		until.add(Calendar.YEAR, 1);
		final String date = DateUtils.format(until.getTimeInMillis(), "yyyy-MM-dd");
		assertEquals(date, endForm.getValue());

		// Drains earlier started Intents, so a later read of the next started activity gets the
		// detail that the submit starts.
		while (shadowOf(create).getNextStartedActivity() != null) {
		}
		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(create);
		// The detail's repeat line ends with the end date formatted into this string.
		final String shown = create.getString(R.string.staff_schedule_repeat_end_time, date);
		readsTheEnd(JobTestSupport.open(create, StaffScheduleDetailsActivity.class), shown);

		// 张伟 finds it on his 日程 and reads the same end in its detail
		tabs = JobTestSupport.openTabs("zhangwei@garsadex.example", "Zw@12345");
		final StaffScheduleMainListActivity received = NotifyJobsTest.openApp(tabs, "日程", StaffScheduleMainListActivity.class).get();
		waitFor(() -> received.getItemCount() == 1);
		ListView rows = ((PullListView) received.findViewById(R.id.list_view)).getRefreshableView();
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		readsTheEnd(JobTestSupport.open(received, StaffScheduleDetailsActivity.class), shown);
	}

	/** The detail's repeat line, on screen, ends with the end of the repeat. */
	private static void readsTheEnd(StaffScheduleDetailsActivity detail, String end) throws Exception {
		TextView times = (TextView) detail.findViewById(R.id.tx_repeat_times);
		waitFor(() -> times.getText().toString().endsWith(end) && times.isShown());
	}

	@Test
	public void emptyContentIsNotSubmitted() throws Exception {
		ScheduleCreateActivity create = Robolectric.buildActivity(ScheduleCreateActivity.class).setup().get();
		create.findViewById(R.id.view_title_right).performClick();
		// Gives a submit time to reach the server before asserting that nothing was started. The
		// null list shows the server stored nothing.
		Thread.sleep(500);
		JobTestSupport.idleMain();
		assertNull(shadowOf(create).getNextStartedActivity());
		assertNull(listMine().valid_sd_infos);
	}

	private static StaffScheduleDetailsActivity openDetail(long sid) throws Exception {
		Intent intent = new Intent().putExtra("CUS_ID", sid);
		final StaffScheduleDetailsActivity detail = Robolectric.buildActivity(StaffScheduleDetailsActivity.class,
				intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// helper.schedule is set once the detail's load has answered.
				return detail.helper.schedule != null;
			}
		});
		return detail;
	}

	/** Confirms the dialog on screen and waits for the detail to close with a "delete" result. */
	private static void confirmAndWaitForClose(final StaffScheduleDetailsActivity detail) throws Exception {
		// Confirms the dialog. The detail must then finish with RESULT_OK and an
		// extra_operation_type of "delete", for both deleting and quitting.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals("delete", shadowOf(detail).getResultIntent().getStringExtra("extra_operation_type"));
	}

	@Test
	public void creatorDeletesFromTheDetail() throws Exception {
		long begin = System.currentTimeMillis() + 3600000L;
		long sid = createOnServer(begin, 10002L);
		long other = createOnServer(begin + 60000L, 10002L);
		StaffScheduleDetailsActivity detail = openDetail(sid);
		// The exit row is hidden for the creator and visible for a member.
		assertEquals(View.GONE, detail.findViewById(R.id.exit_view).getVisibility());
		detail.helper.showDeleteDialog();
		confirmAndWaitForClose(detail);
		PB_SdGetListRsp rsp = listMine();
		assertEquals(1, rsp.valid_sd_infos.size());
		// Only the schedule that was not deleted is left.
		assertEquals(Long.valueOf(other), rsp.valid_sd_infos.get(0).sid);
	}

	@Test
	public void memberQuitsFromTheDetail() throws Exception {
		long begin = System.currentTimeMillis() + 3600000L;
		long sid = createOnServer(begin, 10002L, 10003L);
		// Signs in as contact 10002, a member of the schedule.
		JobTestSupport.openAddressBook("lina@garsadex.example", "Lina@2024");
		assertEquals(1, listMine().valid_sd_infos.size());

		StaffScheduleDetailsActivity detail = openDetail(sid);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.exit_view).getVisibility());
		detail.findViewById(R.id.ifb_exit).performClick();
		confirmAndWaitForClose(detail);
		// After quitting, the member's list is empty, which is null here.
		assertNull(listMine().valid_sd_infos);
	}

	@Test
	public void createFromChatReturnsTheNewSid() throws Exception {
		// A one-to-one chat with contact 10002 and no group (gid 0) prefills that contact as the
		// only member.
		Intent intent = new Intent().putExtra("extra_pid", 10002L).putExtra("extra_gid", 0L);
		final ScheduleCreateForImActivity create = Robolectric.buildActivity(ScheduleCreateForImActivity.class, intent)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return create.allMemberIds.size() == 1;
			}
		});
		assertEquals(Long.valueOf(10002L), create.allMemberIds.get(0));
		((EditText) create.findViewById(R.id.et_content)).setText("客户拜访");
		create.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing();
			}
		});
		// The new sid goes back to the caller in extra_schedule_sid.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		PB_SdGetListRsp rsp = listMine();
		assertEquals(rsp.valid_sd_infos.get(0).sid,
				Long.valueOf(shadowOf(create).getResultIntent().getLongExtra("extra_schedule_sid", 0)));
		assertEquals(Arrays.asList(10002L), rsp.valid_sd_infos.get(0).awoke_pids);
	}

	@Test
	public void createFromChatWithoutIdsCloses() {
		ScheduleCreateForImActivity create = Robolectric.buildActivity(ScheduleCreateForImActivity.class, new Intent())
				.setup().get();
		// Without the pid and gid extras, the screen finishes during setup.
		assertTrue(create.isFinishing());
	}

	/** The rows of the first list on the screen, without headers and footers. */
	private static int rows(View v) {
		if (v instanceof ListView) {
			// Header and footer rows are excluded by unwrapping HeaderViewListAdapter.
			ListAdapter a = ((ListView) v).getAdapter();
			if (a instanceof HeaderViewListAdapter) {
				a = ((HeaderViewListAdapter) a).getWrappedAdapter();
			}
			// A list without an adapter answers -1, so the search moves on to later siblings.
			return a == null ? -1 : a.getCount();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				int n = rows(((ViewGroup) v).getChildAt(i));
				if (n >= 0) {
					return n;
				}
			}
		}
		return -1;
	}

	private static void createForCustomer(long customerId, String text) throws Exception {
		Intent intent = new Intent().putExtra("extra_custm_sid", customerId);
		final CustmScheduleNewActivity create = Robolectric.buildActivity(CustmScheduleNewActivity.class, intent)
				.setup().get();
		((EditText) create.findViewById(R.id.et_schedule_reason)).setText(text);
		create.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing();
			}
		});
	}

	@Test
	public void customerSchedulesAreCreatedListedAndCounted() throws Exception {
		CustmScheduleNewActivity empty = Robolectric.buildActivity(CustmScheduleNewActivity.class,
				new Intent().putExtra("extra_custm_sid", 501L)).setup().get();
		empty.findViewById(R.id.view_title_right).performClick();
		// An empty reason keeps the screen open and submits nothing.
		assertFalse(empty.isFinishing());

		createForCustomer(501L, "回访");
		createForCustomer(501L, "签合同");
		// The schedule for customer 502 must not appear in the list for 501, which has 2 rows.
		createForCustomer(502L, "报价");

		final CustmScheduleMainListActivity list = Robolectric.buildActivity(CustmScheduleMainListActivity.class,
				new Intent().putExtra("key_cus_id", 501L)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list.getWindow().getDecorView()) == 2;
			}
		});

		Capture count = new Capture();
		// 4 is the relate module used for customer schedules here, as relate_module(4) below
		// shows. The count list for customer 501 is [2].
		new ScheduleService().getRelateCount(4, 501L, count, false);
		assertEquals(Arrays.asList(2), ((PB_SdRelateCntRsp) call(count)).cnts);
	}

	@Test
	public void customerScheduleEditScreenShowsAndKeepsItsMembers() throws Exception {
		// one for customer 501 with 李娜 as member, made on another phone; its list brings it here
		long begin = System.currentTimeMillis() + 3600000L;
		PB_SdInfo info = new PB_SdInfo.Builder().awoke_pids(Arrays.asList(10002L)).begin_time(begin).end_time(begin + 3600000L)
				.awoke_time(begin - 900000L).repeat_type(1).relate_module(4).relate_id(501L).build();
		Capture created = new Capture();
		new ScheduleProtoClient().create(new PB_SdCreateReq.Builder().sd_info(info).build(), created);
		long sid = ((PB_SdCreateRsp) call(created)).id;
		final CustmScheduleMainListActivity list = Robolectric.buildActivity(CustmScheduleMainListActivity.class,
				new Intent().putExtra("key_cus_id", 501L)).setup().get();
		waitFor(() -> rows(list.getWindow().getDecorView()) == 1);

		final CustmScheduleEditActivity edit = Robolectric.buildActivity(CustmScheduleEditActivity.class,
				new Intent().putExtra("extra_schedule_sid", sid)).setup().get();
		// The member's id is resolved to a name on screen before editing.
		waitFor(() -> JobTestSupport.visibleTexts(edit.getWindow().getDecorView()).contains("李娜"));
		((EditText) edit.findViewById(R.id.et_schedule_reason)).setText("回访");
		edit.findViewById(R.id.view_title_right).performClick();
		waitFor(edit::isFinishing);
		// Saving the edit keeps the member list as it was.
		assertEquals(Arrays.asList(10002L), listMine().valid_sd_infos.get(0).awoke_pids);
	}

	@Test
	public void editScreenSavesTheChange() throws Exception {
		ActivityController<ScheduleCreateActivity> controller = Robolectric.buildActivity(ScheduleCreateActivity.class)
				.setup();
		final ScheduleCreateActivity create = controller.get();
		((EditText) create.findViewById(R.id.et_content)).setText("周会");
		pickMembers(controller, 10002L);
		create.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing();
			}
		});
		long sid = listMine().valid_sd_infos.get(0).sid;

		final ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class,
				new Intent().putExtra("extra_schedule_sid", sid)).setup().get();
		final EditText content = (EditText) edit.findViewById(R.id.et_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "周会".equals(content.getText().toString()) && edit.allMemberIds.size() == 1;
			}
		});
		content.setText("周例会");
		edit.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		PB_SdInfo saved = listMine().valid_sd_infos.get(0);
		// One edit raises the version to 2. The first content entry is UTF-8 text holding the new
		// wording.
		assertEquals(Integer.valueOf(2), saved.version);
		assertTrue(new String(saved.contents.get(0).value.toByteArray(), "UTF-8").contains("周例会"));
	}

	@Test
	public void aScheduleDeletedMeanwhileIsNotSavedAndItsEditScreenCloses() throws Exception {
		final long sid = createOnServer(System.currentTimeMillis() + 3600000L, 10002L);
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		final StaffScheduleMainListActivity list = NotifyJobsTest.openApp(tabs, "日程", StaffScheduleMainListActivity.class).get();
		waitFor(() -> list.getItemCount() == 1);
		ListView rows = ((PullListView) list.findViewById(R.id.list_view)).getRefreshableView();
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		final StaffScheduleDetailsActivity detail = JobTestSupport.open(list, StaffScheduleDetailsActivity.class);
		// 编辑, once the server's copy gave the full menu
		final ViewGroup[] menu = new ViewGroup[1];
		// Each poll reopens the title menu. The test goes on once the popup has two items, which
		// it gets after the server's copy has loaded.
		waitFor(() -> {
			detail.findViewById(R.id.view_title_right).performClick();
			menu[0] = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			return menu[0].getChildCount() == 2;
		});
		menu[0].getChildAt(0).performClick();
		final ScheduleEditActivity edit = JobTestSupport.open(detail, ScheduleEditActivity.class);
		waitFor(() -> edit.allMemberIds.size() == 1);
		// meanwhile its creator deletes it on his other phone
		PeerClient other = new PeerClient(server.get(), 10001L);
		// A second client signed in as the creator deletes the schedule through the server while
		// the edit screen is open.
		other.request((short) 67, ActionCodes.SD_DELETE, new PB_SdDeleteReq.Builder().sids(Arrays.asList(sid)).build().toByteArray());
		other.close();
		((EditText) edit.findViewById(R.id.et_content)).setText("周例会");
		edit.findViewById(R.id.view_title_right).performClick();
		// Saving a schedule deleted meanwhile shows the invalid-schedule dialog, and confirming it
		// closes the edit screen.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && JobTestSupport.visibleTexts(
				ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(edit.getString(R.string.schedule_is_invalid_so_fail_to_save)));
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		assertTrue(edit.isFinishing());
	}
}
