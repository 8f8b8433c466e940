package com.garsadex.pocket.customer.activity;

import static com.garsadex.pocket.JobTestSupport.awaitFinished;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.settle;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.workflow.activity.WorkflowHomeTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerSaveResult;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.uin.common.ContactListActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateOutattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.CustomerHandlers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The customer screens as a logged-in user reaches them: the list from the app centre, a new
 * customer with the duplicate check, the similar-customer choice.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();
	private MoaFragmentTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		tabs = openTabs("admin@garsadex.example", "Admin@123");
	}

	private static long create(String name) throws Exception {
		return create(name, null);
	}

	/** A customer the server keeps, at location (when given) and with these contacts. */
	public static long create(String name, com.garsadex.pocket.common.pojo.MapPosition location, Customer.CusContact... contacts) throws Exception {
		Customer c = new Customer();
		c.name = name;
		if (location != null) {
			c.latitude = location.lat;
			c.longitude = location.lon;
			c.addr = location.mapaddr;
		}
		c.contacts = new ArrayList<Customer.CusContact>(java.util.Arrays.asList(contacts));
		Await await = new Await();
		CustomerService.createCustomer(c, false, await);
		return ((CustomerSaveResult) await.await().data).sid;
	}

	@Test
	public void listShowsMyCustomersAndItsSearchBoxFindsOne() throws Exception {
		long sid = create("星河贸易");
		create("明远科技");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		final CustomerListActivity list = open(tabs, CustomerListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.customerVos.size() == 2;
			}
		});
		// The box shows its hint inside the filter bar's first column, and opens the search.
		android.widget.TextView box = (android.widget.TextView) list.findViewById(R.id.tv_search);
		android.view.View column = (android.view.View) box.getParent();
		JobTestSupport.visibleTexts(list.getWindow().getDecorView());
		assertTrue(box.getHeight() > 0 && box.getBottom() <= column.getHeight());
		column.performClick();
		Activity search = open(list, CustomerSearchWithNearbyActivity.class);
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("星河");
		form.getChildAt(1).performClick();
		final android.widget.ListView found = (android.widget.ListView) form.getChildAt(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return found.getCount() == 1;
			}
		});
		found.performItemClick(null, 0, 0);
		assertEquals(sid, open(search, CustomerInfoActivity.class).getIntent().getLongExtra("customer_sid", 0));
	}

	@Test
	public void aFilterBarTakenOutOfTheListHeaderNoLongerShowsItsCover() throws Exception {
		create("星河贸易");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		final CustomerListActivity list = open(tabs, CustomerListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.customerVos.size() == 1;
			}
		});
		com.garsadex.pocket.uin.common.FloatingFreeListView rows = ((com.garsadex.pocket.uin.common.FloatingFreePullListView) list.findViewById(R.id.list_view)).getRefreshableView();
		// the filter bar the list floats among its headers
		android.view.ViewGroup header = rows.getHeaderContainer();
		for (int i = header.getChildCount() - 1; i >= 0; i--) {
			if (header.getChildAt(i) instanceof com.garsadex.pocket.uin.common.FilterBar) {
				rows.removeFromHeader(header.getChildAt(i));
			}
		}
		rows.setSelection(1);
		rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(40, android.view.View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 40);
		android.view.ViewGroup content = (android.view.ViewGroup) list.findViewById(R.id.fl_content);
		assertEquals(android.view.View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
	}

	@Test
	public void newCustomerChecksNameAndDuplicates() throws Exception {
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openNewCustomerForResult(list);
		final CustomerNewActivity form = open(list, CustomerNewActivity.class);

		form.findViewById(R.id.view_title_right).performClick();
		assertEquals(form.getString(R.string.customer_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		form.addTravelTv.setValue("星河贸易");
		form.findViewById(R.id.view_title_right).performClick();
		awaitFinished(form);
		long sid = shadowOf(form).getResultIntent().getLongExtra("extra_custm_sid_created", 0);
		assertEquals("星河贸易", CustomerService.getCustomer(sid).name);

		IntentLauncher.CustomerNavigator.openNewCustomerForResult(list);
		final CustomerNewActivity again = open(list, CustomerNewActivity.class);
		again.addTravelTv.setValue("星河贸易");
		again.findViewById(R.id.view_title_right).performClick();
		Intent similar = awaitStarted(again);
		assertEquals(SimilarCustomerActivity.class.getName(), similar.getComponent().getClassName());
		assertEquals(1, CustomerDaoImpl.dao.queryAll().size());

		// "Create anyway" stores the second one and hands its sid back.
		final SimilarCustomerActivity pick = Robolectric.buildActivity(SimilarCustomerActivity.class, similar).setup().get();
		assertEquals(2, ((android.widget.ListView) pick.findViewById(R.id.lv_customer_existed)).getCount());   // header + the existing customer
		pick.findViewById(R.id.view_title_right).performClick();
		awaitFinished(pick);
		assertTrue(shadowOf(pick).getResultIntent().getLongExtra("extra_customer_sid_selected", 0) > sid);
		assertEquals(2, CustomerDaoImpl.dao.queryAll().size());
	}

	/** The customer's info page, reached from the customer list. */
	/** The info page of the customer, reached through the customer list. */
	static CustomerInfoActivity openInfo(MoaFragmentTabActivity tabs, long sid) {
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openCustomerInfo(list, sid, false);
		return open(list, CustomerInfoActivity.class);
	}

	/** The info page's "new follow-up record" button: the choice of a record or a visit. */
	private static CustomerComunicateTypeActivity openRecordType(CustomerInfoActivity info) {
		((android.view.ViewGroup) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(2).performClick();
		return open(info, CustomerComunicateTypeActivity.class);
	}

	/** A load callback that hands its result to {@code await}. */
	private static com.garsadex.pocket.common.callback.LoadCallback loadInto(final Await await) {
		return new com.garsadex.pocket.common.callback.LoadCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				await.onResult(result);
			}
		};
	}

	private static void click(final Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Waits until {@code from} starts a screen and builds it, checking that it is {@code cls}. */
	private static <T extends Activity> T awaitOpen(final Activity from, Class<T> cls) throws Exception {
		Intent next = awaitStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	@Test
	public void infoLeadsToDetailAndFollowUpRecord() throws Exception {
		long sid = create("星河贸易");
		create("明远科技");
		CustomerInfoActivity info = openInfo(tabs, sid);
		android.widget.LinearLayout root = (android.widget.LinearLayout) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		final android.widget.TextView text = (android.widget.TextView) root.getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().toString().startsWith("星河贸易");
			}
		});
		root.getChildAt(1).performClick();
		open(info, CustomerDetailActivity.class);
		openRecordType(info);
	}

	@Test
	public void followersAreChangedFromTheInfoPage() throws Exception {
		long sid = create("星河贸易");
		CustomerInfoActivity info = openInfo(tabs, sid);
		((android.view.ViewGroup) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();
		org.robolectric.android.controller.ActivityController<ShowFollowmenActivity> page =
				Robolectric.buildActivity(ShowFollowmenActivity.class, nextStarted(info)).setup();
		// The member chooser hands back 李娜 as it does to the follower list (its tag 15).
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return com.garsadex.pocket.roster.service.ContactService.getContact(10002L) != null;
			}
		});
		com.garsadex.pocket.MoaApplication.getInstance().getContactSelection().addContact(
				com.garsadex.pocket.roster.service.ContactService.getContact(10002L));
		page.newIntent(new Intent().putExtra("has_choose_type", 1).putExtra("extension_tag", 15));
		click(page.get(), R.id.view_title_right);
		awaitFinished(page.get());
		assertEquals(java.util.Arrays.asList(10002L), CustomerService.getCustomer(sid).followIds);
	}

	@Test
	public void infoCountsTheCustomersSchedulesAndOpensAttachments() throws Exception {
		final long sid = create("星河贸易");
		long other = create("明远科技");
		long begin = System.currentTimeMillis() + 3600000L;
		for (long relate : new long[] {sid, sid, other}) {
			Await created = new Await();
			new com.garsadex.pocket.schedule.proto.ScheduleProtoClient().create(new com.garsadex.pocket.protobuf.PB_SdCreateReq.Builder()
					.sd_info(new com.garsadex.pocket.protobuf.PB_SdInfo.Builder().awoke_pids(java.util.Arrays.asList(10001L))
							.begin_time(begin).end_time(begin + 3600000L).awoke_time(begin - 600000L).repeat_type(1)
							.relate_module(4).relate_id(relate).build()).build(), created);
			assertFalse(created.await().isError);
		}
		CustomerInfoActivity info = openInfo(tabs, sid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(((android.widget.TextView) info.findViewById(R.id.number_schedule)).getText().toString());
			}
		});
		click(info, R.id.photoandattachment_container);
		Intent attachments = nextStarted(info);
		assertEquals(CustmerPhotoAttachmentActivity.class.getName(), attachments.getComponent().getClassName());
	}

	@Test
	public void addressFilledFromNearbyShowsInEditHistory() throws Exception {
		long sid = create("星河贸易");
		CustomerInfoActivity info = openInfo(tabs, sid);
		final CustomerUpdateActivity update = openUpdate(info);
		android.widget.LinearLayout fields = (android.widget.LinearLayout) ((android.view.ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
		// the empty 编号 row reads its label, 客户编号, as 详情 and 修改记录 name it
		assertTrue(fields.getChildAt(2).isShown() && "客户编号".equals(((EditText) fields.getChildAt(2)).getHint().toString()));
		((EditText) fields.getChildAt(1)).setText("杭州市西湖区文三路");
		// A cleared name is refused and the screen stays; with the name back it saves.
		((EditText) fields.getChildAt(0)).setText(" ");
		fields.getChildAt(5).performClick();
		settle();
		assertEquals(update.getString(R.string.customer_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
		((EditText) fields.getChildAt(0)).setText("星河贸易");
		fields.getChildAt(5).performClick();
		awaitFinished(update);
		assertEquals("杭州市西湖区文三路", CustomerService.getCustomer(sid).addr);

		// The history (no screen opens it) lists the creation and the edit.
		Intent history = new Intent(info, CusEditHistoryActivity.class);
		history.putExtra("customer_sid", sid);
		info.startActivity(history);
		CusEditHistoryActivity page = open(info, CusEditHistoryActivity.class);
		final android.widget.ListView rows = ((com.garsadex.pocket.uin.common.PullListView) page.findViewById(R.id.pull)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() >= 2;
			}
		});
	}

	/** Without an address the info page's nearby tile leads to the "no address" page, whose button edits the customer. */
	private static CustomerUpdateActivity openUpdate(CustomerInfoActivity info) throws Exception {
		settle();
		click(info, R.id.nearly_container);
		CustomerNoneAddrActivity none = open(info, CustomerNoneAddrActivity.class);
		assertTrue(JobTestSupport.visibleTexts(none.findViewById(R.id.public_ll)).contains(none.getString(R.string.customer_add_addr)));
		click(none, R.id.public_btn);
		CustomerUpdateActivity update = open(none, CustomerUpdateActivity.class);
		settle();
		return update;
	}

	@Test
	public void aNewCustomersPlacePickedOnTheMapShowsInItsDetailAndOpensThere() throws Exception {
		// 李娜: 客户 → 新建, named; 地址's map icon → the map, where she stands, confirmed; 完成
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		click(list, R.id.view_title_right);
		((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(1).performClick();
		CustomerNewActivity form = open(list, CustomerNewActivity.class);
		form.addTravelTv.setValue("西溪茶叶合作社");
		JobTestSupport.tapOn(form.addOverTimeTv.findViewById(R.id.form_extra_icon));
		String place = pickOnMap(form);
		assertTrue(JobTestSupport.visibleTexts(form.getWindow().getDecorView()).contains("地址, " + place));
		click(form, R.id.view_title_right);
		awaitFinished(form);
		shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		tapRow(list, "西溪茶叶合作社");
		mapRowOpensTheMapAt(awaitOpen(list, CustomerInfoActivity.class), place);
	}

	@Test
	public void aPlacePickedOnTheEditPageComesBackOnHerNewPhone() throws Exception {
		// 李娜: 杭州云帆 (no place) → 附近客户 → 补充客户地址 → 修改客户: 地址's map icon → the map, confirmed; 保存
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		tapRow(list, "杭州云帆科技有限公司");
		CustomerInfoActivity info = awaitOpen(list, CustomerInfoActivity.class);
		CustomerUpdateActivity update = openUpdate(info);
		android.widget.LinearLayout fields = (android.widget.LinearLayout) ((android.view.ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
		EditText addr = (EditText) fields.getChildAt(1);
		// a finger on the icon at the right end of 地址 (laid out first, to measure it)
		JobTestSupport.visibleTexts(addr.getRootView());
		JobTestSupport.tapAt(addr, addr.getWidth() - addr.getPaddingRight() - addr.getCompoundDrawables()[2].getBounds().width() / 2f,
				addr.getHeight() / 2f);
		String place = pickOnMap(update);
		assertEquals(place, addr.getText().toString());
		fields.getChildAt(5).performClick();
		awaitFinished(update);
		// its 修改记录 (no screen of the first commit opens it) tells the place
		info.startActivity(new Intent(info, CusEditHistoryActivity.class).putExtra("customer_sid", info.getIntent().getLongExtra("customer_sid", 0)));
		awaitShown(open(info, CusEditHistoryActivity.class), "修改定位：" + place);
		// on her new phone (its store empty), logged in again: its 详情 shows the place on 地图
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		tapRow(list, "杭州云帆科技有限公司");
		mapRowOpensTheMapAt(awaitOpen(list, CustomerInfoActivity.class), place);
	}

	/** The map the form opened, located where she stands, its place confirmed and handed back to the form; returns its address. */
	private static String pickOnMap(Activity form) throws Exception {
		Intent picker = nextStarted(form);
		assertEquals(com.garsadex.pocket.constants.BroadcastActions.ACTION_GARSADEX_MAP, picker.getAction());
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.map.MapActivity> shown =
				Robolectric.buildActivity(com.garsadex.pocket.map.MapActivity.class, new Intent(picker));
		shadowOf(shown.get()).setCallingActivity(form.getComponentName());
		final com.garsadex.pocket.map.MapActivity map = shown.setup().get();
		final android.widget.TextView address = (android.widget.TextView) map.findViewById(R.id.map_address);
		waitFor(() -> !map.getString(R.string.sign_locationing).equals(address.getText().toString()));
		map.findViewById(R.id.map_confirm).performClick();
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		return address.getText().toString();
	}

	/** The info page's 详情 shows the 地图 row with the place; tapped, it opens the map there, titled 位置 (not 考勤地点). */
	private static void mapRowOpensTheMapAt(CustomerInfoActivity info, String place) throws Exception {
		withText(info.getWindow().getDecorView(), info.getString(R.string.detail)).performClick();
		CustomerDetailActivity detail = open(info, CustomerDetailActivity.class);
		awaitShown(detail, info.getString(R.string.map_position_reason) + ", " + place);
		JobTestSupport.tapOn(detail.findViewById(R.id.if_custm_map));
		com.garsadex.pocket.map.MapActivity map = Robolectric.buildActivity(com.garsadex.pocket.map.MapActivity.class,
				nextStarted(detail)).setup().get();
		assertEquals(place, ((android.widget.TextView) map.findViewById(R.id.map_address)).getText().toString());
		String shown = JobTestSupport.visibleTexts(map.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("[" + info.getString(R.string.im_attach_location) + ", "));
	}

	@Test
	public void aViewerSeesTheEditHistoryWithWhoMadeEachEdit() throws Exception {
		// the admin lets 李娜 view his customers, makes one and gives it an address on its edit page
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER,
				new Long[] { 10001L }, 10002L);
		CustomerListActivity list = openList(tabs);
		newCustomer(list, "萧山汽配城");
		tapRow(list, "萧山汽配城");
		CustomerUpdateActivity update = openUpdate(awaitOpen(list, CustomerInfoActivity.class));
		edit(update, 1, "杭州市萧山区市心北路");
		// 李娜 on her phone (no copy of his settings): 可查看的客户 → the customer; its 修改记录 (no screen of the
		// first commit opens it) names 王建国 at each edit
		update.getSharedPreferences("customer_config", 0).edit().clear().commit();
		CustomerCopyToMeActivity viewable = Robolectric.buildActivity(CustomerCopyToMeActivity.class,
				awaitStarted(couldScan("lina@garsadex.example", "Lina@2024"))).setup().get();
		tapRow(viewable, "萧山汽配城");
		CustomerInfoActivity info = awaitOpen(viewable, CustomerInfoActivity.class);
		info.startActivity(new Intent(info, CusEditHistoryActivity.class).putExtra("customer_sid", info.getIntent().getLongExtra("customer_sid", 0)));
		CusEditHistoryActivity history = open(info, CusEditHistoryActivity.class);
		awaitShown(history, "编辑地址：杭州市萧山区市心北路");
		String shown = JobTestSupport.visibleTexts(history.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("[修改记录, , 王建国, ") && shown.contains(", 王建国, "));
	}

	@Test
	public void fieldsTheAdminTurnsOffAreHiddenOnColleaguesPhones() throws Exception {
		// the admin: 客户 → 管理 → 客户信息设置, the customer's 备注 off, saved
		CustomerSetInfoActivity fields = turnOff("备注");
		// 李娜 on her phone (no copy of his settings): her customer's 详情 shows its number, not its note
		fields.getSharedPreferences("customer_config", 0).edit().clear().commit();
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		Customer c = new Customer();
		c.name = "滨江冷链物流";
		c.number = "KH-2041";
		c.note = "冷库三期在建";
		Await await = new Await();
		CustomerService.createCustomer(c, true, await);
		await.await();
		CustomerListActivity list = openList(tabs);
		tapRow(list, "滨江冷链物流");
		CustomerInfoActivity info = awaitOpen(list, CustomerInfoActivity.class);
		withText(info.getWindow().getDecorView(), info.getString(R.string.detail)).performClick();
		Activity detail = open(info, CustomerDetailActivity.class);
		awaitShown(detail, "KH-2041");
		String shown = JobTestSupport.visibleTexts(detail.getWindow().getDecorView());
		assertFalse(shown, shown.contains("冷库三期在建"));
	}

	/** The admin: 客户 → 管理 → 客户信息, the field's row tapped (turned off), 完成; the screen, closed. */
	private CustomerSetInfoActivity turnOff(String field) throws Exception {
		CustomerSetInfoActivity fields = openFields();
		tapRow(fields, field);
		click(fields, R.id.view_title_right);
		awaitFinished(fields);
		return fields;
	}

	/** The admin: 客户 → 管理 → 客户信息. */
	private CustomerSetInfoActivity openFields() throws Exception {
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin = openAdmin(openList(tabs));
		click(admin, R.id.customer_info);
		return awaitOpen(admin, CustomerSetInfoActivity.class);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachFieldsMarkShowsItsSavedStateAndTurnsOverAtATap() throws Exception {
		int on = 0xFF4CAF50, off = 0xFFBDBDBD, greyedOn = 0xFFA4CCA6;
		// the admin: 客户 → 管理 → 客户信息; 名称 on and greyed, a tap leaving it so; 地址 on, a tap turning it off
		CustomerSetInfoActivity fields = openFields();
		assertMark(greyedOn, fields, "名称");
		assertMark(on, fields, "地址");
		tapRow(fields, "名称");
		tapRow(fields, "地址");
		assertMark(greyedOn, fields, "名称");
		assertMark(off, fields, "地址");
		// 完成, then 客户信息 again: 地址 off as saved, a tap turning it on
		click(fields, R.id.view_title_right);
		awaitFinished(fields);
		fields = openFields();
		assertMark(off, fields, "地址");
		tapRow(fields, "地址");
		assertMark(on, fields, "地址");
	}

	/** The mark on the field's row of 客户信息, laid out, is drawn in the colour at its centre. */
	private static void assertMark(int colour, Activity fields, String field) throws Exception {
		awaitShown(fields, field);
		android.view.View name = withText(fields.getWindow().getDecorView(), field);
		android.view.ViewGroup row = (android.view.ViewGroup) name.getParent();
		android.view.View form = (android.view.View) row.getParent();
		android.view.View mark = row.getChildAt(0);
		android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(form.getWidth(), form.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		form.draw(new android.graphics.Canvas(shown));
		int c = shown.getPixel(row.getLeft() + mark.getLeft() + mark.getWidth() / 2, row.getTop() + mark.getTop() + mark.getHeight() / 2);
		assertTrue(field + ": " + Integer.toHexString(c), JobTestSupport.near(c, colour));
	}

	@Test
	public void adminOpensTagAndFieldSettings() throws Exception {
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		final CustomerListActivity list = open(tabs, CustomerListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.findViewById(R.id.view_title_right2).getVisibility() == android.view.View.VISIBLE;
			}
		});
		click(list, R.id.view_title_right2);
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin =
				open(list, com.garsadex.pocket.acl.activity.CustomerPermissionActivity.class);
		click(admin, R.id.customer_info);
		awaitOpen(admin, CustomerSetInfoActivity.class);
		click(admin, R.id.customer_type);
		CustomerTagActivity tags = awaitOpen(admin, CustomerTagActivity.class);

		// A new tag category in two steps: its name, then its tags.
		click(tags, R.id.view_title_right);
		final CustomerNewTagActivity newTag = open(tags, CustomerNewTagActivity.class);
		click(newTag, R.id.view_title_right);
		assertTrue(frame(newTag) instanceof com.garsadex.pocket.customer.fragment.CustomerNewTagFragment);
		((EditText) frame(newTag).getView()).setText("行业");
		click(newTag, R.id.view_title_right);
		JobTestSupport.idleMain();
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) frame(newTag).getView()).getChildAt(0)).getChildAt(0);
		((EditText) rows.getChildAt(0)).setText("制造");
		((android.view.ViewGroup) ((android.view.ViewGroup) frame(newTag).getView()).getChildAt(0)).getChildAt(1).performClick();
		((EditText) rows.getChildAt(1)).setText("制造");
		click(newTag, R.id.view_title_right);
		assertEquals(newTag.getString(R.string.customer_type_cannot_same), ShadowToast.getTextOfLatestToast());
		((EditText) rows.getChildAt(1)).setText("零售");
		click(newTag, R.id.view_title_right);
		awaitFinished(newTag);
		final Await labels = new Await();
		CustomerService.loadLabels(loadInto(labels));
		com.garsadex.pocket.customer.pojo.CustomerLabelDoc doc = (com.garsadex.pocket.customer.pojo.CustomerLabelDoc) labels.await().data;
		com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord added = doc.labelRecords.get(doc.labelRecords.size() - 1);
		assertEquals("行业", added.customerLabel.name);
		assertEquals(2, added.childCustomerLabels.size());
		// The server keeps them: the label filter reads them by name without the device's copy.
		newTag.getSharedPreferences("customer_config", 0).edit().clear().commit();
		final Await again = new Await();
		CustomerService.loadLabels(loadInto(again));
		doc = (com.garsadex.pocket.customer.pojo.CustomerLabelDoc) again.await().data;
		assertEquals("行业", String.valueOf(doc.labelRecords.get(doc.labelRecords.size() - 1)));
	}

	@Test
	public void tagCategoryIsRenamedSortedTrimmedThenDeleted() throws Exception {
		tagCategory("来源", "展会", "转介绍", "广告");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin = openAdmin(open(tabs, CustomerListActivity.class));
		click(admin, R.id.customer_type);
		final CustomerTagActivity tags = awaitOpen(admin, CustomerTagActivity.class);
		final android.widget.ListView rows = (android.widget.ListView) tags.findViewById(R.id.pull);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && JobTestSupport.visibleTexts(rows).contains("来源");
			}
		});
		int at = 0;
		while (!JobTestSupport.visibleTexts(rows.getChildAt(at)).contains("来源")) {
			at++;
		}
		rows.performItemClick(rows.getChildAt(at), rows.getFirstVisiblePosition() + at, 0);
		CustomerSetTypeActivity setType = open(tags, CustomerSetTypeActivity.class);

		// The name screen hands back what it holds; an emptied name is refused on saving.
		rename(setType, "");
		click(setType, R.id.view_title_right);
		JobTestSupport.idleMain();
		assertTrue(JobTestSupport.visibleTexts(ShadowToast.getLatestToast().getView()).contains(setType.getString(R.string.enter_tang_name)));
		assertFalse(setType.isFinishing());
		rename(setType, "客户来源");
		// A row's delete mark removes 展会; 广告, picked up and dropped on the first row, goes first.
		android.widget.ListView children = (android.widget.ListView) setType.findViewById(android.R.id.list);
		JobTestSupport.visibleTexts(children);
		children.getChildAt(0).findViewById(R.id.dsls_click_remove).performClick();
		JobTestSupport.visibleTexts(children);
		children.getOnItemLongClickListener().onItemLongClick(children, children.getChildAt(1), 1, 1);
		children.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, children.getChildAt(0).getTop() + 5, 0));
		click(setType, R.id.view_title_right);
		awaitFinished(setType);
		java.util.List<com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord> records = labelRecords();
		com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord renamed = records.get(records.size() - 1);
		assertEquals("客户来源", renamed.customerLabel.name);
		assertEquals("广告", renamed.childCustomerLabels.get(0).customerLabel.name);
		assertEquals("转介绍", renamed.childCustomerLabels.get(1).customerLabel.name);
		assertEquals(2, renamed.childCustomerLabels.size());

		// Opened again, the category is deleted once confirmed.
		CustomerSetTypeActivity again = Robolectric.buildActivity(CustomerSetTypeActivity.class,
				new Intent(tags, CustomerSetTypeActivity.class).putExtra("data", renamed).putExtra("data_extra", renamed)).setup().get();
		click(again, R.id.btn_delete);
		clickLatestDialogPositive();
		awaitFinished(again);
		assertEquals(records.size() - 1, labelRecords().size());
	}

	/** The tag categories the server keeps. */
	private static java.util.List<com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord> labelRecords() throws Exception {
		Await labels = new Await();
		CustomerService.loadLabels(loadInto(labels));
		return ((com.garsadex.pocket.customer.pojo.CustomerLabelDoc) labels.await().data).labelRecords;
	}

	@Test
	public void cloudAdminIsRemovedFromTheCloudPermissionRecords() throws Exception {
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK,
				new Long[] { 10001L }, 10002L, 10003L);
		com.garsadex.pocket.cloud.CloudNavigator.open(tabs);
		final com.garsadex.pocket.cloud.activity.CloudMainListActivity cloud =
				open(tabs, com.garsadex.pocket.cloud.activity.CloudMainListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cloud.findViewById(R.id.view_title_right2).getVisibility() == android.view.View.VISIBLE;
			}
		});
		click(cloud, R.id.view_title_right2);
		com.garsadex.pocket.acl.activity.CloudPermissionRecordActivity record =
				open(cloud, com.garsadex.pocket.acl.activity.CloudPermissionRecordActivity.class);
		JobTestSupport.deleteFirstPermissionRecord(record, 2);
		assertEquals(1, com.garsadex.pocket.legwork.service.LegWorkPermissionService.INSTANCE.getPermissions(
				com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK).size());
	}

	/** The device address book: two people, one with two numbers. */
	public static class AddressBook extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			Object[][] rows = {{1L, "张伟", "138 0000 1111", "zhang wei"}, {2L, "李娜", "139-0000-2222", "li na"}, {1L, "张伟", "0571-8888", "zhang wei"}};
			java.util.List<String> columns = java.util.Arrays.asList(android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
					android.provider.ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			for (Object[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row[columns.indexOf(projection[i])];
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneContactIsFoundBySearchAndHandedBack() throws Exception {
		Robolectric.buildContentProvider(AddressBook.class).create(android.provider.ContactsContract.AUTHORITY);
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CommonNavigator.openPhoneContactSelect(list, false, 1);
		final PhoneContactSelectActivity select = open(list, PhoneContactSelectActivity.class);
		final android.view.ViewGroup page = (android.view.ViewGroup) select.getSupportFragmentManager()
				.findFragmentById(R.id.fl_contact_list_uincommon).getView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ListView) page.getChildAt(1)).getAdapter().getCount() == 2;
			}
		});
		page.getChildAt(0).performClick();
		Intent open = nextStarted(select);
		PhoneContactSearchActivity search = Robolectric.buildActivity(PhoneContactSearchActivity.class, open).setup().get();
		EditText query = (EditText) search.findViewById(R.id.et_contact_search_uincommon);
		android.widget.ListView results = (android.widget.ListView) search.findViewById(R.id.lv_contact_search_uincommon);
		query.setText("zhang");
		assertEquals(1, results.getAdapter().getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());
		// a blank query clears the results
		query.setText("  ");
		assertEquals(0, results.getAdapter().getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());
		query.setText("2222");
		results.performItemClick(null, results.getHeaderViewsCount(), 0);
		assertTrue(search.isFinishing());
		shadowOf(select).receiveResult(open, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		assertTrue(select.isFinishing());
		ContactListActivity.SimpleContact picked = shadowOf(select).getResultIntent().getParcelableExtra("extra_simple_contact_selected");
		assertEquals("李娜", picked.name);
	}

	@Test
	public void newCustomersContactIsFilledFromThePhoneContacts() throws Exception {
		Robolectric.buildContentProvider(AddressBook.class).create(android.provider.ContactsContract.AUTHORITY);
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openNewCustomerForResult(list);
		CustomerNewActivity form = open(list, CustomerNewActivity.class);
		click(form, R.id.txt_contact_frame_import);
		Intent pick = nextStarted(form);
		final PhoneContactSelectActivity select = Robolectric.buildActivity(PhoneContactSelectActivity.class, pick).setup().get();
		final android.widget.ListView people = (android.widget.ListView) ((android.view.ViewGroup) select.getSupportFragmentManager()
				.findFragmentById(R.id.fl_contact_list_uincommon).getView()).getChildAt(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return people.getAdapter().getCount() == people.getHeaderViewsCount() + 2;
			}
		});
		people.performItemClick(null, people.getHeaderViewsCount(), 0);   // 张伟, with two numbers
		shadowOf(form).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		form.addTravelTv.setValue("星河贸易");
		click(form, R.id.view_title_right);
		awaitFinished(form);
		Customer saved = CustomerService.getCustomer(shadowOf(form).getResultIntent().getLongExtra("extra_custm_sid_created", 0));
		assertEquals("张伟", saved.contacts.get(0).name);
		assertEquals("13800001111", saved.contacts.get(0).mobiles.get(0));
	}

	/** Opens the category's name screen from its name row, types {@code name} and goes back. */
	private static void rename(CustomerSetTypeActivity setType, String name) {
		click(setType, R.id.tag_layout);
		Intent open = nextStarted(setType);
		ModifyCustomerTagNameActivity modify = Robolectric.buildActivity(ModifyCustomerTagNameActivity.class, open).setup().get();
		((com.garsadex.pocket.uin.widget.PureEditableForm) modify.findViewById(R.id.team_name)).setValue(name);
		click(modify, R.id.view_title_left);
		shadowOf(setType).receiveResult(open, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
	}

	private static android.support.v4.app.Fragment frame(CustomerNewTagActivity screen) {
		return screen.getSupportFragmentManager().findFragmentById(R.id.frg_container);
	}

	private static void openPlain(Activity from, Class<? extends Activity> cls) throws Exception {
		from.startActivity(new Intent(from, cls));
		open(from, cls);
		settle();
	}

	private static com.garsadex.pocket.acl.activity.CustomerPermissionActivity openAdmin(CustomerListActivity list) throws Exception {
		final CustomerListActivity l = list;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return l.findViewById(R.id.view_title_right2).getVisibility() == android.view.View.VISIBLE;
			}
		});
		click(list, R.id.view_title_right2);
		return open(list, com.garsadex.pocket.acl.activity.CustomerPermissionActivity.class);
	}

	@Test
	public void adminAddsACustomerFieldWithItsType() throws Exception {
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin = openAdmin(list);
		click(admin, R.id.customer_info);
		final CustomerSetInfoActivity fields = awaitOpen(admin, CustomerSetInfoActivity.class);
		final android.widget.ListView rows = (android.widget.ListView) fields.findViewById(android.R.id.list);
		// the rows, the add-field one among them, come with the loaded attributes
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() > 0;
			}
		});
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 8000);
		android.view.View add = null;
		for (int i = 0; i < rows.getChildCount() && add == null; i++) {
			android.view.View button = rows.getChildAt(i).findViewById(R.id.name);
			if (button != null && Integer.valueOf(1000).equals(button.getTag())) {
				add = button;
			}
		}
		assertNotNull("no add-field row", add);
		add.performClick();
		JobTestSupport.idleMain();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// An empty name is refused; a name with the date type picked on the type screen is added.
		dialog.findViewById(R.id.base_form_dialog_cancel).performClick();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.form_field_dialog_type_row).performClick();
		CustomFromTypeActivity type = open(fields, CustomFromTypeActivity.class);
		click(type, R.id.time_type);
		type.finish();
		fields.onActivityResult(1000, Activity.RESULT_OK, shadowOf(type).getResultIntent());
		((EditText) dialog.findViewById(R.id.form_field_dialog_input)).setText("成立日期");
		dialog.findViewById(R.id.base_form_dialog_cancel).performClick();
		click(fields, R.id.view_title_right);
		awaitFinished(fields);
		final Await attrs = new Await();
		CustomerService.loadCustomerAttrs(loadInto(attrs));
		com.garsadex.pocket.customer.pojo.CustomerProperty added = null;
		for (com.garsadex.pocket.customer.pojo.CustomerProperty p
				: ((com.garsadex.pocket.customer.vo.CustomerAttrVo) attrs.await().data).customerProperties) {
			if ("成立日期".equals(p.name)) {
				added = p;
			}
		}
		assertNotNull(added);
		assertEquals(2, added.formType);
	}

	@Test
	public void adminSeesAndRemovesWhoMayViewCustomers() throws Exception {
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER,
				new Long[] { 10001L }, 10002L, 10003L);
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin = openAdmin(list);
		click(admin, R.id.customer_recode);
		com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity record =
				open(admin, com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity.class);
		final android.widget.ListView rows = (android.widget.ListView) record.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() == 2;
			}
		});
		// The menu's "remove member" shows a delete mark on each row; one removes that member.
		click(record, R.id.view_title_right);
		((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(1).performClick();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.getChildAt(0).findViewById(R.id.privilege_member_delete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() == 1;
			}
		});
		assertEquals(1, com.garsadex.pocket.legwork.service.LegWorkPermissionService.INSTANCE.getPermissions(
				com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER).size());
	}

	@Test
	public void customerPagesOpen() throws Exception {
		long sid = create("星河贸易");
		create("明远科技");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);

		com.garsadex.pocket.customer.CustomerNavigator.openCustomerNearby(list, sid,
				new com.garsadex.pocket.common.pojo.MapPosition(30.27, 120.15, "杭州市西湖区文三路"));
		open(list, CustomerNearlyActivity.class);
		settle();

		IntentLauncher.CommonNavigator.openPhoneContactSelect(list, false, 1);
		open(list, PhoneContactSelectActivity.class);
		settle();
		openPlain(list, MassTextingEmptyCheckActivity.class);
	}

	@Test
	public void adminSettingScreensOpen() throws Exception {
		openPlain(tabs, com.garsadex.pocket.acl.activity.SalesPermissionActivity.class);
		openPlain(tabs, com.garsadex.pocket.acl.activity.LegWrkPermissionActivity.class);
		openPlain(tabs, com.garsadex.pocket.acl.activity.SetLocationActivity.class);
		openPlain(tabs, com.garsadex.pocket.acl.activity.WrkReportPermissionActivity.class);
		openPlain(tabs, com.garsadex.pocket.acl.activity.SetSalesActivity.class);
	}

	@Test
	public void theSalesStagesNeitherSaveNorOpenWithoutTheStandIn() throws Exception {
		Activity admin = salesAdmin(tabs);
		Activity stages = stageSettings(admin);
		// 初步接洽 added; the stand-in refuses it: 完成 shows the error's text and the screen stays; accepted again, 完成 saves
		JobTestSupport.tapOn(withText(stages.getWindow().getDecorView(), "添加销售阶段"));
		server.Handler kept = JobTestSupport.refuse(server.get(), com.garsadex.pocket.common.codes.ActionCodes.SALES_STAGES_SAVE);
		refused(stages, "操作失败（错误码 -1006）", "初步接洽");
		assertFalse(stages.isFinishing() || org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		server.get().register(com.garsadex.pocket.common.codes.ActionCodes.SALES_STAGES_SAVE, true, kept);
		JobTestSupport.tapOn(stages.findViewById(R.id.view_title_right));
		awaitFinished(stages);
		// reopened it holds 初步接洽; 方案报价 added, the stand-in out of reach: 完成 tells so and the screen stays
		stages = stageSettings(admin);
		JobTestSupport.tapOn(withText(stages.getWindow().getDecorView(), "添加销售阶段"));
		assertTrue(JobTestSupport.visibleTexts(stages.getWindow().getDecorView()).contains("10%, 初步接洽, 20%, , 添加销售阶段"));
		java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		probe.close();
		com.garsadex.pocket.connect.ConnectManager.setServerAddress("127.0.0.1", probe.getLocalPort());
		refused(stages, "网络连接异常，请稍后重试", "初步接洽", "方案报价");
		assertFalse(stages.isFinishing());
		// 取消 gives it up; 销售机会设置 then does not open: 管理 stays and tells 加载失败
		JobTestSupport.tapOn(stages.findViewById(R.id.view_title_left));
		clickLatestDialogPositive();
		awaitFinished(stages);
		JobTestSupport.tapOn(admin.findViewById(R.id.sales_setting));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "加载失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(null, nextStarted(admin));
		assertFalse(admin.isFinishing() || org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theSalesStagesSaveAtTheFirstTapRightAfterADrop() throws Exception {
		Activity admin = salesAdmin(tabs);
		Activity stages = stageSettings(admin);
		JobTestSupport.tapOn(withText(stages.getWindow().getDecorView(), "添加销售阶段"));
		((EditText) stages.findViewById(R.id.editTxt_input_phone)).setText("商务谈判");
		// the connection drops; the phone is back at once, the stand-in answers its sign-in with the ticket slowly
		final server.Handler verify = server.get().handler(com.garsadex.pocket.common.codes.ActionCodes.VERIFY_TICKET);
		server.get().register(com.garsadex.pocket.common.codes.ActionCodes.VERIFY_TICKET, false, new server.Handler() {
			public byte[] handle(server.Session s, byte[] body) throws Exception {
				Thread.sleep(1000);
				return verify.handle(s, body);
			}
		});
		final com.garsadex.pocket.connect.ConnectManager cm = com.garsadex.pocket.connect.ConnectManager.getInstance();
		final int before = cm.getTunnel();
		server.get().dropConnections();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cm.getTunnel() != before && cm.isConnected();
			}
		});
		// 完成 at once saves at the first tap: reopened, 商务谈判 is there
		JobTestSupport.tapOn(stages.findViewById(R.id.view_title_right));
		awaitFinished(stages);
		String shown = JobTestSupport.visibleTexts(stageSettings(admin).getWindow().getDecorView());
		assertTrue(shown, shown.contains("10%, 商务谈判, 添加销售阶段"));
	}

	@Test
	public void salesOppListLeadsTheAdminToTheSalesStages() throws Exception {
		com.garsadex.pocket.acl.activity.SalesPermissionActivity admin = salesAdmin(tabs);
		assertEquals(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE,
				admin.getIntent().getSerializableExtra("permission_type"));
		click(admin, R.id.sales_setting);
		com.garsadex.pocket.acl.activity.SetSalesActivity stages = awaitOpen(admin, com.garsadex.pocket.acl.activity.SetSalesActivity.class);
		// 销售机会设置: three stages added (10%, 20%, 30%); 完成 refuses one unnamed, two named alike, and
		// 初步接洽 at 90% above 方案报价 at 50%; at 10%, 50% and 80% they are saved (on the server)
		android.view.ViewGroup rows = (android.view.ViewGroup) stages.findViewById(R.id.linear_self_edit_container);
		for (int row = 0; row < 3; row++) {
			JobTestSupport.tapOn(withText(rows, "添加销售阶段"));
		}
		refused(stages, "销售阶段名称不能为空", "初步接洽", "", "签约");
		refused(stages, "销售阶段名称不能重复", "初步接洽", "初步接洽", "签约");
		pickRate(rows.getChildAt(0), 9);
		pickRate(rows.getChildAt(1), 5);
		refused(stages, "销售阶段“方案报价”的赢单率须高于“初步接洽”", "初步接洽", "方案报价", "签约");
		pickRate(rows.getChildAt(0), 1);
		pickRate(rows.getChildAt(2), 8);
		JobTestSupport.tapOn(stages.findViewById(R.id.view_title_right));
		awaitFinished(stages);
		// 王建国 on a new phone (his store empty), logged in again: the server's stages, in order with 输单 and 赢单
		DaoProvider.getDao(com.garsadex.pocket.salesopp.pojo.SalesStage.class).deleteBuilder().delete();
		admin = salesAdmin(openTabs("admin@garsadex.example", "Admin@123"));
		String shown = JobTestSupport.visibleTexts(stageSettings(admin).getWindow().getDecorView());
		assertTrue(shown, shown.contains("10%, 初步接洽, 50%, 方案报价, 80%, 签约, 添加销售阶段, 100%, 赢单, 0%, 输单"));
	}

	/** 管理 → 销售机会设置, tapped as the admin does */
	private static Activity stageSettings(Activity admin) throws Exception {
		JobTestSupport.tapOn(admin.findViewById(R.id.sales_setting));
		return awaitOpen(admin, com.garsadex.pocket.acl.activity.SetSalesActivity.class);
	}

	/** APP → 销售机会 → 管理. */
	private static com.garsadex.pocket.acl.activity.SalesPermissionActivity salesAdmin(MoaFragmentTabActivity tabs) throws Exception {
		Activity opps = awaitSalesOpp(tabs, "新建销售机会");
		JobTestSupport.tapOn(withText(opps.getWindow().getDecorView(), opps.getString(R.string.manager)));
		return open(opps, com.garsadex.pocket.acl.activity.SalesPermissionActivity.class);
	}

	/** The stages named from the top, then 完成, which shows the refusal (once the answer, if any, is in). */
	private static void refused(Activity stages, String refusal, String... names) throws Exception {
		android.view.ViewGroup rows = (android.view.ViewGroup) stages.findViewById(R.id.linear_self_edit_container);
		for (int row = 0; row < names.length; row++) {
			((EditText) rows.getChildAt(row).findViewById(R.id.editTxt_input_phone)).setText(names[row]);
		}
		final int toasts = ShadowToast.shownToastCount();
		JobTestSupport.tapOn(stages.findViewById(R.id.view_title_right));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		String shown = JobTestSupport.visibleTexts(ShadowToast.getLatestToast().getView());
		assertEquals(shown, "[" + refusal + "]", shown);
	}

	/** The stage row's rate tapped, the tenths on the picker's wheel, then 确定. */
	private static void pickRate(android.view.View row, int tenths) {
		pick(row.findViewById(R.id.txt_item_name), tenths - 1);
	}

	/** The view tapped, its picker's (first) wheel moved to that place, then 确定. */
	private static void pick(android.view.View tapped, int place) {
		JobTestSupport.tapOn(tapped);
		android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		WorkflowHomeTest.wheels(picker.getWindow().getDecorView(), new ArrayList<com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView>()).get(0).setCurrentItem(place);
		JobTestSupport.tapOn(picker.findViewById(R.id.txt_ok));
	}

	@Test
	public void aSalesOppsStageAndClosingDayShowOnItsRowDetailAndAnalysisOnBothPhones() throws Exception {
		// 销售机会设置 holds 初步接洽 10% and 方案报价 70%; 李娜 may view the admin's opportunities
		stages("初步接洽", 10, "方案报价", 70);
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE,
				new Long[] { 10001L }, 10002L);
		// 新建 for 星河贸易: 销售阶段 offers them by rate, 方案报价 picked; 预计成交时间 today
		create("星河贸易");
		Activity form = newSalesOppForm(tabs, "星河贸易");
		String day = pickStageAndDay(form, 1, 0);
		save(form, "园区安防升级");
		Activity opps = awaitSalesOpp(tabs, "方案报价(70%)");
		shows(opps, "园区安防升级", "方案报价", 70, day, 0xffff9f00);
		// 销售机会分析 of 王建国 counts it under its stage
		withText(opps.getWindow().getDecorView(), "销售机会分析").performClick();
		Activity chooser = open(opps, com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity.class);
		com.garsadex.pocket.IM.activity.refact.ChatJobsTest.pick(chooser, "王建国");
		chooser.findViewById(R.id.choose_confirm).performClick();
		awaitShown(Robolectric.buildActivity(com.garsadex.pocket.salesopp.activity.SalesOppAnalysisActivity.class, awaitStarted(chooser)).setup().get(),
				"方案报价：1个");
		// 李娜 logs in: her 可查看的销售机会 reads them as well
		opps = awaitSalesOpp(openTabs("lina@garsadex.example", "Lina@2024"), "可查看的销售机会");
		withText(opps.getWindow().getDecorView(), "可查看的销售机会").performClick();
		shows(Robolectric.buildActivity(com.garsadex.pocket.salesopp.activity.MySalesOppListActivity.class, awaitStarted(opps)).setup().get(),
				"园区安防升级", "方案报价", 70, day, 0xffff9f00);
	}

	@Test
	public void salesOppsStageAndClosingDayAreChangedOnItsEditForm() throws Exception {
		stages("方案报价", 70, "赢单", 100);
		create("星河贸易");
		// the form loads them from the server: this phone's store keeps none
		DaoProvider.getDao(com.garsadex.pocket.salesopp.pojo.SalesStage.class).deleteBuilder().delete();
		Activity form = newSalesOppForm(tabs, "星河贸易");
		String day = pickStageAndDay(form, 0, 0);
		save(form, "园区安防升级");
		// 修改销售机会 shows both; 赢单 and the next day picked and saved
		Activity opps = awaitSalesOpp(tabs, "方案报价(70%)");
		tapRow(opps, "园区安防升级");
		Activity detail = awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class);
		withText(detail.getWindow().getDecorView(), "修改销售机会").performClick();
		Activity edit = awaitOpen(detail, com.garsadex.pocket.salesopp.activity.OppEditActivity.class);
		String shown = JobTestSupport.visibleTexts(edit.getWindow().getDecorView());
		assertTrue(shown, shown.contains("销售阶段, 方案报价, 预计成交时间, " + day + ", "));
		String next = pickStageAndDay(edit, 1, 1);
		assertFalse(next.equals(day));
		save(edit, "园区安防升级");
		// logged in again, the row reads 赢单(100%) in grey, the detail the day picked
		shows(awaitSalesOpp(openTabs("admin@garsadex.example", "Admin@123"), "赢单(100%)"), "园区安防升级", "赢单", 100, next, 0xff999999);
	}

	@Test
	public void aColleaguesNewSalesOppOffersTheCompanysStagesByRate() throws Exception {
		// 王建国's 销售机会设置, sent as its screen does
		stages("赢单", 100, "初步接洽", 10, "输单", 0, "方案报价", 70);
		// 李娜 on her own phone: 新建 → 销售阶段, each place of its wheel picked
		Activity form = newSalesOppForm(openTabs("lina@garsadex.example", "Lina@2024"));
		java.util.List<CharSequence> offered = new ArrayList<CharSequence>();
		for (int place = 0; place < 4; place++) {
			pick(stageField(form), place);
			offered.add(((android.widget.TextView) field(form, "销售阶段")).getText());
		}
		assertEquals("[输单, 初步接洽, 方案报价, 赢单]", offered.toString());
	}

	/** 销售机会设置 as saved (on the server, then on this phone): each stage's name, then its rate. */
	private static void stages(Object... nameAndRate) throws Exception {
		java.util.List<com.garsadex.pocket.salesopp.pojo.SalesStage> list = new ArrayList<com.garsadex.pocket.salesopp.pojo.SalesStage>();
		for (int i = 0; i < nameAndRate.length; i += 2) {
			com.garsadex.pocket.salesopp.pojo.SalesStage stage = new com.garsadex.pocket.salesopp.pojo.SalesStage();
			stage.name = (String) nameAndRate[i];
			stage.percent = (Integer) nameAndRate[i + 1];
			list.add(stage);
		}
		Await saved = new Await();
		com.garsadex.pocket.salesopp.service.SalesOppCounter.saveSalesStages(list, saved);
		assertFalse(saved.await().isError);
	}

	/** On the form: 销售阶段 at that place of its wheel, then 预计成交时间 that many days on from the one it opens at; returns the day the row shows. */
	private static String pickStageAndDay(Activity form, int stage, int days) throws Exception {
		pick(stageField(form), stage);
		JobTestSupport.tapOn(field(form, "预计成交时间"));
		android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView day = (com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView) picker.findViewById(R.id.wv_day);
		day.setCurrentItem(day.getCurrentItem() + days);
		JobTestSupport.tapOn(picker.findViewById(R.id.txt_ok));
		return ((android.widget.TextView) field(form, "预计成交时间")).getText().toString();
	}

	/** The form's 销售阶段, once its 正在加载… of the company's stages is gone. */
	private static android.view.View stageField(Activity form) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				return !(loading instanceof android.app.ProgressDialog && loading.isShowing());
			}
		});
		return field(form, "销售阶段");
	}

	/** The list's row of the opportunity reads its stage and rate in that colour; tapped, its detail names the stage and the closing day. */
	private static void shows(Activity opps, String opp, String stage, int rate, String day, int colour) throws Exception {
		awaitShown(opps, stage + "(" + rate + "%)");
		android.view.View row = (android.view.View) withText(opps.getWindow().getDecorView(), opp).getParent();
		assertEquals(colour, ((android.widget.TextView) row.findViewById(R.id.tv_sales_steps)).getCurrentTextColor());
		tapRow(opps, opp);
		awaitShown(awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class), "销售阶段：" + stage + "\n预计成交日期：" + day);
	}

	@Test
	public void followUpRecordIsCheckedAndSavedWithItsPhoto() throws Exception {
		long sid = create("星河贸易");
		CustomerInfoActivity info = openInfo(tabs, sid);
		final CustomerComunicateTypeActivity type = openRecordType(info);
		click(type, R.id.item_create_comunicate);
		final CreateComunicateActivity record = open(type, CreateComunicateActivity.class);

		click(record, R.id.view_title_right);
		assertEquals(record.getString(R.string.input_record_alert), ShadowToast.getTextOfLatestToast());
		// A photo from the gallery picker, as it hands back its compressed copies.
		com.garsadex.pocket.utils.BitmapUtils.CompResult photo = picture(record, "visit.png", 64);
		pickPhotos(record, photo);
		((EditText) record.findViewById(R.id.edit_input)).setText("电话沟通报价");
		click(record, R.id.view_title_right);
		// The screen closes once the photo went up to the file service and the record was saved.
		awaitFinished(record);
		Await count = new Await();
		com.garsadex.pocket.legwork.service.ComRecordService.queryComRecordCount(sid, count);
		assertEquals(1, ((Number) count.await().data).intValue());
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + server.get().getHttp().getPort() + "/?method=getFileUrl&key=" + photo.fileKey);
		java.util.Scanner answer = new java.util.Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
		assertTrue(answer.next().contains("\"result\":0"));

		click(type, R.id.item_create_legwrk);
		awaitStarted(type);
	}

	@Test
	public void infoTimelineListsAFollowUpWhoseCommentOpensItsDetail() throws Exception {
		long sid = create("星河贸易");
		com.garsadex.pocket.legwork.pojo.ComRecord talk = new com.garsadex.pocket.legwork.pojo.ComRecord();
		talk.setCustomerId(sid);
		talk.setCreatedBy("10001");
		talk.setCreatedTime(System.currentTimeMillis());
		talk.setContent("电话沟通报价");
		Await saved = new Await();
		com.garsadex.pocket.legwork.service.ComRecordService.create(talk, saved);
		assertFalse(saved.await().isError);
		CustomerInfoActivity info = openInfo(tabs, sid);
		final android.widget.ListView timeline = (android.widget.ListView) ((android.view.ViewGroup) ((android.view.ViewGroup)
				info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(5);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(timeline).contains("电话沟通报价");
			}
		});
		timeline.getChildAt(0).findViewById(R.id.tv_comment).performClick();
		final CustomerRecordDetailActivity detail = open(info, CustomerRecordDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(detail.getWindow().getDecorView()).contains("电话沟通报价");
			}
		});
	}

	/** 相册 on the record form, the picker handing back the photos' compressed copies; waits until the form holds them. */
	private static void pickPhotos(final CreateComunicateActivity record, final com.garsadex.pocket.utils.BitmapUtils.CompResult... photos) throws Exception {
		click(record, R.id.imgbtn_get_photo);
		shadowOf(record).receiveResult(awaitStarted(record), Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_photo_comp_result",
				new ArrayList<com.garsadex.pocket.utils.BitmapUtils.CompResult>(java.util.Arrays.asList(photos))));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return record.getPictureCount() == photos.length;
			}
		});
	}

	@Test
	public void aFollowUpsPicturesAreDrawnOnItsRowAndInItsDetailOnAFollowersPhone() throws Exception {
		CustomerInfoActivity info = newCustomerInfo("余杭绿源茶叶有限公司");
		// 跟进人 + 李娜, then 新建跟进记录 → 沟通记录 with two photos
		editFollowers(info, "+");
		CustomerComunicateTypeActivity type = openRecordType(info);
		click(type, R.id.item_create_comunicate);
		CreateComunicateActivity record = open(type, CreateComunicateActivity.class);
		pickPhotos(record, picture(record, "tea.png", 30), picture(record, "box.png", 40));
		((EditText) record.findViewById(R.id.edit_input)).setText("送去两款新茶样品");
		click(record, R.id.view_title_right);
		awaitFinished(record);
		// 李娜 on her phone, with no picture in its caches: the row draws both from the file service, and so does 评论's 跟进详情
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		java.lang.reflect.Field memory = com.garsadex.pocket.bitmapfun.ImageLoader.class.getDeclaredField("MEMORY");
		memory.setAccessible(true);
		((android.util.LruCache<?, ?>) memory.get(null)).evictAll();
		for (java.io.File cached : com.garsadex.pocket.bitmapfun.ImageLoader.getCacheFile("").getParentFile().listFiles()) {
			cached.delete();
		}
		CustomerListActivity list = openList(tabs);
		tapRow(list, "余杭绿源茶叶有限公司");
		CustomerInfoActivity page = awaitOpen(list, CustomerInfoActivity.class);
		awaitPictures(page);
		click(page, R.id.tv_comment);
		awaitPictures(open(page, CustomerRecordDetailActivity.class));
	}

	@Test
	public void theRecordFormsPhotoButtonsShowTheirPicturesAndTheRowItsAuthorsPicture() throws Exception {
		CustomerInfoActivity info = newCustomerInfo("余杭绿源茶叶有限公司");
		CustomerComunicateTypeActivity type = openRecordType(info);
		click(type, R.id.item_create_comunicate);
		CreateComunicateActivity record = open(type, CreateComunicateActivity.class);
		JobTestSupport.visibleTexts(record.getWindow().getDecorView());
		assertDrawn(record.findViewById(R.id.imgbtn_take_photo), R.drawable.reply_take_photo, "拍照", 48);
		assertDrawn(record.findViewById(R.id.imgbtn_get_photo), R.drawable.reply_get_photo, "从相册选择", 48);
		((EditText) record.findViewById(R.id.edit_input)).setText("送去两款新茶样品");
		click(record, R.id.view_title_right);
		awaitFinished(record);
		// 王建国 has no picture of his own: his row shows the contact placeholder left of his name
		CustomerListActivity list = openList(tabs);
		tapRow(list, "余杭绿源茶叶有限公司");
		CustomerInfoActivity page = awaitOpen(list, CustomerInfoActivity.class);
		awaitShown(page, "送去两款新茶样品");
		assertDrawn(page.findViewById(R.id.img_avatar), R.drawable.default_avatar, "王建国", 40);
	}

	/** The view, laid out and shown at least dp square, draws that picture and is named by the description. */
	private static void assertDrawn(android.view.View view, int picture, String description, int dp) {
		int edge = (int) (dp * view.getResources().getDisplayMetrics().density);
		assertTrue(view.isShown() && view.getWidth() >= edge && view.getHeight() >= edge);
		assertEquals(picture, shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId());
		assertEquals(description, view.getContentDescription());
	}

	/** Once the record's text shows on the laid-out screen: its two pictures, drawn from their files (30 and 40 px cut square), not the placeholder. */
	private static void awaitPictures(final Activity screen) throws Exception {
		awaitShown(screen, "送去两款新茶样品");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				android.view.ViewGroup tiles = (android.view.ViewGroup) com.garsadex.pocket.legwork.activity.LegworkJobsTest.first(
						screen.getWindow().getDecorView(), com.garsadex.pocket.uin.widget.FlexiblePictureLayout.class).getChildAt(0);
				String drawn = JobTestSupport.visibleTexts(screen.getWindow().getDecorView());
				for (int i = 0; i < tiles.getChildCount(); i++) {
					android.widget.ImageView tile = (android.widget.ImageView) tiles.getChildAt(i);
					android.graphics.drawable.Drawable d = tile.getDrawable();
					if (d instanceof android.graphics.drawable.TransitionDrawable) {
						d = ((android.graphics.drawable.TransitionDrawable) d).getDrawable(1);
					}
					// the placeholder (default_image) is 48 px
					drawn += " " + (tile.isShown() && tile.getWidth() > 0 ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() : 0);
				}
				return drawn.endsWith(" 30 40");
			}
		});
	}

	/** A picture as the gallery picker hands back its compressed copy. */
	private static com.garsadex.pocket.utils.BitmapUtils.CompResult picture(Activity screen, String name, int width) throws Exception {
		java.io.File photo = new java.io.File(screen.getCacheDir(), name);
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		return com.garsadex.pocket.utils.BitmapUtils.standarCompressToCache(photo.getPath());
	}

	@Test
	public void photosAreAttachedToACustomerRenamedAndDeleted() throws Exception {
		final long sid = create("星河贸易");
		CustomerInfoActivity info = openInfo(tabs, sid);
		click(info, R.id.photoandattachment_container);
		final CustmerPhotoAttachmentActivity page = open(info, CustmerPhotoAttachmentActivity.class);
		settle();
		Intent picked = new Intent();
		picked.putParcelableArrayListExtra("extra_photo_comp_result", new ArrayList<com.garsadex.pocket.utils.BitmapUtils.CompResult>(
				java.util.Arrays.asList(picture(page, "shop.png", 64), picture(page, "desk.png", 80))));
		page.onActivityResult(1003, Activity.RESULT_OK, picked);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(2).equals(com.garsadex.pocket.common.service.AttachmentService.queryCount(0, sid).data);
			}
		});
		// A row's menu renames the photo, then deletes it once confirmed.
		final android.widget.ListView rows = ((com.garsadex.pocket.uin.common.FloatingFreePullListView) page.findViewById(R.id.list_view)).getRefreshableView();
		final android.view.View[] found = new android.view.View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				rows.measure(0, 0);
				rows.layout(0, 0, 480, 800);
				for (int i = 0; i < rows.getChildCount() && found[0] == null; i++) {
					found[0] = rows.getChildAt(i).findViewById(R.id.img_controll);
				}
				return found[0] != null;
			}
		});
		android.view.View menu = found[0];
		menu.performClick();
		((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items))
				.getChildAt(1).performClick();
		JobTestSupport.idleMain();
		com.garsadex.pocket.uin.widget.dialog.InputDoubleDialog name =
				(com.garsadex.pocket.uin.widget.dialog.InputDoubleDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		name.getEditText().setText("门头照");
		name.findViewById(R.id.base_form_dialog_confirm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (com.garsadex.pocket.cloud.vo.CloudLineVo vo
						: com.garsadex.pocket.common.service.AttachmentService.queryAttachments(0, sid, 0, 15).data) {
					if ("门头照".equals(vo.name)) {
						return true;
					}
				}
				return false;
			}
		});
		menu.performClick();
		((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items))
				.getChildAt(2).performClick();
		clickLatestDialogPositive();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(1).equals(com.garsadex.pocket.common.service.AttachmentService.queryCount(0, sid).data);
			}
		});
	}

	@Test
	public void customersOthersLetMeSeeAreFilteredByMember() throws Exception {
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER,
				new Long[] { 10002L, 10003L }, 10001L);

		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		settle();
		JobTestSupport.idleMainFor(1000);   // past the double-tap guard
		((android.view.View) withText(list.getWindow().getDecorView(), list.getString(R.string.customer_could_scan)).getParent()).performClick();
		org.robolectric.android.controller.ActivityController<CustomerCopyToMeActivity> shown =
				Robolectric.buildActivity(CustomerCopyToMeActivity.class, awaitStarted(list)).setup();
		final CustomerCopyToMeActivity copied = shown.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return copied.customerVos.size() == 3;
			}
		});
		// The member column offers one colleague; the chooser hands back 张伟, whose customer alone stays.
		withText(copied.getWindow().getDecorView(), copied.getString(R.string.all_member)).performClick();
		android.view.View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(JobTestSupport.visibleTexts(popup).contains(copied.getString(R.string.select_single_contact)));
		((android.view.View) withText(popup, copied.getString(R.string.select_single_contact)).getParent()).performClick();
		awaitStarted(copied);
		com.garsadex.pocket.MoaApplication.getInstance().getContactSelection().addContact(
				com.garsadex.pocket.roster.service.ContactService.getContact(10003L));
		shown.newIntent(new Intent().putExtra("has_choose_type", 1));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return copied.customerVos.size() == 1 && "宁波海东贸易有限公司".equals(copied.customerVos.get(0).name);
			}
		});
	}

	@Test
	public void memberSeesTheCustomersTheAdminLetsHerView() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin = openAdmin(open(tabs, CustomerListActivity.class));
		click(admin, R.id.customer_recode);
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity> shown =
				Robolectric.buildActivity(com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity.class, nextStarted(admin)).setup();
		// 添加成员 李娜, then her row picks 张伟 as the one she may view.
		final android.widget.ListView rows = addMember(shown, "销售部", "李娜");
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		shown.newIntent(chooseIn(shown.get(), "研发部", "张伟"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).equals("[李娜, 可查看：, 张伟]");
			}
		});

		// 李娜 on her own phone: the customers she may view come from the server.
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		DaoProvider.getDao(com.garsadex.pocket.legwork.pojo.LegWorkPermission.class).deleteBuilder().delete();
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		settle();
		JobTestSupport.idleMainFor(1000);   // past the double-tap guard
		((android.view.View) withText(list.getWindow().getDecorView(), list.getString(R.string.customer_could_scan)).getParent()).performClick();
		final CustomerCopyToMeActivity viewable = Robolectric.buildActivity(CustomerCopyToMeActivity.class, awaitStarted(list)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(viewable.getWindow().getDecorView());
				return shown.contains("宁波海东贸易有限公司") && shown.contains("申请查看权限");
			}
		});
	}

	/** On 查看权限记录: 添加成员, the one in that department; returns the list once it shows the member. */
	private static android.widget.ListView addMember(
			org.robolectric.android.controller.ActivityController<com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity> shown,
			String department, final String member) throws Exception {
		click(shown.get(), R.id.view_title_right);
		((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0).performClick();
		shown.newIntent(chooseIn(shown.get(), department, member));
		final android.widget.ListView rows = (android.widget.ListView) shown.get().findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).contains(member);
			}
		});
		return rows;
	}

	/** 客户 → 可查看的客户 on this user's phone; returns the list, which has started the next screen. */
	private static CustomerListActivity couldScan(String account, String password) throws Exception {
		MoaFragmentTabActivity tabs = openTabs(account, password);
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		settle();
		JobTestSupport.idleMainFor(1000);   // past the double-tap guard
		((android.view.View) withText(list.getWindow().getDecorView(), list.getString(R.string.customer_could_scan)).getParent()).performClick();
		return list;
	}

	@Test
	public void anApprovedApplicationLetsHerSeeOthersCustomers() throws Exception {
		create("星河贸易");
		// 李娜 may view no one's: the hint offers to apply, and the admin refuses
		assertEquals("申请权限[权限类型, 客户查看权限, 审批人, 负责人审批, ]", WorkflowHomeTest.applyFromHint(
				couldScan("lina@garsadex.example", "Lina@2024"), CreateOutattendResultApplyActivity.class, "了解客户情况"));
		WorkflowHomeTest.decide(tasks, WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo),
				"李娜的开通权限", "请写明要看哪些客户", R.string.workflow_refuse);
		// 我发起的 → the refused one → 修改: the right she asked for, sent again; the admin sees it and agrees
		WorkflowMainActivity home = WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.mine(home, "开通权限：已拒绝");
		final NewWorkFlowApprovalActivity refused = WorkflowHomeTest.approval(tasks, home, "开通权限：已拒绝");
		WorkflowHomeTest.row(refused, refused.getString(R.string.modify));
		assertTrue(JobTestSupport.visibleTexts(refused.getWindow().getDecorView()).contains("\n拒绝理由：请写明要看哪些客户"));
		withText(refused.findViewById(R.id.ll_modify_layout), refused.getString(R.string.modify)).performClick();
		assertEquals("[权限类型, 客户查看权限, 审批人, 负责人审批, 了解客户情况]",
				WorkflowHomeTest.send(open(refused, NewNotifyPrivilegeActivity.class), "跟进东湖精工、滨江冷链两家客户"));
		WorkflowHomeTest.row(WorkflowHomeTest.agree(tasks, WorkflowHomeTest.home("admin@garsadex.example", "Admin@123",
				TaskType.todo), "李娜的开通权限"), "权限类型：客户查看权限");
		Intent opened = awaitStarted(couldScan("lina@garsadex.example", "Lina@2024"));
		assertEquals(CustomerCopyToMeActivity.class.getName(), opened.getComponent().getClassName());
		final CustomerCopyToMeActivity viewable = Robolectric.buildActivity(CustomerCopyToMeActivity.class, opened).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(viewable.getWindow().getDecorView()).contains("星河贸易");
			}
		});
	}

	/** In the chooser the screen opened: the department's row, its member's row, then confirm; returns what comes back. */
	private static Intent chooseIn(Activity from, String department, String member) throws Exception {
		Activity chooser = open(from, com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity.class);
		com.garsadex.pocket.IM.activity.refact.ChatJobsTest.pick(chooser, department);
		Activity members = open(chooser, com.garsadex.pocket.roster.activity.CoStructActivity.class);
		com.garsadex.pocket.IM.activity.refact.ChatJobsTest.pick(members, member);
		members.findViewById(R.id.choose_confirm).performClick();
		return awaitStarted(members);
	}

	private static long createWithMobile(String name, String mobile) throws Exception {
		Customer c = new Customer();
		c.name = name;
		Customer.CusContact contact = new Customer.CusContact();
		contact.name = name + "联系人";
		contact.mobiles = java.util.Arrays.asList(mobile);
		c.contacts = new ArrayList<Customer.CusContact>(java.util.Arrays.asList(contact));
		Await await = new Await();
		CustomerService.createCustomer(c, false, await);
		return ((CustomerSaveResult) await.await().data).sid;
	}

	private static void clickLatestDialogPositive() {
		JobTestSupport.idleMain();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
	}

	@Test
	public void massTextingNeedsAPackageThenTextsMyCustomers() throws Exception {
		createWithMobile("星河贸易", "13900000001");
		createWithMobile("明远科技", "13900000002");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		final CustomerListActivity list = open(tabs, CustomerListActivity.class);
		click(list, R.id.view_title_right);
		android.view.ViewGroup menu = (android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		// Unpaid (as the stand-in starts): the menu's mass texting opens the buy hint.
		menu.getChildAt(3).performClick();
		Activity hint = Robolectric.buildActivity(com.garsadex.pocket.uin.common.HintActivity.class, awaitStarted(list)).setup().get();
		assertEquals("企业尚未购买短信群发\n你可以在应用商店购买短信包", text(hint));

		// The company buys 100 texts in the store (the test's own call pays); the account forbids one word.
		JobTestSupport.buyInStore(server.get(), "11", 100);
		CustomerHandlers.of(server.get()).setSmsRules("【加萨德】", 50, "发票");
		menu.getChildAt(3).performClick();
		final CustmFilterMassTextingActivity filter = Robolectric
				.buildActivity(CustmFilterMassTextingActivity.class, awaitStarted(list)).setup().get();
		settle();
		click(filter, R.id.view_title_right);
		final CustmsSelectedActivity selected = open(filter, CustmsSelectedActivity.class);
		final android.widget.LinearLayout root = (android.widget.LinearLayout) ((android.view.ViewGroup) selected.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ListView) root.getChildAt(2)).getCount() == 2;
			}
		});
		root.getChildAt(1).performClick();
		final CustmMassTextingActivity texting = Robolectric
				.buildActivity(CustmMassTextingActivity.class, awaitStarted(selected)).setup().get();

		// A forbidden word stops the texting with a note; without it, the count is confirmed and sent.
		texting.messageInput.setText("本周开具发票");
		click(texting, R.id.view_title_right);
		settle();
		assertFalse(texting.isFinishing());
		texting.messageInput.setText("新品上市, 欢迎来电");
		click(texting, R.id.view_title_right);
		settle();
		clickLatestDialogPositive();
		awaitFinished(texting);
		Await left = new Await();
		com.garsadex.pocket.customer.service.CustomerService2.getRemainingSmsCount(left, true);
		assertEquals(98L, left.await().data);
	}

	private static String text(Activity hint) {
		return ((android.widget.TextView) hint.findViewById(R.id.hint_text)).getText() + "\n"
				+ ((android.widget.TextView) hint.findViewById(R.id.hint_bottom_text)).getText();
	}

	@Test
	public void massTextingUnboughtSendsAMemberToTheAdmin() throws Exception {
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		click(list, R.id.view_title_right);
		((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(3).performClick();
		Activity hint = Robolectric.buildActivity(com.garsadex.pocket.uin.common.HintActivity.class, awaitStarted(list)).setup().get();
		assertEquals("企业尚未购买短信群发\n购买短信包后即可向客户群发短信，请联系 王建国（管理员）去应用商店购买短信包", text(hint));
		// The admin's name with its note is the link to a chat with him.
		android.text.Spanned bottom = (android.text.Spanned) ((android.widget.TextView) hint.findViewById(R.id.hint_bottom_text)).getText();
		android.text.style.ClickableSpan[] link = bottom.getSpans(0, bottom.length(), android.text.style.ClickableSpan.class);
		assertEquals("王建国（管理员）", bottom.subSequence(bottom.getSpanStart(link[0]), bottom.getSpanEnd(link[0])).toString());
	}

	@Test
	public void newSalesOppTakesTheExistingCustomerChosenOnTheSimilarScreen() throws Exception {
		long sid = create("星河贸易");
		tabs.startActivity(new Intent(tabs, com.garsadex.pocket.salesopp.activity.SalesOppActivity.class));
		Activity opps = open(tabs, com.garsadex.pocket.salesopp.activity.SalesOppActivity.class);
		android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) opps.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.salesopp.activity.OppNewActivity> opp =
				Robolectric.buildActivity(com.garsadex.pocket.salesopp.activity.OppNewActivity.class, nextStarted(opps)).setup();
		// The customer row opens the picker, whose 新建客户 names a customer that already exists.
		field(opp.get(), "客户").performClick();
		Activity picker = Robolectric.buildActivity(CustomerListSelectActivity.class, nextStarted(opp.get())).setup().get();
		android.widget.ListView customers = (android.widget.ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		customers.getAdapter().getView(0, null, customers).performClick();
		final CustomerNewActivity form = open(picker, CustomerNewActivity.class);
		form.addTravelTv.setValue("星河贸易");
		click(form, R.id.view_title_right);
		SimilarCustomerActivity pick = awaitOpen(form, SimilarCustomerActivity.class);
		android.widget.ListView rows = (android.widget.ListView) pick.findViewById(R.id.lv_customer_existed);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		assertEquals("选择该客户", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.tv_choose_it)).getText().toString());
		rows.getChildAt(1).findViewById(R.id.tv_choose_it).performClick();
		opp.newIntent(nextStarted(pick));
		((EditText) field(opp.get(), "机会名称")).setText("年度采购");
		withText(opp.get().getWindow().getDecorView(), "保存").performClick();
		awaitFinished(opp.get());
		assertEquals(sid, DaoProvider.getDao(com.garsadex.pocket.salesopp.pojo.SalesOpp.class).queryForAll().get(0).custSid);
		assertEquals(1, CustomerDaoImpl.dao.queryAll().size());
	}

	/** The customer list as a user opens it: APP tab, then the 客户 app. */
	private static CustomerListActivity openList(MoaFragmentTabActivity tabs) throws Exception {
		com.garsadex.pocket.workflow.activity.WorkflowHomeTest.startApp(tabs, "客户");
		return open(tabs, CustomerListActivity.class);
	}

	/** Waits until the screen, laid out, shows the text. */
	private static void awaitShown(final Activity screen, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(screen.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** The list menu's 新建, filled with the name (and on each row named, the value after it: typed, or on a tag row picked) and saved; the list gets the form's result. */
	private static void newCustomer(CustomerListActivity list, String name, String... rowsAndValues) throws Exception {
		click(list, R.id.view_title_right);
		((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(1).performClick();
		CustomerNewActivity form = open(list, CustomerNewActivity.class);
		form.addTravelTv.setValue(name);
		for (int i = 0; i < rowsAndValues.length; i += 2) {
			awaitShown(form, rowsAndValues[i]);
			android.view.View row = withText(form.getWindow().getDecorView(), rowsAndValues[i]);
			EditText value = (EditText) ((android.view.View) row.getParent()).findViewById(R.id.form_value);
			if (value.isEnabled()) {
				value.setText(rowsAndValues[i + 1]);
				continue;
			}
			JobTestSupport.tapOn(row);
			withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), rowsAndValues[i + 1]).performClick();
		}
		click(form, R.id.view_title_right);
		awaitFinished(form);
		shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void newCustomerShowsInTheListItWasMadeFrom() throws Exception {
		// the admin has no customers yet: his list reads 暂无内容 until he makes one
		CustomerListActivity list = openList(tabs);
		awaitShown(list, "暂无内容");
		newCustomer(list, "滨江数字印务");
		awaitShown(list, "滨江数字印务");
		String shown = JobTestSupport.visibleTexts(list.getWindow().getDecorView());
		assertFalse(shown, shown.contains("暂无内容"));
	}

	@Test
	public void salesOppMadeByAColleagueShowsToWhoMayViewHers() throws Exception {
		// the admin lets 张伟 view 李娜's sales opportunities
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE,
				new Long[] { 10002L }, 10003L);
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		create("滨江数字印务");
		newSalesOpp(tabs, "园区安防升级", "滨江数字印务");
		zhangweiViews("园区安防升级");
	}

	/** 张伟 logs in: his own (the stand-in's) under 销售机会, the one named under 可查看的销售机会. */
	private static void zhangweiViews(String opp) throws Exception {
		Activity opps = awaitSalesOpp(openTabs("zhangwei@garsadex.example", "Zw@12345"), "办公系统年度采购");
		withText(opps.getWindow().getDecorView(), "可查看的销售机会").performClick();
		awaitShown(Robolectric.buildActivity(com.garsadex.pocket.salesopp.activity.MySalesOppListActivity.class, awaitStarted(opps)).setup().get(), opp);
	}

	/** APP → 销售机会 → 新建销售机会, named, for the customer picked (when given), and saved. */
	private static void newSalesOpp(MoaFragmentTabActivity tabs, String name, String... customer) throws Exception {
		save(newSalesOppForm(tabs, customer), name);
	}

	/** APP → 销售机会 → 新建销售机会, for the customer picked (when given). */
	private static Activity newSalesOppForm(MoaFragmentTabActivity tabs, String... customer) throws Exception {
		Activity opps = awaitSalesOpp(tabs, "新建销售机会");
		withText(opps.getWindow().getDecorView(), "新建销售机会").performClick();
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.salesopp.activity.OppNewActivity> shown =
				Robolectric.buildActivity(com.garsadex.pocket.salesopp.activity.OppNewActivity.class, nextStarted(opps)).setup();
		Activity opp = shown.get();
		for (String c : customer) {
			field(opp, "客户").performClick();
			Activity picker = open(opp, CustomerListSelectActivity.class);
			tapRow(picker, c);
			shown.newIntent(nextStarted(picker));
		}
		return opp;
	}

	/** The sales opportunity form named and saved. */
	private static void save(Activity opp, String name) throws Exception {
		((EditText) field(opp, "机会名称")).setText(name);
		withText(opp.getWindow().getDecorView(), "保存").performClick();
		awaitFinished(opp);
	}

	@Test
	public void aNewSalesOppTheStandInRefusesStaysOnItsForm() throws Exception {
		create("星河贸易");
		Activity form = newSalesOppForm(tabs, "星河贸易");
		refusedSave(form, "园区安防升级");
	}

	@Test
	public void aSalesOppEditTheStandInRefusesStaysOnItsForm() throws Exception {
		create("星河贸易");
		newSalesOpp(tabs, "园区安防升级", "星河贸易");
		Activity opps = awaitSalesOpp(tabs, "园区安防升级");
		tapRow(opps, "园区安防升级");
		Activity detail = awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class);
		withText(detail.getWindow().getDecorView(), "修改销售机会").performClick();
		refusedSave(awaitOpen(detail, com.garsadex.pocket.salesopp.activity.OppEditActivity.class), "园区安防二期");
	}

	/** The stand-in refuses the form's 保存: it tells so and stays; accepted again, 保存 saves. */
	private void refusedSave(final Activity form, String name) throws Exception {
		((EditText) field(form, "机会名称")).setText(name);
		refusedTap(form, withText(form.getWindow().getDecorView(), "保存"), com.garsadex.pocket.common.codes.ActionCodes.SALES_OPP_SAVE);
		save(form, name);
	}

	/** While the stand-in refuses the action, the form's button tells the server's error and the form stays; then it accepts again. */
	private void refusedTap(final Activity form, android.view.View button, int action) throws Exception {
		server.Handler kept = JobTestSupport.refuse(server.get(), action);
		final int toasts = ShadowToast.shownToastCount();
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts || form.isFinishing();
			}
		});
		assertEquals("操作失败（错误码 -1006）", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		server.get().register(action, true, kept);
	}

	@Test
	public void aCustomerTheStandInRefusesStaysOnItsForm() throws Exception {
		CustomerListActivity list = openList(tabs);
		IntentLauncher.CustomerNavigator.openNewCustomerForResult(list);
		CustomerNewActivity form = open(list, CustomerNewActivity.class);
		form.addTravelTv.setValue("星河贸易");
		refusedTap(form, form.findViewById(R.id.view_title_right), com.garsadex.pocket.common.codes.ActionCodes.CUSTOMER_SAVE);
		assertEquals(0, CustomerDaoImpl.dao.queryAll().size());
		click(form, R.id.view_title_right);
		awaitFinished(form);
		long sid = shadowOf(form).getResultIntent().getLongExtra("extra_custm_sid_created", 0);
		// an edit it refuses leaves the phone's copy as it was
		CustomerUpdateActivity update = openUpdate(openInfo(tabs, sid));
		android.view.ViewGroup fields = (android.view.ViewGroup) ((android.view.ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) fields.getChildAt(1)).setText("文三路");
		refusedTap(update, fields.getChildAt(5), com.garsadex.pocket.common.codes.ActionCodes.CUSTOMER_SAVE);
		assertEquals("", CustomerService.getCustomer(sid).addr);
		edit(update, 1, "文三路");
		assertEquals("文三路", CustomerService.getCustomer(sid).addr);
	}

	/** The field beside its label on the sales opportunity form. */
	private static android.view.View field(Activity form, String label) {
		return ((android.view.ViewGroup) withText(form.getWindow().getDecorView(), label).getParent()).getChildAt(1);
	}

	/** Taps the row of the screen's list that shows the text, laid out on screen. */
	private static void tapRow(Activity screen, String text) throws Exception {
		awaitShown(screen, text);
		android.view.View row = withText(screen.getWindow().getDecorView(), text);
		while (!(row.getParent() instanceof android.widget.ListView)) {
			row = (android.view.View) row.getParent();
		}
		android.widget.ListView list = (android.widget.ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	@Test
	public void salesOppsOfADepartmentShowToWhoMayViewIt() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		create("嘉兴电商仓储");
		newSalesOpp(tabs, "嘉兴电商仓储改造", "嘉兴电商仓储");
		// the admin: 销售机会 → 管理 → 查看权限记录, 添加成员 张伟, whose row ticks 销售部 (李娜's)
		Activity opps = awaitSalesOpp(openTabs("admin@garsadex.example", "Admin@123"), "新建销售机会");
		withText(opps.getWindow().getDecorView(), opps.getString(R.string.manager)).performClick();
		Activity admin = open(opps, com.garsadex.pocket.acl.activity.SalesPermissionActivity.class);
		click(admin, R.id.look_recode);
		zhangweiMayViewSales(admin);
		zhangweiViews("嘉兴电商仓储改造");
	}

	/** On 查看权限记录 the admin opened: 添加成员 张伟, whose row ticks 销售部 (李娜's). */
	private static void zhangweiMayViewSales(Activity admin) throws Exception {
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity> shown =
				Robolectric.buildActivity(com.garsadex.pocket.acl.activity.LegWrkPermissionRecordActivity.class, nextStarted(admin)).setup();
		final android.widget.ListView rows = addMember(shown, "研发部", "张伟");
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		final com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity chooser = Robolectric.buildActivity(
				com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity.class, awaitStarted(shown.get())).setup().get();
		awaitShown(chooser, "销售部");
		((android.view.View) withText(chooser.getWindow().getDecorView(), "销售部").getParent().getParent()).findViewById(R.id.check_choose).performClick();
		chooser.findViewById(R.id.choose_confirm).performClick();
		shown.newIntent(nextStarted(chooser));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).equals("[张伟, 可查看：, 销售部]");
			}
		});
	}

	@Test
	public void customersOfADepartmentShowToWhoMayViewThem() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		CustomerListActivity hers = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		awaitShown(hers, "上海青禾餐饮管理有限公司");
		newCustomer(hers, "绍兴纺织印染");
		awaitShown(zhangweiViewsSales(), "绍兴纺织印染");
	}

	/** The admin: 客户 → 管理 → 查看权限记录, 添加成员 张伟, whose row ticks 销售部; then 张伟 on his own phone: 客户 → 可查看的客户. */
	private static CustomerCopyToMeActivity zhangweiViewsSales() throws Exception {
		com.garsadex.pocket.acl.activity.CustomerPermissionActivity admin = openAdmin(openList(openTabs("admin@garsadex.example", "Admin@123")));
		click(admin, R.id.customer_recode);
		zhangweiMayViewSales(admin);
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		DaoProvider.getDao(com.garsadex.pocket.legwork.pojo.LegWorkPermission.class).deleteBuilder().delete();
		return Robolectric.buildActivity(CustomerCopyToMeActivity.class,
				awaitStarted(couldScan("zhangwei@garsadex.example", "Zw@12345"))).setup().get();
	}

	@Test
	public void herPlacedCustomersAreMarkedOnTheCustomerMapOfHerNewPhone() throws Exception {
		JobTestSupport.buyInStore(server.get(), "24", 1);   // 客户地图
		placeTwoApart();
		// her new phone: APP → 客户 → 客户地图
		awaitMarkers(openMap(openList(openTabs("lina@garsadex.example", "Lina@2024"))));
	}

	@Test
	public void whoMayViewHerCustomersSeesTheLocatedOnesOnTheCustomerMap() throws Exception {
		JobTestSupport.buyInStore(server.get(), "24", 1);   // 客户地图
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		placeTwoApart();
		awaitMarkers(openMap(zhangweiViewsSales()));
	}

	/** The list's 客户地图 button, once it shows: the map it opens. */
	private static CustomerMapModelActivity openMap(CustomerListActivity list) throws Exception {
		awaitShown(list, "客户地图");
		((android.view.View) withText(list.getWindow().getDecorView(), "客户地图").getParent()).performClick();
		return awaitOpen(list, CustomerMapModelActivity.class);
	}

	/** Waits until the map shows the markers of 李娜's two placed customers, by their names. */
	private static void awaitMarkers(CustomerMapModelActivity map) throws Exception {
		final com.amap.api.maps.AMap shown = ((com.amap.api.maps.MapView) ((android.view.ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getMap();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				java.util.List<String> titles = new ArrayList<String>();
				for (com.amap.api.maps.model.Marker marker : shown.getMapScreenMarkers()) {
					titles.add(marker.getTitle());
				}
				java.util.Collections.sort(titles);
				return titles.toString().equals("[学院路书店, 文三路数码城]");
			}
		});
	}

	@Test
	public void filterOffersEveryTagCategoryWhicheverFieldTheAdminTurnsOff() throws Exception {
		// the admin's categories 合作阶段 (numbered 1, as 地址 is) and 客户级别; 客户 → 管理 → 客户信息, 地址 off, 完成
		tagCategory("合作阶段", "洽谈中", "已签约");
		tagCategory("客户级别", "A级", "B级");
		turnOff("地址");
		// 李娜: 客户 → 筛选 offers both categories
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		String shown = JobTestSupport.visibleTexts(filterPopup(list, "客户级别"));
		assertTrue(shown, shown.contains("合作阶段"));
	}

	@Test
	public void customerPageCountsItsSalesOppsOnAFreshPhone() throws Exception {
		CustomerListActivity list = openList(openTabs("zhangwei@garsadex.example", "Zw@12345"));
		tapRow(list, "宁波海东贸易有限公司");
		awaitShown(awaitOpen(list, CustomerInfoActivity.class), "销售机会 (1)");
	}

	@Test
	public void salesOppDetailAndEditFormNameEachFieldAndTheCustomer() throws Exception {
		Activity opps = awaitSalesOpp(openTabs("zhangwei@garsadex.example", "Zw@12345"), "办公系统年度采购");
		tapRow(opps, "办公系统年度采购");
		Activity detail = awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class);
		String shown = JobTestSupport.visibleTexts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("[机会名称：办公系统年度采购\n客户：宁波海东贸易有限公司\n金额：120000元\n预计成交日期："));
		withText(detail.getWindow().getDecorView(), "修改销售机会").performClick();
		Activity edit = awaitOpen(detail, com.garsadex.pocket.salesopp.activity.OppEditActivity.class);
		shown = JobTestSupport.visibleTexts(edit.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("[客户, 宁波海东贸易有限公司, 机会名称, 办公系统年度采购, 金额(元), 120000, 销售阶段, , 预计成交时间, ")
				&& shown.endsWith(", 备注, , 保存, 修改销售机会]"));
		// with no 销售阶段 picked, the opportunity saves without one
		save(edit, "办公系统年度采购");
		tapRow(opps, "办公系统年度采购");
		awaitShown(awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class), "金额：120000元\n预计成交日期：");
	}

	/** APP → 销售机会, waiting for the row that shows the text. */
	private static Activity awaitSalesOpp(MoaFragmentTabActivity tabs, String text) throws Exception {
		com.garsadex.pocket.workflow.activity.WorkflowHomeTest.startApp(tabs, "销售机会");
		Activity opps = open(tabs, com.garsadex.pocket.salesopp.activity.SalesOppActivity.class);
		awaitShown(opps, text);
		return opps;
	}

	@Test
	public void myOwnCustomersComeFromTheServer() throws Exception {
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		awaitShown(openList(tabs), "宁波海东贸易有限公司");
	}

	@Test
	public void newCustomersTakeTheServersIdsAndLeaveColleaguesCustomersAlone() throws Exception {
		newCustomer(openList(tabs), "西溪湿地酒店");
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		CustomerListActivity list = openList(tabs);
		awaitShown(list, "宁波海东贸易有限公司");
		newCustomer(list, "钱塘精密机械");
		// 李娜's own customers on the server are still hers, and only hers
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		final CustomerListActivity hers = openList(tabs);
		awaitShown(hers, "上海青禾餐饮管理有限公司");
		String shown = JobTestSupport.visibleTexts(hers.getWindow().getDecorView());
		assertTrue(shown, shown.contains("杭州云帆科技有限公司") && !shown.contains("钱塘精密机械") && !shown.contains("西溪湿地酒店"));
	}

	@Test
	public void adminRestoresTheDeletedCustomerAndSalesOppToTheFollowerChosen() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		((android.support.v4.app.FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		JobTestSupport.idleMain();
		click(tabs, R.id.company_item);
		Activity company = open(tabs, com.garsadex.pocket.mine.activity.AdminCompanyActivity.class);
		click(company, R.id.retrieve_data);
		Activity retrieve = open(company, com.garsadex.pocket.mine.activity.RetrieveDataActivity.class);
		restore(retrieve, R.id.customers_deleted, com.garsadex.pocket.mine.activity.DeletedCustomerListActivity.class, "绍兴柯桥纺织有限公司");
		restore(retrieve, R.id.sales_deleted, com.garsadex.pocket.mine.activity.DeletedSalesListActivity.class, "纺织设备维保合同");

		// 张伟, the follower chosen, finds the customer and the sales opportunity in his lists
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		awaitShown(openList(tabs), "绍兴柯桥纺织有限公司");
		awaitSalesOpp(tabs, "纺织设备维保合同");
	}

	/**
	 * On 找回公司数据's deleted list of that row, showing the one named, opens its restore (tapped; for a
	 * sales opportunity, whose tap shows its details with its customer, pressed long), sets 张伟 as
	 * follower and restores; the list opened again shows none.
	 */
	private static void restore(Activity retrieve, int row, Class<? extends Activity> list, String name) throws Exception {
		click(retrieve, row);
		Activity deleted = open(retrieve, list);
		awaitShown(deleted, name);
		android.widget.ListView rows = (android.widget.ListView) deleted.findViewById(android.R.id.list);
		if (list == com.garsadex.pocket.mine.activity.DeletedSalesListActivity.class) {
			rows.performItemClick(rows.getChildAt(0), 0, 0);
			Activity detail = awaitOpen(deleted, com.garsadex.pocket.mine.activity.SalesDeleteDetailActivity.class);
			awaitShown(detail, "杭州云帆科技有限公司");
			// its 销售进程 and 预计成交时间 as the server keeps them
			String shown = JobTestSupport.visibleTexts(detail.getWindow().getDecorView());
			assertTrue(shown, shown.contains("谈判(80%)") && shown.contains(com.garsadex.pocket.utils.DateUtils.format(1767500000000L, "yyyy年M月d日")));
			rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		} else {
			rows.performItemClick(rows.getChildAt(0), 0, 0);
		}
		Intent in = shadowOf(deleted).getNextStartedActivityForResult().intent;
		org.robolectric.android.controller.ActivityController<? extends Activity> shown =
				Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in).setup();
		Activity restore = shown.get();
		assertTrue(JobTestSupport.visibleTexts(restore.getWindow().getDecorView()).contains("恢复“" + name + "”，需要重新指定跟进人"));
		click(restore, R.id.public_btn);
		android.app.Dialog followers = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		followers.findViewById(R.id.choose_item_row).performClick();
		shown.newIntent(chooseIn(restore, "研发部", "张伟"));
		assertEquals("张伟", ((android.widget.TextView) followers.findViewById(R.id.choose_item_content)).getText().toString());
		followers.findViewById(R.id.base_form_dialog_confirm).performClick();
		awaitFinished(restore);
		click(retrieve, row);
		awaitShown(open(retrieve, list), deleted.getString(R.string.mine_deleted_empty));
	}

	@Test
	public void aFollowUpRecordIsTheCustomersLastFollowUp() throws Exception {
		// the admin lets 张伟 view 李娜's customers; 李娜 has 客户跟进时间 (the test's own call pays); her 上海青禾 has no follow-up yet
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER,
				new Long[] { 10002L }, 10003L);
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		JobTestSupport.buyInStore(server.get(), "23", 1);
		com.garsadex.pocket.workflow.activity.WorkflowHomeTest.startApp(tabs, "客户");
		org.robolectric.android.controller.ActivityController<CustomerListActivity> shown =
				Robolectric.buildActivity(CustomerListActivity.class, nextStarted(tabs)).setup();
		CustomerListActivity list = shown.get();
		awaitShown(list, "上海青禾餐饮管理有限公司, 最后跟进：无");
		// 客户 row → 新建跟进记录 → 沟通记录, saved; back on 客户 the row reads today's
		tapRow(list, "杭州云帆科技有限公司");
		shown.pause().stop();
		CustomerComunicateTypeActivity type = openRecordType(awaitOpen(list, CustomerInfoActivity.class));
		click(type, R.id.item_create_comunicate);
		CreateComunicateActivity record = open(type, CreateComunicateActivity.class);
		((EditText) record.findViewById(R.id.edit_input)).setText("电话沟通续约");
		click(record, R.id.view_title_right);
		awaitFinished(record);
		shown.restart().resume();
		final String followed = "杭州云帆科技有限公司, 最后跟进：" + com.garsadex.pocket.utils.DateUtils.format(
				System.currentTimeMillis(), "yyyy-MM-dd", (java.util.TimeZone) null);
		awaitShown(list, followed);
		// first by follow-up time; not among those 7 days without one
		final android.view.View rows = list.getWindow().getDecorView();
		sortBy(list, "最新跟进", "按跟进时间排序");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(rows);
				return shown.contains(followed) && shown.indexOf(followed) < shown.indexOf("上海青禾餐饮管理有限公司, 最后跟进：无");
			}
		});
		sortBy(list, "最新跟进", "7天未跟进");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(rows);
				return shown.contains("上海青禾餐饮管理有限公司, 最后跟进：无") && !shown.contains("杭州云帆");
			}
		});
		// the same for 张伟 on his own phone
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		awaitShown(Robolectric.buildActivity(CustomerCopyToMeActivity.class,
				awaitStarted(couldScan("zhangwei@garsadex.example", "Zw@12345"))).setup().get(), followed);
	}

	@Test
	public void customersOpenInTheOrderOfTheirLastFollowUp() throws Exception {
		// under 最新跟进, 李娜's 杭州云帆 (followed up) comes before her newer 上海青禾 (never)
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		awaitShown(list, "上海青禾餐饮管理有限公司");
		String shown = JobTestSupport.visibleTexts(list.getWindow().getDecorView());
		assertTrue(shown, shown.contains("最新跟进") && shown.indexOf("杭州云帆科技有限公司") < shown.indexOf("上海青禾餐饮管理有限公司"));
	}

	@Test
	public void nearbyOfALocatedCustomerListsTheOtherWithItsDistance() throws Exception {
		tabs = placeTwoApart();
		// 客户 → 文三路数码城 → 附近客户
		CustomerListActivity list = openList(tabs);
		tapRow(list, "文三路数码城");
		CustomerInfoActivity info = awaitOpen(list, CustomerInfoActivity.class);
		awaitShown(info, "文三路数码城\n地址：杭州市西湖区文三路");
		awaitShown(info, "附近客户 (1)");
		JobTestSupport.tapOn(withText(info.getWindow().getDecorView(), "附近客户 (1)"));
		CustomerNearlyActivity nearby = awaitOpen(info, CustomerNearlyActivity.class);
		awaitShown(nearby, "学院路书店");
		String shown = JobTestSupport.visibleTexts(nearby.getWindow().getDecorView());
		assertTrue(shown, shown.contains("学院路书店, 我跟进, 杭州市西湖区学院路, 距离293米") && !shown.contains("文三路数码城"));
	}

	/** 李娜 logged in; her 文三路数码城 and 学院路书店 placed by her other phone about 280 m apart (in that order); this phone has neither yet. */
	private static MoaFragmentTabActivity placeTwoApart() throws Exception {
		MoaFragmentTabActivity tabs = openTabs("lina@garsadex.example", "Lina@2024");
		create("文三路数码城", new com.garsadex.pocket.common.pojo.MapPosition(30.2770, 120.1300, "杭州市西湖区文三路"));
		create("学院路书店", new com.garsadex.pocket.common.pojo.MapPosition(30.2790, 120.1320, "杭州市西湖区学院路"));
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		return tabs;
	}

	@Test
	public void closestToMeOrdersHerCustomersByTheirDistanceFromWhereSheStands() throws Exception {
		// 李娜 stands by 文三路数码城, placed by her other phone before 学院路书店 (which 最新跟进 lists first)
		System.setProperty(com.amap.api.location.AMapLocationClient.PROPERTY_LOCATION, "30.2771,120.1301");
		try {
			tabs = placeTwoApart();
			com.garsadex.pocket.workflow.activity.WorkflowHomeTest.startApp(tabs, "客户");
			org.robolectric.android.controller.ActivityController<CustomerListActivity> shown =
					Robolectric.buildActivity(CustomerListActivity.class, nextStarted(tabs)).setup();
			CustomerListActivity list = shown.get();
			awaitShown(list, "文三路数码城");
			sortBy(list, "最新跟进", "按与我当前位置的距离排序");
			final String nearest = "离我最近, 文三路数码城, 14米, , 学院路书店, 279米, , ";
			final android.view.View rows = list.getWindow().getDecorView();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return JobTestSupport.visibleTexts(rows).contains(nearest);
				}
			});
			// a customer without a place opened and closed: the list stays, in the same order
			tapRow(list, "上海青禾餐饮管理有限公司");
			shown.pause().stop();
			awaitOpen(list, CustomerInfoActivity.class).finish();
			shown.restart().resume();
			settle();
			String after = JobTestSupport.visibleTexts(rows);
			assertTrue(after, after.contains(nearest) && after.contains("上海青禾餐饮管理有限公司"));
		} finally {
			System.clearProperty(com.amap.api.location.AMapLocationClient.PROPERTY_LOCATION);
		}
	}

	@Test
	public void aFollowerAddedOnTheInfoPageGetsTheCustomerWithItsRecordsAndSalesOpps() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		CustomerListActivity list = openList(tabs);
		newCustomer(list, "临平精密轴承有限公司");
		newSalesOpp(tabs, "年度仓储外包", "临平精密轴承有限公司");
		// 客户 row → 新建跟进记录 → 沟通记录, then 跟进人 → + → 李娜 → 完成
		tapRow(list, "临平精密轴承有限公司");
		CustomerInfoActivity info = awaitOpen(list, CustomerInfoActivity.class);
		CustomerComunicateTypeActivity type = openRecordType(info);
		click(type, R.id.item_create_comunicate);
		CreateComunicateActivity record = open(type, CreateComunicateActivity.class);
		((EditText) record.findViewById(R.id.edit_input)).setText("电话确认仓储面积");
		click(record, R.id.view_title_right);
		awaitFinished(record);
		editFollowers(info, "+");
		// 李娜 on her phone: the customer in 客户, its record and its sales opportunity on its page
		CustomerListActivity hers = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		tapRow(hers, "临平精密轴承有限公司");
		CustomerInfoActivity page = awaitOpen(hers, CustomerInfoActivity.class);
		awaitShown(page, "销售机会 (1)");
		awaitShown(page, "电话确认仓储面积");
		// the admin takes her off (跟进人 → − → 李娜 → 完成): logged in again, her 客户 no longer lists it
		list = openList(openTabs("admin@garsadex.example", "Admin@123"));
		tapRow(list, "临平精密轴承有限公司");
		editFollowers(awaitOpen(list, CustomerInfoActivity.class), "\u2212");
		// (its first rows are the phone's; the server's list follows)
		awaitListed(openList(openTabs("lina@garsadex.example", "Lina@2024")), "杭州云帆科技有限公司", "临平精密轴承有限公司");
	}

	@Test
	public void aFollowerReadsTheCustomersNumberWebsiteAndNoteAndHerEditReachesTheOwner() throws Exception {
		CustomerInfoActivity info = newCustomerInfo("普陀沈家门水产冷库");
		edit(openUpdate(info), 2, "0580-3011223", "www.sjm-cold.example", "冷库二号库月底检修");
		editFollowers(info, "+");
		// 李娜 on her phone: its 详情 reads them; she changes the 备注
		CustomerListActivity hers = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		tapRow(hers, "普陀沈家门水产冷库");
		CustomerInfoActivity page = awaitOpen(hers, CustomerInfoActivity.class);
		awaitDetail(page, "0580-3011223", "www.sjm-cold.example", "冷库二号库月底检修");
		edit(openUpdate(page), 4, "二号库检修改到下月");
		// 王建国's 详情 reads her 备注
		CustomerListActivity list = openList(openTabs("admin@garsadex.example", "Admin@123"));
		tapRow(list, "普陀沈家门水产冷库");
		awaitDetail(awaitOpen(list, CustomerInfoActivity.class), "0580-3011223", "二号库检修改到下月");
	}

	@Test
	public void aViewerReadsTheCustomersWebsiteAndSortsByTheLastEdit() throws Exception {
		// the admin lets 张伟 view his customers, makes 宁海 then 普陀, gives 普陀 its 网址, then 宁海 its address
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER,
				new Long[] { 10001L }, 10003L);
		CustomerListActivity list = openList(tabs);
		newCustomer(list, "宁海长街蛏子合作社");
		newCustomer(list, "普陀沈家门水产冷库");
		tapRow(list, "普陀沈家门水产冷库");
		edit(openUpdate(awaitOpen(list, CustomerInfoActivity.class)), 3, "www.sjm-cold.example");
		tapRow(list, "宁海长街蛏子合作社");
		edit(openUpdate(awaitOpen(list, CustomerInfoActivity.class)), 1, "宁波市宁海县长街镇");
		// 张伟 on his phone: 可查看的客户 → 按修改时间排序 lists 宁海 first; 普陀's 详情 reads its 网址
		final CustomerCopyToMeActivity viewable = Robolectric.buildActivity(CustomerCopyToMeActivity.class,
				awaitStarted(couldScan("zhangwei@garsadex.example", "Zw@12345"))).setup().get();
		awaitShown(viewable, "普陀沈家门水产冷库");
		sortBy(viewable, viewable.getString(R.string.newly_update), viewable.getString(R.string.newly_update_details));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(viewable.getWindow().getDecorView());
				return shown.contains("普陀沈家门水产冷库") && shown.indexOf("宁海长街蛏子合作社") < shown.indexOf("普陀沈家门水产冷库");
			}
		});
		tapRow(viewable, "普陀沈家门水产冷库");
		awaitDetail(awaitOpen(viewable, CustomerInfoActivity.class), "www.sjm-cold.example");
	}

	/** 李娜 has logged in once (only such colleagues can be picked); the admin's 客户 → 新建 of that name, then its row's page. */
	private CustomerInfoActivity newCustomerInfo(String name) throws Exception {
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		CustomerListActivity list = openList(tabs);
		newCustomer(list, name);
		tapRow(list, name);
		return awaitOpen(list, CustomerInfoActivity.class);
	}

	/** On the edit page, the fields from that one on (地址 1, 编号 2, 网址 3, 备注 4) filled, then saved. */
	private static void edit(CustomerUpdateActivity update, int first, String... values) throws Exception {
		android.widget.LinearLayout fields = (android.widget.LinearLayout) ((android.view.ViewGroup) update.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < values.length; i++) {
			((EditText) fields.getChildAt(first + i)).setText(values[i]);
		}
		fields.getChildAt(5).performClick();
		awaitFinished(update);
	}

	/** The info page's 详情, once it shows each text. */
	private static Activity awaitDetail(CustomerInfoActivity info, String... texts) throws Exception {
		withText(info.getWindow().getDecorView(), info.getString(R.string.detail)).performClick();
		Activity detail = open(info, CustomerDetailActivity.class);
		for (String text : texts) {
			awaitShown(detail, text);
		}
		return detail;
	}

	@Test
	public void aFollowerPickedAgainIsListedOnce() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		tabs = openTabs("admin@garsadex.example", "Admin@123");
		CustomerListActivity list = openList(tabs);
		newCustomer(list, "普陀沈家门水产冷库");
		tapRow(list, "普陀沈家门水产冷库");
		CustomerInfoActivity info = awaitOpen(list, CustomerInfoActivity.class);
		// 跟进人 → + → 李娜 → 完成, then + again (李娜 ticked) → 张伟 → 完成
		withText(info.getWindow().getDecorView(), info.getString(R.string.follow_people)).performClick();
		org.robolectric.android.controller.ActivityController<ShowFollowmenActivity> page =
				Robolectric.buildActivity(ShowFollowmenActivity.class, nextStarted(info)).setup();
		android.view.View decor = page.get().getWindow().getDecorView();
		JobTestSupport.visibleTexts(decor);
		((android.view.View) withText(decor, "+").getParent()).performClick();
		page.newIntent(chooseIn(page.get(), "销售部", "李娜"));
		JobTestSupport.visibleTexts(decor);
		((android.view.View) withText(decor, "+").getParent()).performClick();
		page.newIntent(chooseIn(page.get(), "研发部", "张伟"));
		String shown = JobTestSupport.visibleTexts(decor);
		assertTrue(shown, shown.contains("李娜, 张伟") && shown.indexOf("李娜") == shown.lastIndexOf("李娜"));
	}

	/** On the info page: 跟进人, then "+" (李娜 picked in 销售部) or "−" (then 李娜's cell), then 完成. */
	private static void editFollowers(CustomerInfoActivity info, String sign) throws Exception {
		withText(info.getWindow().getDecorView(), info.getString(R.string.follow_people)).performClick();
		org.robolectric.android.controller.ActivityController<ShowFollowmenActivity> page =
				Robolectric.buildActivity(ShowFollowmenActivity.class, nextStarted(info)).setup();
		android.view.View decor = page.get().getWindow().getDecorView();
		JobTestSupport.visibleTexts(decor);
		((android.view.View) withText(decor, sign).getParent()).performClick();
		if (sign.equals("+")) {
			page.newIntent(chooseIn(page.get(), "销售部", "李娜"));
		} else {
			((android.view.View) withText(decor, "李娜").getParent()).performClick();
		}
		click(page.get(), R.id.view_title_right);
		awaitFinished(page.get());
	}

	/** On the list's sort column (its face showing that title), the option of that text. */
	private static void sortBy(CustomerListActivity list, String face, String option) {
		withText(list.getWindow().getDecorView(), face).performClick();
		android.view.View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		JobTestSupport.visibleTexts(popup);
		((android.view.View) withText(popup, option).getParent()).performClick();
	}

	@Test
	public void editedSalesOppKeepsTheCustomerPickedOnItsForm() throws Exception {
		tabs = openTabs("zhangwei@garsadex.example", "Zw@12345");
		create("钱塘精密机械");
		Activity opps = awaitSalesOpp(tabs, "办公系统年度采购");
		tapRow(opps, "办公系统年度采购");
		Activity detail = awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class);
		withText(detail.getWindow().getDecorView(), "修改销售机会").performClick();
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.salesopp.activity.OppEditActivity> edit = Robolectric.buildActivity(
				com.garsadex.pocket.salesopp.activity.OppEditActivity.class, awaitStarted(detail)).setup();
		// 客户 → the picked customer goes back to the open edit form, not to a new 新建销售机会
		field(edit.get(), "客户").performClick();
		Activity picker = open(edit.get(), CustomerListSelectActivity.class);
		tapRow(picker, "钱塘精密机械");
		Intent back = nextStarted(picker);
		assertEquals(com.garsadex.pocket.salesopp.activity.OppEditActivity.class.getName(), back.getComponent().getClassName());
		edit.newIntent(back);
		String shown = JobTestSupport.visibleTexts(edit.get().getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("[客户, 钱塘精密机械, 机会名称, 办公系统年度采购, "));
		withText(edit.get().getWindow().getDecorView(), "保存").performClick();
		awaitFinished(edit.get());
		// logged in again, the opportunity fetched anew names the customer picked
		opps = awaitSalesOpp(openTabs("zhangwei@garsadex.example", "Zw@12345"), "办公系统年度采购");
		tapRow(opps, "办公系统年度采购");
		awaitShown(awaitOpen(opps, com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity.class),
				"机会名称：办公系统年度采购\n客户：钱塘精密机械\n金额：120000元");
	}

	@Test
	public void salesOppWithoutACustomerIsNotSaved() throws Exception {
		// 新建: named and priced, 客户 left empty; 保存 says 请选择客户 and the form stays as typed
		Activity form = newSalesOppForm(tabs);
		((EditText) field(form, "金额(元)")).setText("50000");
		((EditText) field(form, "机会名称")).setText("园区安防升级");
		JobTestSupport.tapOn(withText(form.getWindow().getDecorView(), "保存"));
		assertEquals("请选择客户", ShadowToast.getTextOfLatestToast());
		settle();
		String shown = JobTestSupport.visibleTexts(form.getWindow().getDecorView());
		assertTrue(shown, !form.isFinishing() && shown.startsWith("[客户, , 机会名称, 园区安防升级, 金额(元), 50000, "));
		// nothing was sent: logged in again, his 销售机会 lists none
		Activity opps = awaitSalesOpp(openTabs("admin@garsadex.example", "Admin@123"), "新建销售机会");
		settle();
		shown = JobTestSupport.visibleTexts(opps.getWindow().getDecorView());
		assertFalse(shown, shown.contains("园区安防升级"));
	}

	@Test
	public void aNewPhonesCustomerChooserListsHerCustomersOfTheStandIn() throws Exception {
		// 李娜 on a new phone, 客户 never opened: 新建 → 客户 lists hers of the stand-in; one picked, 保存 gives the row
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		newSalesOpp(tabs, "云帆机房改造", "杭州云帆科技有限公司");
		awaitSalesOpp(tabs, "云帆机房改造");
		// the stand-in out of reach: the chooser lists what the phone has
		java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		probe.close();
		com.garsadex.pocket.connect.ConnectManager.setServerAddress("127.0.0.1", probe.getLocalPort());
		Activity form = newSalesOppForm(tabs);
		field(form, "客户").performClick();
		awaitShown(open(form, CustomerListSelectActivity.class), "上海青禾餐饮管理有限公司");
	}

	@Test
	public void aPullDownOnTheSortedListFetchesHerCustomersOfTheStandIn() throws Exception {
		// 李娜 on a new phone: 客户 → 按修改时间排序; 嘉兴 added for her on another phone shows after a pull-down, newest first
		final CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		awaitShown(list, "上海青禾餐饮管理有限公司");
		sortBy(list, "最新跟进", "按修改时间排序");
		awaitShown(list, "最新修改");
		com.garsadex.pocket.protobuf.PB_CdaCustomer added = new com.garsadex.pocket.protobuf.PB_CdaCustomer();
		added.name = "嘉兴南湖电商产业园";
		new com.garsadex.pocket.IM.activity.refact.PeerClient(server.get(), 10002L).request((short) 30,
				com.garsadex.pocket.common.codes.ActionCodes.CUSTOMER_SAVE, added.toByteArray());
		final com.garsadex.pocket.uin.common.PullListView pull = (com.garsadex.pocket.uin.common.PullListView) list.findViewById(R.id.list_view);
		pullDown(pull);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(list.getWindow().getDecorView());
				return shown.indexOf("嘉兴南湖电商产业园") >= 0 && shown.indexOf("嘉兴南湖电商产业园") < shown.indexOf("上海青禾餐饮管理有限公司")
						&& shown.indexOf("上海青禾餐饮管理有限公司") < shown.indexOf("杭州云帆科技有限公司");
			}
		});
		// the stand-in out of reach: the pull-down lists what the phone has and its spinner ends
		java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		probe.close();
		com.garsadex.pocket.connect.ConnectManager.setServerAddress("127.0.0.1", probe.getLocalPort());
		pullDown(pull);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.idleMain();
				return !pull.isPullRefreshing();
			}
		});
		awaitShown(list, "嘉兴南湖电商产业园");
	}

	/** A finger's drag down the list from its top, let go past the pull's threshold; the spinner shows. */
	private static void pullDown(com.uilib.pullrefresh.ui.PullToRefreshBase<?> pull) {
		android.view.View root = pull.getRootView();
		JobTestSupport.visibleTexts(root);
		int[] at = new int[2];
		pull.getLocationInWindow(at);
		float x = at[0] + pull.getWidth() / 2f, y = at[1] + 20;
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 40 * i, 0));
		}
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 250, android.view.MotionEvent.ACTION_UP, x, y + 400, 0));
		assertTrue(pull.isPullRefreshing());
	}

	@Test
	public void herCustomersTagsShowOnHerNewPhoneAndItsFilterPicksThem() throws Exception {
		taggedAndFiltered(herNewPhone("客户标签"));
	}

	@Test
	public void aCustomerMadeWithoutTheFilteredTagStaysOffTheFilteredList() throws Exception {
		herTaggedCustomers();
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		filterBy(list, "温岭泵业贸易公司", "台州椒江船舶配件", "已签约");
		// made from the list filtered by 已签约: one without a tag, then one with it
		newCustomer(list, "临海无标签客户");
		newCustomer(list, "临海已签约客户", "合作阶段", "已签约");
		awaitShown(list, "临海已签约客户");
		String shown = JobTestSupport.visibleTexts(list.getWindow().getDecorView());
		assertFalse(shown, shown.contains("临海无标签客户"));
	}

	/**
	 * 李娜's customers (herTaggedCustomers); her new phone (its store emptied), logged in again: 三门湾, saved without a
	 * tag or a contact, shows no such text on 详情; returns her list.
	 */
	private static CustomerListActivity herNewPhone(String none) throws Exception {
		herTaggedCustomers();
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		tapRow(list, "三门湾海产");
		Activity detail = awaitDetail(awaitOpen(list, CustomerInfoActivity.class), "三门湾海产");
		String shown = JobTestSupport.visibleTexts(detail.getWindow().getDecorView());
		assertFalse(shown, shown.contains(none));
		return list;
	}

	@Test
	public void whoMayViewHerCustomersReadsTheirTagsAndFiltersByThem() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		herTaggedCustomers();
		taggedAndFiltered(zhangweiViewsSales());
	}

	/**
	 * The admin's tag category 合作阶段 (洽谈中, 已签约); 李娜: 客户 → 新建 温岭泵业贸易公司 with 已签约 and 台州椒江船舶配件
	 * with 洽谈中 on the form's 合作阶段 row, each with its 联系人 (姓名 and 手机), and 三门湾海产 with neither.
	 */
	private static void herTaggedCustomers() throws Exception {
		tagCategory("合作阶段", "洽谈中", "已签约");
		CustomerListActivity list = openList(openTabs("lina@garsadex.example", "Lina@2024"));
		newCustomer(list, "温岭泵业贸易公司", "合作阶段", "已签约", "姓名", "温岭联系人", "手机", "13905761188");
		newCustomer(list, "台州椒江船舶配件", "合作阶段", "洽谈中", "姓名", "台州联系人", "手机", "13905762277");
		newCustomer(list, "三门湾海产");
	}

	/** The admin's tag category of that name with these tags, saved on the server. */
	private static void tagCategory(String name, String... tags) throws Exception {
		com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord record = new com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord();
		record.customerLabel = new com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabel(0, name);
		for (String tag : tags) {
			com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord child = new com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord();
			child.customerLabel = new com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabel(0, tag);
			child.isChild = true;
			record.childCustomerLabels.add(child);
		}
		Await saved = new Await();
		CustomerService.saveLabelRecord(record, saved);
		assertFalse(saved.await().isError);
	}

	/** On this list: 温岭's 详情 shows 客户标签 合作阶段 已签约; 筛选 by 已签约 lists 温岭 and not 台州, by 洽谈中 台州 and not 温岭. */
	private static void taggedAndFiltered(CustomerListActivity list) throws Exception {
		tapRow(list, "温岭泵业贸易公司");
		awaitDetail(awaitOpen(list, CustomerInfoActivity.class), "客户标签, 合作阶段, 已签约");
		filterBy(list, "温岭泵业贸易公司", "台州椒江船舶配件", "已签约");
		filterBy(list, "台州椒江船舶配件", "温岭泵业贸易公司", "已签约", "洽谈中");
	}

	/** The list's 筛选 tapped; its popup, once it shows the text. */
	private static android.view.View filterPopup(CustomerListActivity list, final String text) throws Exception {
		withText(list.getWindow().getDecorView(), list.getString(R.string.filter)).performClick();
		final android.view.View[] popup = new android.view.View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				android.widget.PopupWindow shown = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				popup[0] = shown == null || !shown.isShowing() ? null : shown.getContentView();
				return popup[0] != null && JobTestSupport.visibleTexts(popup[0]).contains(text);
			}
		});
		return popup[0];
	}

	/** The list's 筛选: under 合作阶段 each tag tapped (ticked, or unticked when it was), 确定; then awaitListed. */
	private static void filterBy(final CustomerListActivity list, final String listed, final String left, String... taps) throws Exception {
		android.view.View popup = filterPopup(list, "已签约");
		((android.view.View) withText(popup, "合作阶段").getParent()).performClick();
		for (String tag : taps) {
			// laid out again, so that the rows the last tap opened are found
			JobTestSupport.visibleTexts(popup);
			((android.view.View) withText(popup, tag).getParent()).performClick();
		}
		withText(popup, list.getString(R.string.confirm)).performClick();
		awaitListed(list, listed, left);
	}

	/** Waits until the list shows the one customer and not the other. */
	private static void awaitListed(final CustomerListActivity list, final String listed, final String left) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(list.getWindow().getDecorView());
				return shown.contains(listed) && !shown.contains(left);
			}
		});
	}

	@Test
	public void herCustomersContactsShowOnHerNewPhoneAndItsMassTextingCountsTheirNumbers() throws Exception {
		JobTestSupport.buyInStore(server.get(), "11", 100);   // 短信群发
		CustomerListActivity list = herNewPhone("联系人信息");
		withContact(list);
		// + → 短信群发 → 合作阶段：已签约 → 下一步
		click(list, R.id.view_title_right);
		((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(3).performClick();
		CustmFilterMassTextingActivity filter = awaitOpen(list, CustmFilterMassTextingActivity.class);
		tapRow(filter, "合作阶段：已签约");
		click(filter, R.id.view_title_right);
		awaitShown(awaitOpen(filter, CustmsSelectedActivity.class), "共1个客户，1个手机号");
	}

	@Test
	public void whoMayViewHerCustomersReadsTheirContacts() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		herTaggedCustomers();
		withContact(zhangweiViewsSales());
	}

	/** On this list: 温岭's 详情 shows 联系人信息 温岭联系人 13905761188. */
	private static void withContact(CustomerListActivity list) throws Exception {
		tapRow(list, "温岭泵业贸易公司");
		awaitDetail(awaitOpen(list, CustomerInfoActivity.class), "联系人信息", "温岭联系人", "13905761188");
	}
}
