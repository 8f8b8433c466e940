package com.garsadex.pocket.legwork.activity;

import static com.garsadex.pocket.JobTestSupport.awaitFinished;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.settle;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The legwork (field visit) screens as a logged-in user reaches them: the main list, the visit
 * statistics with one person's visits, a visit's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class LegworkJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();
	private MoaFragmentTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		DaoProvider.getDao(LegWork.class).deleteBuilder().delete();
		tabs = openTabs("admin@garsadex.example", "Admin@123");
	}

	public static long visit(String content) throws Exception {
		LegWork lw = new LegWork();
		lw.createdBy = String.valueOf(com.garsadex.pocket.MoaApplication.getInstance().getCurrentUserId());
		lw.lwtime = System.currentTimeMillis();
		lw.content = content;
		Await await = new Await();
		LegWorkService.create(lw, await);
		return (Long) await.await().data;
	}

	@Test
	public void mainListStatisticsPersonalAndDetail() throws Exception {
		visit("拜访星河贸易");
		long sid = visit("拜访明远科技");
		IntentLauncher.LegworkNavigator.openLegworkMainList(tabs);
		LegWrkMainListActivity list = open(tabs, LegWrkMainListActivity.class);
		settle();

		IntentLauncher.LegworkNavigator.openLegworkStatistics(list, System.currentTimeMillis(), true);
		LegwrkStatisticsActivity stat = open(list, LegwrkStatisticsActivity.class);
		settle();
		stat.openMap();
		open(stat, LegwrkMapModelActivity.class);
		settle();

		IntentLauncher.LegworkNavigator.openLegworkPersonal(stat, System.currentTimeMillis(), "王建国", 10001L, true);
		LegwrkPersonalActivity personal = open(stat, LegwrkPersonalActivity.class);
		settle();

		IntentLauncher.LegworkNavigator.openLegworkDetail(personal, sid, 10001L);
		LegWrkDetailActivity detail = open(personal, LegWrkDetailActivity.class);
		settle();
		assertFalse(detail.isFinishing());
	}

	@Test
	public void colleaguesVisitIsCountedByDepartmentOpenedAndCommentedOn() throws Exception {
		// 李娜: 外勤 → 签到; a visit without content is refused, hers is submitted
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		LegWrkMainListActivity list = mainList();
		button(list, 0).performClick();
		final NewLegworkActivity form = Robolectric.buildActivity(NewLegworkActivity.class, awaitStarted(list)).setup().get();
		final android.widget.EditText content = first(form.getWindow().getDecorView(), android.widget.EditText.class);
		final android.widget.TextView located = (android.widget.TextView) ((android.view.ViewGroup) content.getParent()).getChildAt(2);
		waitLocated(new Callable<Boolean>() {
			public Boolean call() {
				return located.getText().length() > 0 && !located.getText().toString().equals(form.getString(R.string.new_legwork_locating));
			}
		});
		first(form.getWindow().getDecorView(), android.widget.Button.class).performClick();
		assertEquals("请填写拜访内容", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		content.setText("到钱塘江阀门签到，查看二号车间漏点");
		first(form.getWindow().getDecorView(), android.widget.Button.class).performClick();
		awaitFinished(form);

		// 王建国: 拜访统计 counts her visit, also under 销售部 picked from the company's departments
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		list = mainList();
		button(list, 1).performClick();
		LegwrkStatisticsActivity stat = open(list, LegwrkStatisticsActivity.class);
		awaitShown(stat, "1 / 1");
		final android.view.View departments = stat.findViewById(R.id.view_title_right);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return departments.isShown(); // once the departments have loaded
			}
		});
		departments.performClick();
		Intent choose = nextStarted(stat);
		Activity chooser = Robolectric.buildActivity(com.garsadex.pocket.uin.common.CommonDepartChooseActivity.class, choose).setup().get();
		tapRow(chooser, "销售部  1");
		shadowOf(stat).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		awaitShown(stat, "外勤人员(销售部)");
		awaitShown(stat, "1 / 1");
		// her bar → her visits → the visit, where he comments
		tapRow(stat, "李娜");
		Activity personal = open(stat, LegwrkPersonalActivity.class);
		tapRow(personal, "到钱塘江阀门签到");
		comment(open(personal, LegWrkDetailActivity.class), "到钱塘江阀门签到", "请补充漏点照片");

		// 张伟, who may not view her visits, counts none
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		list = mainList();
		button(list, 1).performClick();
		stat = open(list, LegwrkStatisticsActivity.class);
		awaitShown(stat, "0 / 0");

		// 李娜 reads the comment under her visit, with its writer's name
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		list = mainList();
		tapRow(list, "到钱塘江阀门签到");
		awaitShown(open(list, LegWrkDetailActivity.class), "王建国: 请补充漏点照片");
	}

	@Test
	public void locationModeAndRevisitReminderTheAdminSetsRuleEveryPhoneAndHeSwitchesItOff() throws Exception {
		// 王建国: 外勤 → 管理: 客户回访提醒 applied for (on), 定位设置 两次定位
		LegWrkMainListActivity list = mainList();
		button(list, 2).performClick();
		com.garsadex.pocket.acl.activity.LegWrkPermissionActivity admin = open(list, com.garsadex.pocket.acl.activity.LegWrkPermissionActivity.class);
		awaitShown(admin, admin.getString(R.string.apply_for_using));
		com.garsadex.pocket.workflow.activity.WorkflowHomeTest.withText(admin.getWindow().getDecorView(),
				admin.getString(R.string.apply_for_using)).performClick();
		awaitSwitched(admin, true);
		twoSteps(admin);

		// 李娜 on her own phone, which never held his choices (the first commit kept them in this file): 签到 signs in first
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("legwork_settings", 0).edit().clear().commit();
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		list = mainList();
		button(list, 0).performClick();
		assertEquals(LegwrkLocationActivity.class.getName(), awaitStarted(list).getComponent().getClassName());
		// and the admin's 管理 on another phone shows the reminder on; he taps it off
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("legwork_settings", 0).edit().clear().commit();
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		admin = revisitSetting(true);
		admin.findViewById(R.id.tcnf_msg_of_revisit).findViewById(R.id.form_extra_icon).performClick();
		assertFalse(((com.garsadex.pocket.uin.widget.TextCheckNormalForm) admin.findViewById(R.id.tcnf_msg_of_revisit)).isChecked());
		awaitLoaded(admin);
		// which a new login reads off
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		admin = revisitSetting(false);
		// when the server refuses (his admin right was taken meanwhile), the switch he tapped on goes back off
		server.get().getState().user(10001L).admin = false;
		com.garsadex.pocket.uin.widget.TextCheckNormalForm revisit = (com.garsadex.pocket.uin.widget.TextCheckNormalForm) admin.findViewById(R.id.tcnf_msg_of_revisit);
		revisit.findViewById(R.id.form_extra_icon).performClick();
		assertTrue(revisit.isChecked());
		awaitLoaded(admin);
		assertFalse(revisit.isChecked());
	}

	@Test
	public void aFingerOnApplyForUsingTurnsTheRevisitReminderOn() throws Exception {
		// 王建国: 外勤 → 管理: 客户回访提醒 not applied for; his finger on 申请使用 applies for it
		LegWrkMainListActivity list = mainList();
		button(list, 2).performClick();
		com.garsadex.pocket.acl.activity.LegWrkPermissionActivity admin = open(list, com.garsadex.pocket.acl.activity.LegWrkPermissionActivity.class);
		awaitShown(admin, admin.getString(R.string.apply_for_using));
		JobTestSupport.tapOn(admin.findViewById(R.id.tcnf_msg_of_revisit).findViewById(R.id.form_value));
		awaitSwitched(admin, true);
	}

	/** 外勤 → 管理, once it shows the 客户回访提醒 switch on or off. */
	private com.garsadex.pocket.acl.activity.LegWrkPermissionActivity revisitSetting(boolean on) throws Exception {
		LegWrkMainListActivity list = mainList();
		button(list, 2).performClick();
		com.garsadex.pocket.acl.activity.LegWrkPermissionActivity admin = open(list, com.garsadex.pocket.acl.activity.LegWrkPermissionActivity.class);
		awaitSwitched(admin, on);
		return admin;
	}

	/** Waits until the screen's loading dialog is gone. */
	private static void awaitLoaded(final com.garsadex.pocket.base.BaseLaunchActivity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !screen.isProgressShowing();
			}
		});
	}

	@Test
	public void addedColleagueSeesAVisitWithItsEditThenItsDeletion() throws Exception {
		// 李娜 submits a visit, adds 张伟 to it (as the member chooser's 添加外勤签到人员 does) and edits it from 外勤
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		long sid = visit("拜访钱塘江阀门采购部");
		Await added = new Await();
		LegWorkService.addMembers(sid, java.util.Arrays.asList(10003L), added);
		assertEquals(1, added.await().data);
		LegWrkMainListActivity list = mainList();
		tapRow(list, "拜访钱塘江阀门采购部");
		LegWrkDetailActivity detail = open(list, LegWrkDetailActivity.class);
		awaitShown(detail, "拜访钱塘江阀门采购部");
		detail.findViewById(R.id.view_title_right).performClick();
		latestMenu().getChildAt(1).performClick();
		final NewLegworkActivity form = Robolectric.buildActivity(NewLegworkActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		awaitShown(form, "拜访钱塘江阀门采购部");
		first(form.getWindow().getDecorView(), android.widget.EditText.class).setText("拜访钱塘江阀门采购部，商谈年度备件合同");
		first(form.getWindow().getDecorView(), android.widget.Button.class).performClick();
		awaitFinished(form);

		// 张伟, on the visit though he may not view her visits, opens it edited
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		IntentLauncher.LegworkNavigator.openLegworkDetail(tabs, sid, 10002L);
		awaitShown(open(tabs, LegWrkDetailActivity.class), "商谈年度备件合同");

		// 李娜 deletes it; on 张伟's phone, which had kept it, it reads deleted
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		list = mainList();
		tapRow(list, "商谈年度备件合同");
		detail = open(list, LegWrkDetailActivity.class);
		awaitShown(detail, "商谈年度备件合同");
		detail.findViewById(R.id.view_title_right).performClick();
		latestMenu().getChildAt(2).performClick();
		JobTestSupport.idleMain();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		awaitFinished(detail);
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		IntentLauncher.LegworkNavigator.openLegworkDetail(tabs, sid, 10002L);
		detail = open(tabs, LegWrkDetailActivity.class);
		awaitShown(detail, detail.getString(R.string.error_legwork_recode_not_del));
	}

	/** On 外勤权限管理: 定位设置 → 两次定位, saved. */
	private static void twoSteps(Activity admin) throws Exception {
		admin.findViewById(R.id.location_setting).performClick();
		com.garsadex.pocket.acl.activity.SetLocationActivity mode = Robolectric.buildActivity(
				com.garsadex.pocket.acl.activity.SetLocationActivity.class, awaitStarted(admin)).setup().get();
		settle();
		mode.findViewById(R.id.two_location).performClick();
		mode.findViewById(R.id.view_title_right).performClick();
		awaitFinished(mode);
	}

	/** Waits until 外勤权限管理 shows the 客户回访提醒 switch on (or off). */
	private static void awaitSwitched(Activity admin, final boolean on) throws Exception {
		final com.garsadex.pocket.uin.widget.TextCheckNormalForm revisit =
				(com.garsadex.pocket.uin.widget.TextCheckNormalForm) admin.findViewById(R.id.tcnf_msg_of_revisit);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return revisit.isChecked() == on && revisit.findViewById(R.id.form_extra_icon).isShown();
			}
		});
	}

	/** The button of 外勤 (签到, 拜访统计, 管理). */
	private static android.view.View button(LegWrkMainListActivity list, int index) {
		return ((android.view.ViewGroup) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	/** APP → 外勤 on the phone of whoever is logged in. */
	private LegWrkMainListActivity mainList() {
		IntentLauncher.LegworkNavigator.openLegworkMainList(tabs);
		return open(tabs, LegWrkMainListActivity.class);
	}

	/** On a record's detail, once it shows the record's text, types the comment and sends it; waits until it is listed. */
	public static void comment(Activity detail, String record, String text) throws Exception {
		awaitShown(detail, record);
		((android.widget.EditText) detail.findViewById(R.id.et_comment_input)).setText(text);
		detail.findViewById(R.id.btn_comment_send).performClick();
		awaitShown(detail, ": " + text);
	}

	/** Waits until the laid-out screen shows the text. */
	public static void awaitShown(final Activity screen, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(screen.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** Taps the row of a list on the laid-out screen that shows a text containing this one. */
	public static void tapRow(final Activity screen, final String text) throws Exception {
		final android.view.View[] found = new android.view.View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.visibleTexts(screen.getWindow().getDecorView());
				found[0] = containing(screen.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		android.view.View row = found[0];
		while (!(row.getParent() instanceof android.widget.ListView)) {
			row = (android.view.View) row.getParent();
		}
		android.widget.ListView rows = (android.widget.ListView) row.getParent();
		rows.performItemClick(row, rows.getPositionForView(row), 0);
	}

	private static android.view.View containing(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().toString().contains(text)
				&& v.getParent() != null) {
			return v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.view.View found = containing(((android.view.ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static android.view.ViewGroup latestMenu() {
		return (android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The first view of the type under root, depth first. */
	public static <V extends android.view.View> V first(android.view.View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				V found = first(((android.view.ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The comments listed under the visit, if it lists any. */
	private static android.widget.ListAdapter comments(android.view.View root) {
		if (root instanceof android.widget.ListView) {
			android.widget.ListAdapter a = ((android.widget.ListView) root).getAdapter();
			if (a instanceof android.widget.HeaderViewListAdapter) {
				a = ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
			}
			return a != null && a.getCount() > 0 && a.getItem(0) instanceof com.garsadex.pocket.reply.vo.ReplyLineVo ? a : null;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.widget.ListAdapter found = comments(((android.view.ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void ownVisitShowsCommentsIsForwardedEditedThenDeleted() throws Exception {
		visit("拜访星河贸易");
		final long sid = visit("拜访明远科技");
		for (String text : new String[] {"辛苦了", "客户反馈很好"}) {
			com.garsadex.pocket.reply.pojo.Reply reply = new com.garsadex.pocket.reply.pojo.Reply();
			reply.replyType = com.garsadex.pocket.reply.pojo.Reply.ReplyType.LEGWORK;
			reply.subSid = sid;
			reply.content = new com.garsadex.pocket.reply.pojo.Reply.ContentJsonData();
			reply.content.text = text;
			Await sent = new Await();
			com.garsadex.pocket.reply.service.ReplyService.createReply(reply, sent);
			assertFalse(sent.await().isError);
		}
		IntentLauncher.LegworkNavigator.openLegworkDetail(tabs, sid, 10001L);
		final LegWrkDetailActivity detail = open(tabs, LegWrkDetailActivity.class);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				android.widget.ListAdapter list = comments(detail.getWindow().getDecorView());
				return list != null && list.getCount() == 2;
			}
		});

		// The owner's menu: forward opens the share screen with the visit as a chat card.
		detail.findViewById(com.garsadex.natgas.R.id.view_title_right).performClick();
		latestMenu().getChildAt(0).performClick();
		Intent share = awaitStarted(detail);
		java.util.ArrayList<com.garsadex.pocket.IM.pojo.IMBaseChatMessage> card = share.getParcelableArrayListExtra("message");
		assertEquals(1, card.size());
		assertEquals(com.garsadex.pocket.IM.pojo.IMContentType.LEGWRK, card.get(0).contents.get(0).contentType);

		// Edit opens the visit's form with its text, which saves the changed text.
		detail.findViewById(com.garsadex.natgas.R.id.view_title_right).performClick();
		latestMenu().getChildAt(1).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		final NewLegworkActivity form = Robolectric.buildActivity(NewLegworkActivity.class, edit).setup().get();
		final android.widget.EditText text = first(form.getWindow().getDecorView(), android.widget.EditText.class);
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return "拜访明远科技".equals(text.getText().toString());
			}
		});
		text.setText("拜访明远科技, 签了合同");
		first(form.getWindow().getDecorView(), android.widget.Button.class).performClick();
		awaitFinished(form);
		assertEquals("拜访明远科技, 签了合同", LegWorkService.getLegWorkBySid(sid).content);

		// Delete asks first; yes removes the visit and closes the page.
		detail.findViewById(com.garsadex.natgas.R.id.view_title_right).performClick();
		latestMenu().getChildAt(2).performClick();
		JobTestSupport.idleMain();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.garsadex.natgas.R.id.moa_alert_positive).performClick();
		awaitFinished(detail);
		assertEquals(1, DaoProvider.getDao(LegWork.class).queryForAll().size());
	}

	@Test
	public void dayAndMonthStatisticsOfADepartmentAreForwardedAsChatCards() throws Exception {
		visit("拜访星河贸易");
		visit("拜访明远科技");
		String[] types = {"customervisitsDayStatistics", "customervisitsMonthStatistics"};
		for (int i = 0; i < 2; i++) {
			IntentLauncher.LegworkNavigator.openLegworkStatistics(tabs, System.currentTimeMillis(), i == 0);
			LegwrkStatisticsActivity stat = open(tabs, LegwrkStatisticsActivity.class);
			settle();
			// The department chooser gets the company's departments; the sales department comes back.
			stat.findViewById(com.garsadex.natgas.R.id.view_title_right).performClick();
			Intent chooser = nextStarted(stat);
			assertTrue(chooser.getParcelableArrayListExtra("departs").size() > 1);
			com.garsadex.pocket.roster.vo.DepartChooseGroup sales = new com.garsadex.pocket.roster.vo.DepartChooseGroup();
			sales.groupId = 2;
			sales.name = "销售部";
			stat.onActivityResult(72, Activity.RESULT_OK, new Intent().putExtra("choose_depart", sales));
			settle();
			stat.findViewById(com.garsadex.natgas.R.id.img_forward).performClick();
			java.util.ArrayList<com.garsadex.pocket.IM.pojo.IMBaseChatMessage> card = awaitStarted(stat).getParcelableArrayListExtra("message");
			org.json.JSONObject json = new org.json.JSONObject(card.get(0).contents.get(0).text);
			assertEquals(types[i], json.getString("type"));
			assertEquals(10001L, json.getLong("personSid"));
			assertEquals(2L, json.getLong("departmentSid"));
		}
	}

	@Test
	public void legworkMapMarksAColleaguesVisitsAndTheirPopupsNameHerAndTheirCustomers() throws Exception {
		// 李娜 in 科技园: a sign-in with no customer, a visit to her 杭州云帆科技有限公司 (never seen on his phone), one to a deleted customer
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		long[] customers = {0L, 501L, 504L};
		for (int i = 0; i < customers.length; i++) {
			LegWork lw = new LegWork();
			lw.createdBy = "10002";
			lw.customerId = customers[i];
			lw.lwtime = System.currentTimeMillis();
			lw.content = "拜访星河贸易";
			lw.mapPosition = new com.garsadex.pocket.common.pojo.MapPosition(22.5431 + i * 0.001, 113.9465, "深圳市南山区科技园");
			Await created = new Await();
			LegWorkService.create(lw, created);
			created.await();
		}
		// 王建国, whose company bought 外勤地图, on his phone: 外勤 → 拜访统计 → 地图
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		JobTestSupport.buyInStore(server.get(), "25", 1);
		LegWrkMainListActivity list = mainList();
		button(list, 1).performClick();
		final LegwrkStatisticsActivity stat = open(list, LegwrkStatisticsActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stat.findViewById(R.id.map_icon).isShown();
			}
		});
		stat.findViewById(R.id.map_icon).performClick();
		final LegwrkMapModelActivity map = open(stat, LegwrkMapModelActivity.class);
		final com.amap.api.maps.AMap shown = ((com.amap.api.maps.MapView) map.findViewById(R.id.bmapsView)).getMap();
		waitLocated(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getMapScreenMarkers().size() == 3;
			}
		});
		// each marker's popup, south to north: no customer (a blank line, as the first commit shows it), the name, 该客户已被删除
		String[] popups = new String[3];
		for (com.amap.api.maps.model.Marker visit : shown.getMapScreenMarkers()) {
			map.onMarkerClick(visit);
			popups[(int) Math.round((visit.getPosition().latitude - 22.5431) * 1000)] = JobTestSupport.visibleTexts(map.getInfoWindow(visit));
		}
		assertTrue(popups[0], popups[0].startsWith("[, 李娜, "));
		assertTrue(popups[1], popups[1].startsWith("[杭州云帆科技有限公司, 李娜, "));
		assertTrue(popups[2], popups[2].startsWith("[该客户已被删除, "));
	}

	/** Runs the main looper through the location stand-in's interval until the condition holds. */
	private static void waitLocated(final Callable<Boolean> condition) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JobTestSupport.idleMainFor(2000);
				return condition.call();
			}
		});
	}

	@Test
	public void twoStepVisitIsSignedInThenSignedOutFromTheCustomersTimeline() throws Exception {
		DaoProvider.getDao(com.garsadex.pocket.customer.pojo.Customer.class).deleteBuilder().delete();
		com.garsadex.pocket.customer.pojo.Customer c = new com.garsadex.pocket.customer.pojo.Customer();
		c.name = "星河贸易";
		c.contacts = new java.util.ArrayList<com.garsadex.pocket.customer.pojo.Customer.CusContact>();
		Await created = new Await();
		com.garsadex.pocket.customer.service.CustomerService.createCustomer(c, false, created);
		long sid = ((com.garsadex.pocket.customer.vo.CustomerSaveResult) created.await().data).sid;
		// The admin turns on two-step location from the legwork list's 管理.
		IntentLauncher.LegworkNavigator.openLegworkMainList(tabs);
		LegWrkMainListActivity list = open(tabs, LegWrkMainListActivity.class);
		android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(2).performClick();
		com.garsadex.pocket.acl.activity.LegWrkPermissionActivity admin = open(list, com.garsadex.pocket.acl.activity.LegWrkPermissionActivity.class);
		twoSteps(admin);

		// Sign in: once located, the customer is picked and the visit kept as a draft.
		buttons.getChildAt(0).performClick();
		org.robolectric.android.controller.ActivityController<LegwrkLocationActivity> signIn =
				Robolectric.buildActivity(LegwrkLocationActivity.class, awaitStarted(list)).setup();
		final android.widget.TextView place = (android.widget.TextView) signIn.get().findViewById(R.id.sign_address_content);
		waitLocated(new Callable<Boolean>() {
			public Boolean call() {
				return !place.getText().toString().equals(place.getContext().getString(R.string.please_wait_while_locating));
			}
		});
		signIn.get().findViewById(R.id.sign_customer).performClick();
		android.app.Activity picker = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerListWithNearbyActivity.class,
				nextStarted(signIn.get())).setup().get();
		settle();
		android.widget.ListView customers = first(picker.getWindow().getDecorView(), android.widget.ListView.class);
		customers.performItemClick(null, customers.getHeaderViewsCount(), 0);
		signIn.newIntent(nextStarted(picker));
		settle();
		signIn.get().findViewById(R.id.button_confirm).performClick();
		awaitFinished(signIn.get());

		// The customer's timeline shows the draft; its 签退 locates again and submits the visit.
		IntentLauncher.CustomerNavigator.openCustomerInfo(list, sid, false);
		com.garsadex.pocket.customer.activity.CustomerInfoActivity info = open(list, com.garsadex.pocket.customer.activity.CustomerInfoActivity.class);
		final android.widget.ListView timeline = first(info.getWindow().getDecorView(), android.widget.ListView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				timeline.measure(0, 0);
				timeline.layout(0, 0, 480, 800);
				return timeline.getChildCount() == 1 && timeline.getChildAt(0).findViewById(R.id.btn_sign_out) != null;
			}
		});
		timeline.getChildAt(0).findViewById(R.id.btn_sign_out).performClick();
		final NewLegworkActivity signOut = Robolectric.buildActivity(NewLegworkActivity.class,
				shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
		final android.widget.EditText content = first(signOut.getWindow().getDecorView(), android.widget.EditText.class);
		final android.widget.TextView located = (android.widget.TextView) ((android.view.ViewGroup) content.getParent()).getChildAt(2);
		waitLocated(new Callable<Boolean>() {
			public Boolean call() {
				return located.getText().length() > 0 && !located.getText().toString().equals(signOut.getString(R.string.new_legwork_locating));
			}
		});
		content.setText("看了样品");
		first(signOut.getWindow().getDecorView(), android.widget.Button.class).performClick();
		awaitFinished(signOut);
		LegWork visit = DaoProvider.getDao(LegWork.class).queryForAll().get(0);
		assertEquals(LegWork.DataType.NORMAL, visit.dataType);
		assertTrue(visit.signOutTime >= visit.lwtime);
	}

	@Test
	public void twoStepSignInAtAPlaceSearchedAndPickedOnTheMapSignsThere() throws Exception {
		// 王建国 sets 两次定位; 李娜, at 科技园 (the location stand-in's point), has a customer
		twoStepsThenLina();
		com.garsadex.pocket.customer.pojo.Customer c = new com.garsadex.pocket.customer.pojo.Customer();
		c.name = "深蓝科技";
		c.contacts = new java.util.ArrayList<com.garsadex.pocket.customer.pojo.Customer.CusContact>();
		Await created = new Await();
		com.garsadex.pocket.customer.service.CustomerService.createCustomer(c, false, created);
		assertFalse(created.await().isError);
		// 外勤 → 签到; once located, 拜访地点 opens the map there
		org.robolectric.android.controller.ActivityController<LegwrkLocationActivity> signIn = signInLocated();
		signIn.get().findViewById(R.id.sign_address_content).performClick();
		Intent opened = shadowOf(signIn.get()).getNextStartedActivityForResult().intent;
		signIn.pause();
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.map.MapActivity> shown =
				Robolectric.buildActivity(com.garsadex.pocket.map.MapActivity.class, new Intent(opened));
		shadowOf(shown.get()).setCallingActivity(signIn.get().getComponentName());
		com.garsadex.pocket.map.MapActivity map = shown.setup().get();
		awaitShown(map, "科技园");
		// 搜索 深圳湾 lists places of her city; she picks 深圳湾公园 and confirms
		map.findViewById(R.id.map_search).performClick();
		Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
		Activity searching = Robolectric.buildActivity(com.garsadex.pocket.map.MapSearchActivity.class, search).setup().get();
		((android.widget.EditText) searching.findViewById(R.id.edit_search_input)).setText("深圳湾");
		tapRow(searching, "深圳湾公园");
		shadowOf(map).receiveResult(search, Activity.RESULT_OK, shadowOf(searching).getResultIntent());
		awaitShown(map, "深圳湾公园");
		map.findViewById(R.id.map_confirm).performClick();
		shadowOf(signIn.get()).receiveResult(opened, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		signIn.resume();
		awaitShown(signIn.get(), "深圳湾公园");
		// with her customer picked, 确定 keeps the visit signed in at 深圳湾公园
		signIn.get().findViewById(R.id.sign_customer).performClick();
		Activity picker = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerListWithNearbyActivity.class,
				nextStarted(signIn.get())).setup().get();
		tapRow(picker, "深蓝科技");
		signIn.newIntent(nextStarted(picker));
		awaitShown(signIn.get(), "深蓝科技");
		signIn.get().findViewById(R.id.button_confirm).performClick();
		awaitFinished(signIn.get());
		LegWork draft = DaoProvider.getDao(LegWork.class).queryForAll().get(0);
		draft.unpack();
		assertEquals("深圳湾公园", draft.mapPosition.mapaddr);
		assertEquals(22.517525, draft.mapPosition.lat, 1e-6);
	}

	/** 王建国 sets 两次定位 under 外勤 → 管理; then 李娜 logs in */
	private void twoStepsThenLina() throws Exception {
		LegWrkMainListActivity list = mainList();
		button(list, 2).performClick();
		twoSteps(open(list, com.garsadex.pocket.acl.activity.LegWrkPermissionActivity.class));
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
	}

	/** 外勤 → 签到, once located at 科技园 (the location stand-in's point) */
	private org.robolectric.android.controller.ActivityController<LegwrkLocationActivity> signInLocated() throws Exception {
		LegWrkMainListActivity list = mainList();
		button(list, 0).performClick();
		org.robolectric.android.controller.ActivityController<LegwrkLocationActivity> signIn =
				Robolectric.buildActivity(LegwrkLocationActivity.class, awaitStarted(list)).setup();
		final android.widget.TextView place = (android.widget.TextView) signIn.get().findViewById(R.id.sign_address_content);
		waitLocated(new Callable<Boolean>() {
			public Boolean call() {
				return place.getText().toString().contains("科技园");
			}
		});
		return signIn;
	}

	@Test
	public void visitSignedFarFromItsCustomersPlaceShowsItsDistanceInRedOnTheCustomersPage() throws Exception {
		// 李娜, at 科技园 (the location stand-in's point), places 前海冷链配送中心 2.4 km east of it; 上海青禾餐饮管理有限公司 has no place
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		com.garsadex.pocket.customer.activity.CustomerJobsTest.create("前海冷链配送中心",
				new com.garsadex.pocket.common.pojo.MapPosition(22.543099, 113.969872, "深圳市南山区深南大道"));
		// 外勤 → 签到 → 选择拜访的客户, each in turn; once located, 提交
		for (String name : new String[]{"前海冷链配送中心", "上海青禾餐饮管理有限公司"}) {
			LegWrkMainListActivity list = mainList();
			button(list, 0).performClick();
			org.robolectric.android.controller.ActivityController<NewLegworkActivity> form =
					Robolectric.buildActivity(NewLegworkActivity.class, awaitStarted(list)).setup();
			final android.view.ViewGroup fields = (android.view.ViewGroup) first(form.get().getWindow().getDecorView(), android.widget.EditText.class).getParent();
			fields.getChildAt(0).performClick();
			Activity chooser = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerListWithNearbyActivity.class,
					shadowOf(form.get()).getNextStartedActivityForResult().intent).setup().get();
			tapRow(chooser, name);
			form.newIntent(nextStarted(chooser));
			waitLocated(new Callable<Boolean>() {
				public Boolean call() {
					return ((android.widget.TextView) fields.getChildAt(2)).getText().toString().contains("科技园");
				}
			});
			((android.widget.EditText) fields.getChildAt(1)).setText("拜访" + name);
			fields.getChildAt(4).performClick();
			awaitFinished(form.get());
		}
		// 客户 → 前海冷链配送中心: the visit's row reads 距客户位置2.4公里 in red
		com.garsadex.pocket.workflow.activity.WorkflowHomeTest.startApp(tabs, "客户");
		com.garsadex.pocket.customer.activity.CustomerListActivity customers = open(tabs, com.garsadex.pocket.customer.activity.CustomerListActivity.class);
		tapRow(customers, "前海冷链配送中心");
		Activity info = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerInfoActivity.class, awaitStarted(customers)).setup().get();
		awaitShown(info, "距客户位置2.4公里");
		assertEquals(0xffe84a4a, ((android.widget.TextView) containing(info.getWindow().getDecorView(), "距客户位置")).getCurrentTextColor());
		// 上海青禾餐饮管理有限公司, without a place: its visit's row has none
		tapRow(customers, "上海青禾餐饮管理有限公司");
		info = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerInfoActivity.class, awaitStarted(customers)).setup().get();
		awaitShown(info, "上海青禾餐饮管理有限公司\n地址：上海市徐汇区漕溪北路");
		awaitShown(info, "拜访上海青禾餐饮管理有限公司");
		assertFalse(JobTestSupport.visibleTexts(info.getWindow().getDecorView()).contains("距客户位置"));
	}

	@Test
	public void aNewPhonesVisitPicksOneOfHerCustomersFromTheServer() throws Exception {
		// 李娜 on a new phone (her store empty, a new login), 客户 never opened: 外勤 → 签到 → 选择拜访的客户
		DaoProvider.getDao(com.garsadex.pocket.customer.pojo.Customer.class).deleteBuilder().delete();
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		LegWrkMainListActivity list = mainList();
		button(list, 0).performClick();
		org.robolectric.android.controller.ActivityController<NewLegworkActivity> form =
				Robolectric.buildActivity(NewLegworkActivity.class, awaitStarted(list)).setup();
		first(form.get().getWindow().getDecorView(), android.widget.TextView.class).performClick();
		Activity chooser = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerListWithNearbyActivity.class,
				shadowOf(form.get()).getNextStartedActivityForResult().intent).setup().get();
		// her customers on the server are listed; the one she picks is the visit's
		awaitShown(chooser, "上海青禾餐饮管理有限公司");
		tapRow(chooser, "杭州云帆科技有限公司");
		form.newIntent(nextStarted(chooser));
		awaitShown(form.get(), "客户：杭州云帆科技有限公司");
	}

	@Test
	public void signedInWhereSheStandsTheChooserListsHerCustomersNearestFirstWithTheirDistances() throws Exception {
		// 王建国 sets 两次定位; 李娜, at 科技园 (the location stand-in's point), places 科苑路五金店 near her, then 深圳湾海鲜酒家 farther
		twoStepsThenLina();
		com.garsadex.pocket.customer.activity.CustomerJobsTest.create("科苑路五金店",
				new com.garsadex.pocket.common.pojo.MapPosition(22.5440, 113.9470, "深圳市南山区科苑路"));
		com.garsadex.pocket.customer.activity.CustomerJobsTest.create("深圳湾海鲜酒家",
				new com.garsadex.pocket.common.pojo.MapPosition(22.517525, 113.952797, "深圳市南山区滨海大道"));
		// 外勤 → 签到; once located, 客户 opens 选择拜访的客户
		org.robolectric.android.controller.ActivityController<LegwrkLocationActivity> signIn = signInLocated();
		signIn.get().findViewById(R.id.sign_customer).performClick();
		Activity chooser = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerListWithNearbyActivity.class,
				nextStarted(signIn.get())).setup().get();
		// the placed ones nearest first with their distance, then the unplaced ones (from the server's seed) without one
		awaitShown(chooser, "新建客户, 科苑路五金店  112米, 深圳湾海鲜酒家  2.92公里, 上海青禾餐饮管理有限公司, 杭州云帆科技有限公司");
		tapRow(chooser, "深圳湾海鲜酒家");
		signIn.newIntent(nextStarted(chooser));
		awaitShown(signIn.get(), "深圳湾海鲜酒家");
	}
}
