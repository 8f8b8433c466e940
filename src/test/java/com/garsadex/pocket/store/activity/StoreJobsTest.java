/*
 * Drives the store screens end to end under Robolectric against a StandInServer rule: login,
 * product list, product detail, order, payment, and the account, services-in-use, invoice and
 * settings screens that paid products open. Screens are chained by taking the intent a screen
 * started from its shadow and building the next activity from it. Results go back through
 * receiveResult, or through newIntent where a screen hands back by starting its caller again.
 * Payment is completed on the server by the test itself, through StoreHandlers.markPaid or
 * JobTestSupport.buyInStore; the WeChat button alone leaves an order unpaid. StoreService.cache
 * holds module states for the whole process, so it is cleared after each test, and also in finally
 * blocks of tests that switch a paid state on.
 */
package com.garsadex.pocket.store.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.customer.activity.CustomerListActivity;
import com.garsadex.pocket.customer.activity.CustomerMapModelActivity;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.activity.LegWrkMainListActivity;
import com.garsadex.pocket.legwork.activity.LegwrkMapModelActivity;
import com.garsadex.pocket.legwork.activity.LegwrkStatisticsActivity;
import com.garsadex.pocket.store.activity.setting.ScaleTranslucentActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.store.activity.order.KeyPayActivity;
import com.garsadex.pocket.store.activity.order.OrderDetailsActivity;
import com.garsadex.pocket.store.activity.order.ProfessionalSubmitOrderActivity;
import com.garsadex.pocket.store.activity.order.SelectEnterpriseScaleActivity;
import com.garsadex.pocket.store.activity.order.GetContractSuccessActivity;
import com.garsadex.pocket.IM.activity.ChatAdapter;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.message.MessageFragment;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.store.activity.order.OrderListActivity;
import com.garsadex.pocket.store.activity.order.PayContactListActivity;
import com.garsadex.pocket.store.activity.order.PaymentActivity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.store.activity.order.SubmitOrderActivity;
import com.garsadex.pocket.storefunction.birthdaybless.activity.BirthdayBlessSettingActivity;
import com.garsadex.pocket.storefunction.birthdaybless.activity.BlessEditActivity;
import com.garsadex.pocket.storefunction.birthdaybless.activity.BirthdayListActivity;
import android.widget.GridView;
import com.garsadex.pocket.main.activity.UriJumper;
import com.garsadex.pocket.store.widget.ServiceRecommendView;
import android.net.Uri;
import com.garsadex.pocket.uin.common.FloatingFreePullListView;
import com.garsadex.pocket.store.activity.setting.InvoiceSettingActivity;
import com.garsadex.pocket.store.activity.setting.ProductStatusSettingActivity;
import com.garsadex.pocket.store.activity.setting.WorkReportBindSettingActivity;
import com.garsadex.pocket.uin.common.DirectSingleSelectActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreChooseIconActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreManageSettingActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreNewOrEditActivity;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.StoreFeatureChecker;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyStorePrivilegeActivity;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.cloud.activity.CloudMainListActivity;
import com.garsadex.pocket.cloud.activity.FileChooseActivity;
import com.garsadex.pocket.notify.activity.NotifyJobsTest;
import com.garsadex.pocket.ui.common.WebBrowserActivity;
import com.garsadex.pocket.utils.DateUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StoreHandlers;

/**
 * The store from the start: the product list, a product's detail, an order and its payment, which
 * stays unpaid (there is no payment service).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	/**
	 * JUnit builds a new test instance per test method, so each test gets its own rule object;
	 * server.get() is how tests reach its state to mark orders paid or set user data.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** The module states are kept for the whole process; each test starts with none known. */
	@After
	public void forgetModuleStates() {
		// Without this, a module a previous test bought would read as already bought in the next
		// one.
		StoreService.cache.clear();
	}

	/** Logs in through the login screen; returns the screen it opened next. */
	private static Intent logIn() throws Exception {
		return logIn("admin@garsadex.example", "Admin@123");
	}

	private static Intent logIn(String account, String password) throws Exception {
		// The returned intent is what the login screen started next; tests that need the main tabs
		// after a fresh login build MoaFragmentTabActivity from it.
		Intent started = JobTestSupport.logIn(account, password);
		return started;
	}

	/** The store list as the settings tab opens it, once it lists its products. */
	private static StoreMainListActivity openStore() throws Exception {
		// setup() runs the activity through create, start and resume, so the list starts loading
		// before the wait.
		final StoreMainListActivity store = Robolectric.buildActivity(StoreMainListActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends at five or more adapter rows, so callers can index into the list
				// and find products without waiting again.
				return ((ListView) store.findViewById(R.id.store_list)).getAdapter().getCount() >= 5;
			}
		});
		return store;
	}

	/** Clicks the product named in the store list and opens the detail screen it starts. */
	private static CommonStoreDetailActivity openProduct(StoreMainListActivity store, String name) {
		ListView list = (ListView) store.findViewById(R.id.store_list);
		// Only the first row whose item is a Product with exactly this name is clicked; rows
		// holding other item types are skipped. The name must be present, or no screen is started
		// and the checks below fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Product && name.equals(((Product) item).name)) {
				// getView builds a new row view, and clicking it fires that row's own listener,
				// which is what starts the detail screen.
				list.getAdapter().getView(i, null, list).performClick();
				break;
			}
		}
		// follow-style read with no wait: the detail screen is started synchronously by the click
		// above.
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals(CommonStoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(CommonStoreDetailActivity.class, detail).setup().get();
	}

	@Test
	public void aMemberWhoIsNotAStoreManagerIsSentToApply() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		CommonStoreDetailActivity detail = openProduct(openStore(), "生日祝福");
		final View headline = detail.findViewById(R.id.textViewHeadline);
		// The buy button is checked only after the headline shows, so the assertion reads the
		// state the screen holds once the headline is visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headline.getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(detail.findViewById(R.id.btn_store_buy).isEnabled());
		headline.performClick();
		Intent apply = shadowOf(detail).getNextStartedActivity();
		assertEquals(ApplyStorePrivilegeActivity.class.getName(), apply.getComponent().getClassName());
		// The getter's default of 0 makes a missing extra fail this check as well as a wrong one.
		assertEquals(-13L, apply.getLongExtra("extra_workflow_type_id", 0));

		// nor does the store list open the enterprise account for her, only her personal one
		StoreMainListActivity store = openStore();
		ListView list = (ListView) store.findViewById(R.id.store_list);
		// The account entry lives in the view of row 0 of the store list, so that row is built and
		// its button clicked directly.
		list.getAdapter().getView(0, null, list).findViewById(R.id.store_main_account).performClick();
		// The admin gets EnterpriseAccountActivity from the same button in
		// theStoreListOpensTheAccountAndMyCoupons; here the member must get the personal one.
		follow(store, PersonalAccountActivity.class);
	}

	/** As a store manager, opens the order screen of the product named from the store list. */
	private static SubmitOrderActivity openSubmit(String name) throws Exception {
		// the address book's sync (the contacts tab runs it); the server names the store managers
		assertEquals(0, StructureService.syncStructure());
		// The sync must report 0 before the store opens. Waiting below for the buy button to
		// enable is what shows the logged-in user counts as a store manager.
		CommonStoreDetailActivity detail = openProduct(openStore(), name);
		final View buy = detail.findViewById(R.id.btn_store_buy);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buy.isEnabled();
			}
		});
		// Checking the shown name guards against openProduct having opened some other product's
		// detail.
		assertEquals(name, ((TextView) detail.findViewById(R.id.tv_store_name)).getText().toString());
		buy.performClick();
		return follow(detail, SubmitOrderActivity.class);
	}

	/** As a store manager, buys two years of the product named up to the payment screen. */
	private static PaymentActivity placeOrder(String name) throws Exception {
		// Passes true, so every order placed here is for two years, which is why prices read from
		// it are doubled.
		return submit(openSubmit(name), true);
	}

	private static PaymentActivity submit(final SubmitOrderActivity order, boolean twoYears) throws Exception {
		// With false the order goes in at the screen's default quantity, with no increase click.
		if (!twoYears) {
			order.findViewById(R.id.btn_submit).performClick();
			return nextPayment(order);
		}
		// One increase from the default gives the two years the next line asserts.
		order.findViewById(R.id.btn_increase).performClick();
		assertEquals("2年", ((TextView) order.findViewById(R.id.tv_num)).getText().toString());
		order.findViewById(R.id.btn_submit).performClick();
		return nextPayment(order);
	}

	private static PaymentActivity nextPayment(final SubmitOrderActivity order) throws Exception {
		// The payment screen may be started after a server round trip, so this waits instead of
		// reading the shadow once.
		Intent pay = awaitStarted(order);
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		// The order screen closes itself once it has started payment, so going back does not land
		// on a submitted order.
		assertTrue(order.isFinishing());
		return Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
	}

	/** As a store manager, buys the product named and has the order paid (by the test: there is no payment service). */
	private PaymentActivity placePaidOrder(String name) throws Exception {
		PaymentActivity payment = placeOrder(name);
		assertTrue(StoreHandlers.of(server.get()).markPaid(((Order) payment.getIntent().getParcelableExtra("order")).tradeId));
		return payment;
	}

	/** The services in use as opened from the screen given, once it lists the one paid service. */
	private static ProductInUseListActivity openServicesInUse(Activity from) throws Exception {
		// Exactly one row is expected because each caller has paid for one service only.
		return servicesInUse(from, 1).get();
	}

	private static ActivityController<ProductInUseListActivity> servicesInUse(Activity from, final int count) throws Exception {
		// The navigator starts the screen from the given activity, so that activity's shadow holds
		// the intent built on the next line.
		IntentLauncher.StoreNavigator.openProductsInUse(from);
		final ActivityController<ProductInUseListActivity> inUse = Robolectric.buildActivity(ProductInUseListActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Equality rather than at-least, so a stray extra row keeps the wait going and
				// ends in failure.
				return inUse.get().getItemCount() == count;
			}
		});
		return inUse;
	}

	/** Waits until a row of the services in use shows the texts given (as laid out, in order); returns it. */
	private static View awaitRow(ProductInUseListActivity inUse, final String texts) throws Exception {
		// getRefreshableView gives the inner ListView of the pull-to-refresh list, whose adapter
		// holds the rows.
		final ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		final View[] row = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Header and footer rows are skipped, so only service rows are matched.
				for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
					row[0] = list.getAdapter().getView(i, null, list);
					// A substring match lets callers pass a prefix such as an opening bracket and
					// a name with a comma, which picks the row whose first text is that name.
					if (JobTestSupport.visibleTexts(row[0]).contains(texts)) {
						return true;
					}
				}
				return false;
			}
		});
		// row[0] holds the last row built; since the wait ends on a match, that is the matching
		// row.
		return row[0];
	}

	/** As a store manager, has the test pay for one copy of the product of that id; returns the services in use, listing it. */
	private ActivityController<ProductInUseListActivity> paidServiceInUse(String productId) throws Exception {
		logIn();
		// The structure sync makes the admin a store manager before the store is opened.
		assertEquals(0, StructureService.syncStructure());
		// buyInStore records the purchase straight on the server, skipping the order screens these
		// tests do not cover.
		JobTestSupport.buyInStore(server.get(), productId, 1);
		return servicesInUse(openStore(), 1);
	}

	/** Opens the one order the purchase history given lists; returns the details screen it starts. */
	private static Intent openTheOnlyOrder(OrderListActivity history) throws Exception {
		final ListView orders = (ListView) history.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return orders.getAdapter().getCount() == 1;
			}
		});
		// The position and id are both 0 for the only data row; the row view is passed so
		// item-click listeners get a real view.
		orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
		return awaitStarted(history);
	}

	/** Waits for the next screen the activity given starts. */
	private static Intent awaitStarted(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent it returns, so each poll pops the
				// queue; the wait ends at the first screen started.
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Unlike awaitStarted this reads the shadow once, with no wait. It suits screens started
	 * synchronously by a click, and fails at once if another screen or none was started.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void buyingAProductEndsUnpaid() throws Exception {
		logIn();
		PaymentActivity payment = placeOrder("外勤导出");
		Order placed = payment.getIntent().getParcelableExtra("order");
		// Two years at 19900 per year gives 39800; prices are in hundredths of a yuan, as the SMS
		// test's 1000 for 10 yuan shows.
		assertEquals(2 * 19900L, placed.price);
		assertFalse(placed.tradeId.isEmpty());
		payment.findViewById(R.id.btn_pay_wechat).performClick();
		// The WeChat button ends in the not-done toast because no payment service answers.
		assertEquals(payment.getString(R.string.store_pay_not_done), ShadowToast.getTextOfLatestToast());
		// payStatus is a static field on PaymentActivity, read directly here and set again by
		// later tests.
		assertEquals(PaymentActivity.PAY_FAILED, PaymentActivity.payStatus);
		// tv_pay_state is absent from the screen while unpaid; the success case in
		// onlyAWeChatPayAnswerHandedInShowsThePaymentDone finds it after a WeChat answer.
		assertNull(payment.findViewById(R.id.tv_pay_state));
	}

	@Test
	public void eachOfTheOtherKindsOpensFromTheStoreAndOrders() throws Exception {
		logIn();
		String[] names = { "全局搜索", "附近客户", "客户跟进时间", "客户地图", "外勤地图", "客户图片与附件", "启动页", "VIP服务" };
		PaymentActivity payment = null;
		// Each product goes through the full order path in turn, then is marked paid before the
		// next is opened.
		for (String name : names) {
			SubmitOrderActivity order = openSubmit(name);
			// the staff kinds are ordered for the staff picked
			if (order.findViewById(R.id.tfv_select_person).getVisibility() == View.VISIBLE) {
				// Submitting such a product with nobody picked is refused, as
				// staffPickedOnTheOrderAreWhatIsPaidFor shows, so the staff row must be filled
				// first.
				pickTwoStaff(order);
			}
			payment = submit(order, false);
			// The product name is the assertion message, so a failure names the product whose
			// trade id was not found.
			assertTrue(name, StoreHandlers.of(server.get()).markPaid(((Order) payment.getIntent().getParcelableExtra("order")).tradeId));
		}
		// paid (by the test), each is a row of the services in use
		ProductInUseListActivity inUse = servicesInUse(payment, names.length).get();
		// The wait above ends at exactly eight rows, one per product name, before any row is read.
		ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		String rows = "";
		for (int i = 0; i < names.length; i++) {
			// Row texts are concatenated, so the checks below pass whatever order the services are
			// listed in.
			rows += JobTestSupport.visibleTexts(list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list));
		}
		for (String name : names) {
			assertTrue(rows, rows.contains(name));
		}
	}

	/** Logs the admin in at the start, then has the product bought and paid (by the test); returns the main tabs. */
	private MoaFragmentTabActivity paidTabs(String productId) throws Exception {
		// The tabs are opened, logging in, before the purchase, so screens opened from them
		// afterwards see a service bought after login.
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		JobTestSupport.buyInStore(server.get(), productId, 1);
		return tabs;
	}

	/** Waits until the screen, laid out, shows the text. */
	private static void awaitShown(final Activity screen, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Running queued main-looper tasks on each poll lets posted UI updates land before
				// the decor view's text is read.
				JobTestSupport.idleMain();
				return JobTestSupport.visibleTexts(screen.getWindow().getDecorView()).contains(text);
			}
		});
	}

	@Test
	public void theReportTaskExpenseAttendanceNoticeAndFileServicesOpenAndOrder() throws Exception {
		logIn();
		String[] names = { "日报导出", "日报合并", "日报提醒", "任务导出", "报销导出", "考勤绑定手机", "未读通知提醒", "照片时间水印", "文件大小不限" };
		// Prices line up with names by index and are in hundredths of a yuan, so 19900 is 199.00.
		long[] prices = { 19900, 9900, 1000, 19900, 19900, 9900, 4900, 4900, 9900 };
		for (int i = 0; i < names.length; i++) {
			Order placed = submit(openSubmit(names[i]), false).getIntent().getParcelableExtra("order");
			// Using the name as the message shows which product's price differs.
			assertEquals(names[i], prices[i], placed.price);
			assertTrue(StoreHandlers.of(server.get()).markPaid(placed.tradeId));
		}
		// paid (by the test), each is in use for a year
		ProductInUseListActivity inUse = servicesInUse(openStore(), names.length).get();
		// 365*24*3600 is 31,536,000, which fits an int; the trailing 1000L makes the last multiply
		// long, giving 31,536,000,000 ms. Done in int, that product would overflow.
		String end = DateUtils.format(System.currentTimeMillis() + 365 * 24 * 3600 * 1000L, DateUtils.DATE_PATTERN);
		for (String name : names) {
			// The opening bracket and trailing comma anchor the match to the row whose first text
			// is this name.
			assertTrue(JobTestSupport.visibleTexts(awaitRow(inUse, "[" + name + ",")).contains("有效期至" + end));
		}
	}

	@Test
	public void aPaidAttendanceBindingIsSwitchedOnFromItsRow() throws Exception {
		final ProductInUseListActivity inUse = paidServiceInUse("36").get();
		// the row opens its switch once it has the company's rule
		final Intent[] open = new Intent[1];
		// Each poll builds the row afresh and clicks it again; the wait ends at the first click
		// that starts a screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				awaitRow(inUse, "考勤绑定手机, 关闭]").findViewById(R.id.fi_second).performClick();
				open[0] = shadowOf(inUse).getNextStartedActivity();
				return open[0] != null;
			}
		});
		// The intent taken in the wait is the one the row started, so the settings screen opens
		// for this service.
		final ProductStatusSettingActivity setting = Robolectric.buildActivity(ProductStatusSettingActivity.class, open[0]).setup().get();
		setting.findViewById(R.id.store_status_switch).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// RESULT_OK is set only after the switch click is handled, so the wait ends once
				// the setting is answered.
				return shadowOf(setting).getResultCode() == Activity.RESULT_OK;
			}
		});
		// The in-use screen is not started again here, so the setting's result must be handed to
		// it by hand for its row to update.
		shadowOf(inUse).receiveResult(open[0], Activity.RESULT_OK, shadowOf(setting).getResultIntent());
		// The row text flips from the closed to the open wording only after the result is
		// received.
		awaitRow(inUse, "考勤绑定手机, 开启]");
		// and so the company's rule stays when the services are opened again
		awaitRow(servicesInUse(setting, 1).get(), "考勤绑定手机, 开启]");
	}

	@Test
	public void aPaidUnreadNoticeReminderKeepsTheIntervalPickedOnItsRow() throws Exception {
		ProductInUseListActivity inUse = paidServiceInUse("37").get();
		// The row's second item starts the interval picker for the reminder.
		awaitRow(inUse, "提醒间隔, 30分钟]").findViewById(R.id.fi_second).performClick();
		Intent pick = shadowOf(inUse).getNextStartedActivity();
		DirectSingleSelectActivity picker = Robolectric.buildActivity(DirectSingleSelectActivity.class, pick).setup().get();
		ListView list = ((FloatingFreePullListView) picker.findViewById(R.id.list_view)).getRefreshableView();
		// Position is offset by the header count, so the third option is picked; a null view is
		// enough for the picker's item-click handling.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		assertTrue(picker.isFinishing());
		// The picker finished with its result, and handing that result back is what updates the
		// row.
		shadowOf(inUse).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		awaitRow(inUse, "提醒间隔, 1小时]");
		// A freshly opened services screen must show the new interval too, so the choice was
		// stored on the server, not only in the row.
		awaitRow(servicesInUse(picker, 1).get(), "提醒间隔, 1小时]");
	}

	@Test
	public void aPaidExpenseExportKeepsTheStaffPickedOnItsRow() throws Exception {
		ActivityController<ProductInUseListActivity> inUse = paidServiceInUse("35");
		// The export row starts with nobody chosen, as the zero count shows.
		awaitRow(inUse.get(), "导出人员, 0人]").findViewById(R.id.fi_second).performClick();
		Intent choose = shadowOf(inUse.get()).getNextStartedActivity();
		assertEquals(CommonChooseActivity.class.getName(), choose.getComponent().getClassName());
		CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class, choose).setup().get();
		// Both contacts go into the application-wide selection directly instead of through taps in
		// the chooser, before its confirm is clicked.
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(10002L));
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(10003L));
		chooser.findViewById(R.id.choose_confirm).performClick();
		// The chooser hands back by starting the in-use screen again, so its intent is delivered
		// through newIntent rather than receiveResult.
		inUse.newIntent(shadowOf(chooser).getNextStartedActivity());
		awaitRow(inUse.get(), "导出人员, 2人]");
		awaitRow(servicesInUse(chooser, 1).get(), "导出人员, 2人]");
	}

	@Test
	public void aPaidWorkReportMergeIsSwitchedOnFromItsRow() throws Exception {
		ProductInUseListActivity inUse = paidServiceInUse("32").get();
		awaitRow(inUse, "日报合并设置").findViewById(R.id.fi_second).performClick();
		final WorkReportBindSettingActivity setting = follow(inUse, WorkReportBindSettingActivity.class);
		final CheckBox on = (CheckBox) setting.findViewById(R.id.store_status_switch);
		// The merge setting starts off for a newly paid service.
		assertFalse(on.isChecked());
		on.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(setting).getResultCode() == Activity.RESULT_OK;
			}
		});
		// opened again, the setting reads the switch back from the server
		awaitRow(inUse, "日报合并设置").findViewById(R.id.fi_second).performClick();
		// follow opens a new setting screen, so a checked box here can only come from the stored
		// state.
		final CheckBox again = (CheckBox) follow(inUse, WorkReportBindSettingActivity.class).findViewById(R.id.store_status_switch);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.isChecked();
			}
		});
	}

	@Test
	public void aFollowupTimePaidAfterTheListWasOpenedShowsEachCustomersLastFollowupWhenItIsOpenedAgain() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		Customer customer = new Customer();
		customer.name = "星河贸易";
		JobTestSupport.Wait made = new JobTestSupport.Wait();
		// false is passed with a Wait callback, and get() returns its result, whose error flag is
		// checked before the list is opened.
		CustomerService.createCustomer(customer, false, made);
		assertFalse(made.get().isError);
		// The customer app is started from the tabs, and open() builds the screen that start
		// produced.
		WorkflowHomeTest.startApp(tabs, "客户");
		CustomerListActivity unpaid = JobTestSupport.open(tabs, CustomerListActivity.class);
		awaitShown(unpaid, "星河贸易");
		// the list has asked whether the service is bought (not yet)
		waitFor(() -> StoreService.getConfigureItem(ConfigureModule.CUSTM_STORE_STATUS_FOLLOWUP_TIME) != null);
		// This is checked only after the configure item is known, so the missing field reflects
		// the unpaid answer and not an answer still on its way.
		assertFalse(JobTestSupport.visibleTexts(unpaid.getWindow().getDecorView()).contains("最后跟进"));
		// The purchase happens while the first list is still open; that list is not refreshed.
		JobTestSupport.buyInStore(server.get(), "23", 1);
		// A second list is opened after the purchase, and the last-follow-up field must appear on
		// it, here with no follow-up recorded.
		WorkflowHomeTest.startApp(tabs, "客户");
		awaitShown(JobTestSupport.open(tabs, CustomerListActivity.class), "最后跟进：无");
	}

	/** Clicks the view showing the text (or the nearest of its parents that takes clicks). */
	private static void clickText(Activity screen, String text) {
		View v = WorkflowHomeTest.withText(screen.getWindow().getDecorView(), text);
		// Walks up from the view showing the text to the first ancestor with a click listener;
		// some ancestor must have one for the walk to stop on a view.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	@Test
	public void aPaidCustomerMapOpensTheMapFromTheCustomerList() throws Exception {
		MoaFragmentTabActivity tabs = paidTabs("24");
		WorkflowHomeTest.startApp(tabs, "客户");
		CustomerListActivity list = JobTestSupport.open(tabs, CustomerListActivity.class);
		// The map entry appears on the list only once the paid state is known, so this waits
		// before clicking it.
		awaitShown(list, "客户地图");
		clickText(list, "客户地图");
		Intent map = awaitStarted(list);
		assertEquals(CustomerMapModelActivity.class.getName(), map.getComponent().getClassName());
		// The map screen must not finish itself during setup, which is what a paid customer map
		// permits.
		assertFalse(Robolectric.buildActivity(CustomerMapModelActivity.class, map).setup().get().isFinishing());
	}

	@Test
	public void aPaidLegworkMapOpensTheMapFromTheVisitStatistics() throws Exception {
		MoaFragmentTabActivity tabs = paidTabs("25");
		// 外勤 is not among the APP tab's opened apps; it opens its visit list as the legwork tests do
		IntentLauncher.LegworkNavigator.openLegworkMainList(tabs);
		LegWrkMainListActivity legwork = JobTestSupport.open(tabs, LegWrkMainListActivity.class);
		clickText(legwork, legwork.getString(R.string.legwrk_visit_statistics));
		LegwrkStatisticsActivity statistics = JobTestSupport.open(legwork, LegwrkStatisticsActivity.class);
		final View map = statistics.findViewById(R.id.map_icon);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.idleMain();
				JobTestSupport.visibleTexts(map.getRootView());
				// isShown is true only when the icon and all its ancestors are visible, so a
				// visible icon inside a hidden parent keeps waiting.
				return map.isShown();
			}
		});
		map.performClick();
		// open() asserts the started screen is the legwork map, which the paid service allows.
		JobTestSupport.open(statistics, LegwrkMapModelActivity.class);
	}

	@Test
	public void aPaidStartPageOpensItsPreviewFromServicesInUse() throws Exception {
		logIn();
		ProductInUseListActivity inUse = openServicesInUse(placePaidOrder("启动页"));
		ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		// The first data row after the headers is the only paid service, the start page.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertTrue(JobTestSupport.visibleTexts(row).contains(inUse.getString(R.string.set_startup_page)));
		row.findViewById(R.id.fi_second).performClick();
		// The preview tip text is awaited on the screen the row started, showing the start page
		// setting opened.
		awaitShown(follow(inUse, ScaleTranslucentActivity.class), inUse.getString(R.string.store_startup_preview_tip));
	}

	/** Opens the file chooser of the cloud disk's upload menu and taps the file named; true once its confirm takes it. */
	private static boolean tapInCloudUpload(CloudMainListActivity cloud, final String name) throws Exception {
		cloud.showMenu();
		// Menu item 1 of the upload menu opens the file chooser started from the cloud screen.
		cloud.onMenuItemClick(1, null);
		final FileChooseActivity chooser = follow(cloud, FileChooseActivity.class);
		final ListView files = (ListView) chooser.findViewById(R.id.list_files);
		final View confirm = chooser.findViewById(R.id.btn_confirm);
		// Each file named so is clicked. Confirm enables only when the chooser accepts the file,
		// so the return value says whether the size was taken.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
				files.performItemClick(null, i, 0);
			}
		}
		// Each call opens a new chooser, which is what lets the retry below pick up a purchase
		// made after the first chooser.
		return confirm.isEnabled();
	}

	@Test
	public void aPaidFileSizeUnlimitLetsTheCloudDiskTakeABigFile() throws Exception {
		// a 60 MB recording on the device (the limit is 50 MB)
		File dir = android.os.Environment.getExternalStorageDirectory();
		dir.mkdirs();
		java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(dir, "培训录像.mp4"), "rw");
		// 60L<<20 is 62,914,560 bytes, 60 MB, above the 50 MB limit; setLength sizes the file
		// without writing its content.
		big.setLength(60L << 20);
		big.close();
		final CloudMainListActivity cloud = NotifyJobsTest.openApp(JobTestSupport.openTabs("admin@garsadex.example", "Admin@123"),
				"云盘", CloudMainListActivity.class).get();
		try {
			assertFalse(tapInCloudUpload(cloud, "培训录像.mp4"));
			// The toast's text is formatted with 50, the same limit number the file is over.
			assertEquals(cloud.getString(R.string.file_size_out_of_limit_inwifi, 50),
					((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
			// once paid, a chooser that has heard of the service takes it
			JobTestSupport.buyInStore(server.get(), "39", 1);
			// The wait retries the whole upload path, so it ends once a new chooser has seen the
			// bought service.
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return tapInCloudUpload(cloud, "培训录像.mp4");
				}
			});
		} finally {
			StoreService.cache.clear();
		}
	}

	@Test
	public void accountShowsPurchasesAndOnlyPaidServicesInUse() throws Exception {
		logIn();
		// placeOrder buys two years, which the end date check below relies on.
		PaymentActivity payment = placeOrder("生日祝福");
		String tradeId = ((Order) payment.getIntent().getParcelableExtra("order")).tradeId;
		IntentLauncher.StoreNavigator.openAccount(payment, true);
		EnterpriseAccountActivity account = follow(payment, EnterpriseAccountActivity.class);

		account.findViewById(R.id.fi_service_in_use).performClick();
		// This services screen is opened while the order is still unpaid and is only read after
		// the history screen has answered.
		final ProductInUseListActivity unpaid = follow(account, ProductInUseListActivity.class);
		account.findViewById(R.id.fi_history_of_buy).performClick();
		Intent details = openTheOnlyOrder(follow(account, OrderListActivity.class));
		assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The order details screen is started with the same trade id that the payment screen
		// carried.
		assertEquals(tradeId, ((OrderDetail) details.getParcelableExtra("extra_order_detail")).order.tradeId);
		// the product's list price by its unit of time
		OrderDetailsActivity shown = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup().get();
		// The details show the product's list price per year, not the two-year total.
		assertEquals("¥99.00元/年", ((TextView) shown.findViewById(R.id.fi_price).findViewById(R.id.form_item_name)).getText().toString());

		// unpaid, the service is not in use (asked before the history, answered before it); once a
		// test pays it, it is
		assertEquals(0, unpaid.getItemCount());
		assertTrue(StoreHandlers.of(server.get()).markPaid(tradeId));
		// A new services screen is opened after paying; the one opened earlier is not refreshed.
		account.findViewById(R.id.fi_service_in_use).performClick();
		final ProductInUseListActivity inUse = follow(account, ProductInUseListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inUse.getItemCount() == 1;
			}
		});
		assertEquals("生日祝福", inUse.getItemAt(0).product.name);
		// two years from the payment
		long twoYears = System.currentTimeMillis() + 2 * 365 * 24 * 3600 * 1000L;
		// Two years is 2*365*24*3600*1000L = 63,072,000,000 ms from now. The one-minute tolerance
		// covers the time between the server setting the end time on payment and this line.
		assertTrue(Math.abs(inUse.getItemAt(0).endTime - twoYears) < 60 * 1000L);
	}

	/** Adds a web page on the manage screen through the new-page screen; returns that screen. */
	private static WebAppStoreNewOrEditActivity addPage(WebAppStoreManageSettingActivity manage, String name,
			String url) throws Exception {
		// onAdd is called directly, which starts the new-page screen from the manage screen.
		manage.onAdd();
		Intent add = shadowOf(manage).getNextStartedActivity();
		WebAppStoreNewOrEditActivity page = Robolectric.buildActivity(WebAppStoreNewOrEditActivity.class, add).setup().get();
		((TextEditableForm) page.findViewById(R.id.form_name)).setValue(name);
		((TextEditableForm) page.findViewById(R.id.form_url)).setValue(url);
		// An icon must be chosen before saving, so the icon chooser is opened and answered before
		// the title-bar save.
		page.findViewById(R.id.form_icon).performClick();
		Intent choose = shadowOf(page).getNextStartedActivity();
		final WebAppStoreChooseIconActivity chooser = Robolectric.buildActivity(WebAppStoreChooseIconActivity.class, choose).setup().get();
		final ListView icons = (ListView) chooser.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends at exactly three icons before the first is picked.
				return icons.getAdapter().getCount() == 3;
			}
		});
		icons.performItemClick(icons.getAdapter().getView(0, null, icons), 0, 0);
		// The chooser's result is handed to the page screen by hand, as it does not return on its
		// own here.
		shadowOf(page).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		page.findViewById(R.id.view_title_right).performClick();
		// Saving may post its finish, so the main looper is idled before checking whether the page
		// closed.
		JobTestSupport.idleMain();
		// Only a page that closed hands its result to the manage screen; a refused page stays open
		// with nothing handed back.
		if (page.isFinishing()) {
			shadowOf(manage).receiveResult(add, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		}
		return page;
	}

	@Test
	public void webPagesAreAddedAndSavedOnceTheWebAppServiceIsPaid() throws Exception {
		logIn();
		PaymentActivity payment = placePaidOrder("网页应用");

		// the paid service's row in the services in use opens its manage screen
		ProductInUseListActivity inUse = openServicesInUse(payment);
		ListView services = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		services.getAdapter().getView(services.getHeaderViewsCount(), null, services).findViewById(R.id.fi_second).performClick();
		final WebAppStoreManageSettingActivity manage = follow(inUse, WebAppStoreManageSettingActivity.class);
		// Each accepted page closes its screen, so isFinishing is the sign the page was taken.
		assertTrue(addPage(manage, "销售看板", "http://www.garsadex.example/board").isFinishing());
		assertTrue(addPage(manage, "报价单", "http://www.garsadex.example/quote").isFinishing());
		// a page without a name is refused
		WebAppStoreNewOrEditActivity unnamed = addPage(manage, "", "http://www.garsadex.example/x");
		// The unnamed page stays open, and the manage screen never receives it, so only two pages
		// exist when saving.
		assertFalse(unnamed.isFinishing());
		assertEquals(unnamed.getString(R.string.web_app_new_or_edit_name_empty_tip), ShadowToast.getTextOfLatestToast());

		// The title-bar action on the manage screen saves the list and closes the screen once the
		// save is done.
		manage.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return manage.isFinishing();
			}
		});
		// the saved pages are in the local store at once, without the APP tab's sync
		List<WebAppStoreItemVo> pages = AppCenterService.getWebAppStoreLine();
		// Two pages in the order added: the first by name, the second by its address.
		assertEquals(2, pages.size());
		assertEquals("销售看板", pages.get(0).name);
		assertEquals("http://www.garsadex.example/quote", pages.get(1).url);

		// back on the manage screen the saved pages are edited: the first deleted, the second renamed
		IntentLauncher.StoreNavigator.openWebAppManageSetting(payment);
		// Opening the manage screen again from the payment screen starts it fresh, reading the
		// saved pages.
		final WebAppStoreManageSettingActivity again = follow(payment, WebAppStoreManageSettingActivity.class);
		final ListView rows = (ListView) again.findViewById(R.id.listview_main);
		// Both page names must show before rows are clicked, since openPage matches by name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String shown = JobTestSupport.visibleTexts(rows);
				return shown.contains("销售看板") && shown.contains("报价单");
			}
		});
		Intent edit = openPage(again, rows, "销售看板");
		WebAppStoreNewOrEditActivity page = Robolectric.buildActivity(WebAppStoreNewOrEditActivity.class, edit).setup().get();
		// Delete on the edit screen closes it with a result that the manage screen must receive to
		// drop the row.
		page.findViewById(R.id.form_delete).performClick();
		shadowOf(again).receiveResult(edit, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		edit = openPage(again, rows, "报价单");
		page = Robolectric.buildActivity(WebAppStoreNewOrEditActivity.class, edit).setup().get();
		((TextEditableForm) page.findViewById(R.id.form_name)).setValue("报价单（新）");
		page.findViewById(R.id.view_title_right).performClick();
		// The rename is handed back the same way as the delete, and both take effect only on the
		// save below.
		shadowOf(again).receiveResult(edit, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		again.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		pages = AppCenterService.getWebAppStoreLine();
		// One page remains, under its new name, so the delete and the rename were both saved.
		assertEquals(1, pages.size());
		assertEquals("报价单（新）", pages.get(0).name);
	}

	/** Clicks the row of the page named on the manage screen; returns the edit screen's intent. */
	private static Intent openPage(WebAppStoreManageSettingActivity manage, ListView rows, String name) {
		// the last row before the list's footer adds a page
		for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount() - rows.getFooterViewsCount() - 1; i++) {
			// The bound leaves out footer rows and the add row just before them. For example, two
			// pages with no header or footer give a count of 3, so i runs over 0 and 1. A name
			// with no match returns whatever the shadow holds, usually null.
			if (name.equals(((WebAppStoreItemVo) rows.getAdapter().getItem(i)).name)) {
				rows.getAdapter().getView(i, null, rows).performClick();
			}
		}
		return shadowOf(manage).getNextStartedActivity();
	}

	@Test
	public void aChosenCouponLowersWhatIsPaid() throws Exception {
		logIn();
		final SubmitOrderActivity order = openSubmit("生日祝福");
		final View couponRow = order.findViewById(R.id.tinf_coupon);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The coupon row becomes visible only once the coupons are known, so the click
				// waits for it.
				return couponRow.getVisibility() == View.VISIBLE;
			}
		});
		couponRow.performClick();
		Intent choose = shadowOf(order).getNextStartedActivity();
		final MyCouponSelectListActivity coupons = Robolectric.buildActivity(MyCouponSelectListActivity.class, choose).setup().get();
		final ListView list = (ListView) coupons.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three rows are expected: the no-coupon row and two coupons.
				return list.getAdapter().getCount() == 3;
			}
		});
		// the first row is "no coupon"
		assertNull(list.getAdapter().getItem(0));
		// Rows 1 and 2 are searched by coupon name, so the pick does not depend on which order the
		// server lists them in.
		for (int i = 1; i < 3; i++) {
			if ("八五折券".equals(((Coupon) list.getAdapter().getItem(i)).name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// The coupon list's result updates the order screen's total only after it is handed back
		// here.
		shadowOf(order).receiveResult(choose, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
		String total = ((TextFieldView) order.findViewById(R.id.tfv_total_money)).getTextItemValue().toString();
		// 84.15 equals 85 percent of 99.00, the yearly list price shown for this product in
		// accountShowsPurchasesAndOnlyPaidServicesInUse.
		assertTrue(total, total.contains("84.15"));

		PaymentActivity payment = submit(order, false);
		String amount = ((TextView) payment.findViewById(R.id.tv_pay_amount)).getText().toString();
		assertTrue(amount, amount.contains("84.15"));
		// The chosen coupon goes on to the payment screen as an extra, identified by its id.
		assertEquals("c1", ((Coupon) payment.getIntent().getParcelableExtra("extra_coupon")).couponId);
	}

	@Test
	public void staffPickedOnTheOrderAreWhatIsPaidFor() throws Exception {
		logIn();
		SubmitOrderActivity order = openSubmit("客户日报");
		// nobody picked: refused
		order.findViewById(R.id.btn_submit).performClick();
		// Idling the main looper gives a refused submit time to have started a screen if it were
		// going to.
		JobTestSupport.idleMain();
		assertNull(shadowOf(order).getNextStartedActivity());

		pickTwoStaff(order);
		// two staff for a year at 10 yuan, before the coupon
		PaymentActivity payment = submit(order, false);
		// Two staff at 1000 each, 10 yuan in hundredths, gives 2000.
		assertEquals(2000L, ((Order) payment.getIntent().getParcelableExtra("order")).price);
	}

	/** Picks 李娜 and 张伟 on the order screen's staff row. */
	private static void pickTwoStaff(SubmitOrderActivity order) {
		// The staff row starts PayContactListActivity, which holds the picked staff before they go
		// back to the order.
		order.findViewById(R.id.tfv_select_person).performClick();
		Intent pick = shadowOf(order).getNextStartedActivity();
		ActivityController<PayContactListActivity> staff = Robolectric.buildActivity(PayContactListActivity.class, pick).setup();
		staff.get().findViewById(R.id.btn_pay_contact_add).performClick();
		// The add button starts the contact chooser, which is not built; the selection is set
		// directly below instead.
		assertEquals(CommonChooseActivity.class.getName(), shadowOf(staff.get()).getNextStartedActivity().getComponent().getClassName());
		// the chooser hands back 李娜 and 张伟
		MoaApplication.getInstance().getContactSelection().setSelectedContacts(
				java.util.Arrays.asList(ContactService.getContact(10002L), ContactService.getContact(10003L)));
		// A new intent makes the staff list read the shared selection, which then holds the two
		// contacts.
		staff.newIntent(new Intent());
		assertEquals(2, ((ListView) staff.get().findViewById(R.id.lv_pay_contacts)).getAdapter().getCount());
		staff.get().findViewById(R.id.btn_pay_contact_done).performClick();
		// The staff list's result sets the order screen's person count, checked next.
		shadowOf(order).receiveResult(pick, shadowOf(staff.get()).getResultCode(), shadowOf(staff.get()).getResultIntent());
		assertEquals("2人", ((TextFieldView) order.findViewById(R.id.tfv_select_person)).getTextItemValue().toString());
	}

	/** A WeChat Pay answer as the WeChat app would hand it to the pay callback screen. */
	private static WXPayEntryActivity wechatAnswers(int errCode) {
		// The pay entry screen is built straight from these extras, without the WeChat app, and
		// closes itself once it has handled the answer.
		Intent answer = new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, 5)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
		return Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
	}

	@Test
	public void onlyAWeChatPayAnswerHandedInShowsThePaymentDone() throws Exception {
		logIn();
		ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class,
				placeOrder("生日祝福").getIntent()).setup();
		// The payment screen is paused as it would be while WeChat is in front, so its resume
		// shows the outcome.
		screen.pause();
		assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing());
		// A cancel leaves the static status failed and, after resume, no state view.
		assertEquals(PaymentActivity.PAY_FAILED, PaymentActivity.payStatus);
		screen.resume();
		assertNull(screen.get().findViewById(R.id.tv_pay_state));

		screen.pause();
		assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_OK).isFinishing());
		assertEquals(PaymentActivity.PAY_SUCCESS, PaymentActivity.payStatus);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The success answer sends this broadcast last of all those sent so far.
		assertEquals("payment_wechatpay_success", sent.get(sent.size() - 1).getAction());
		screen.resume();
		assertEquals(screen.get().getString(R.string.store_pay_success),
				((TextView) screen.get().findViewById(R.id.tv_pay_state)).getText().toString());
	}

	@Test
	public void theHotlineDialsTheStoreNumberTheServerGives() throws Exception {
		logIn();
		final CommonStoreDetailActivity detail = openProduct(openStore(), "签名审批");
		// the bundled number until the server answers
		final Intent[] dial = new Intent[1];
		// Each poll clicks the hotline again and reads the new dial intent, so the wait ends at
		// the first dial that carries the expected number.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				detail.findViewById(R.id.view_title_right).performClick();
				dial[0] = shadowOf(detail).getNextStartedActivity();
				return "tel:4000-100-300".equals(dial[0].getDataString());
			}
		});
		// The hotline opens the dialler with the number rather than calling directly.
		assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
	}

	@Test
	public void aPaidBirthdayBlessOpensItsTemplatesFromServicesInUse() throws Exception {
		logIn();
		PaymentActivity payment = placePaidOrder("生日祝福");
		final ProductInUseListActivity inUse = openServicesInUse(payment);
		ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.fi_second).performClick();
		final BirthdayBlessSettingActivity bless = follow(inUse, BirthdayBlessSettingActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The setting screen starts with two templates before one is added.
				return bless.getItemCount() == 2;
			}
		});

		// a new greeting: refused while empty, then added to the templates
		bless.findViewById(R.id.add_content).performClick();
		// add_content starts the edit screen from the setting screen; that intent is built
		// directly.
		Intent add = shadowOf(bless).getNextStartedActivity();
		BlessEditActivity edit = Robolectric.buildActivity(BlessEditActivity.class, add).setup().get();
		edit.findViewById(R.id.view_title_right).performClick();
		// An empty greeting is refused with a toast, and the edit screen stays open.
		assertEquals(edit.getString(R.string.bless_edit_null_warnning), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.contentEditText)).setText("生日快乐，万事如意！");
		edit.findViewById(R.id.view_title_right).performClick();
		assertTrue(edit.isFinishing());
		// The new template is added to the list only when the edit screen's result reaches the
		// setting screen.
		shadowOf(bless).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(3, bless.getItemCount());
	}

	@Test
	public void aStoreLinkOpensItsRecommendedServices() throws Exception {
		logIn();
		StoreMainListActivity store = openStore();
		UriJumper jumper = new UriJumper();
		// handleUri accepts the link; %7C is the URL-encoded bar, so the id list is 13, 12 and 99.
		assertTrue(jumper.handleUri(Uri.parse("sangforpocket://open/mod=appstore?id=13%7C12%7C99")));
		// jump starts the recommend screen from the store screen, which follow reads next.
		jumper.jump(store);
		final RecommendServiceActivity recommend = follow(store, RecommendServiceActivity.class);
		final ListView list = (ListView) recommend.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The recommended services are shown in a single list header; its arrival means
				// they have loaded.
				return list.getHeaderViewsCount() == 1;
			}
		});
		// the two known products of the link, in its order; the unknown id is left out
		ServiceRecommendView services = (ServiceRecommendView) list.getAdapter().getView(0, null, list).findViewById(R.id.crv_services);
		// Two children, one per known id; the third id in the link yields nothing.
		assertEquals(2, services.getChildCount());
	}

	@Test
	public void billSettingsAreKeptOnlyWhenComplete() throws Exception {
		logIn();
		final StoreMainListActivity store = openStore();
		IntentLauncher.StoreNavigator.openAccount(store, true);
		EnterpriseAccountActivity account = follow(store, EnterpriseAccountActivity.class);
		account.findViewById(R.id.fi_bill_setting).performClick();
		InvoiceSettingActivity bill = follow(account, InvoiceSettingActivity.class);
		((EditText) bill.findViewById(R.id.store_invoice_title)).setText("加萨德示例科技有限公司");
		((EditText) bill.findViewById(R.id.store_invoice_receiver)).setText("王磊");
		((EditText) bill.findViewById(R.id.store_invoice_phone)).setText("13800000001");
		// The address is still empty, so submitting refuses with the incomplete toast and keeps
		// the screen open.
		bill.findViewById(R.id.store_invoice_submit).performClick();
		assertEquals(bill.getString(R.string.store_invoice_incomplete), ShadowToast.getTextOfLatestToast());
		assertFalse(bill.isFinishing());

		((EditText) bill.findViewById(R.id.store_invoice_address)).setText("上海市浦东新区示例路1号");
		bill.findViewById(R.id.store_invoice_submit).performClick();
		// With all four fields filled the screen closes.
		assertTrue(bill.isFinishing());
		// The saved details are read back from StoreAccountService, not from the screen.
		InvoiceDetail saved = StoreAccountService.getInvoiceDetail();
		assertEquals("加萨德示例科技有限公司", saved.title);
		assertEquals("上海市浦东新区示例路1号", saved.address);
	}

	@Test
	public void aPaidSmsServiceOpensItsSendRecords() throws Exception {
		logIn();
		SubmitOrderActivity submit = openSubmit("短信群发");
		final View coupon = submit.findViewById(R.id.tinf_coupon);
		// The total is read only once the coupon row shows, after the coupon has been applied.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return coupon.getVisibility() == View.VISIBLE;
			}
		});
		// one copy is 100 texts (10元), less the latest coupon's 5元: the screen's total, the stand-in's charge and the order's details agree
		assertEquals("5", ((TextFieldView) submit.findViewById(R.id.tfv_total_money)).getTextItemValue().toString());
		PaymentActivity payment = submit(submit, false);
		Order order = payment.getIntent().getParcelableExtra("order");
		// One copy on the order screen is 100 texts, and the order price of 1000 is 10 yuan before
		// the coupon.
		assertEquals(100, order.num);
		assertEquals(1000L, order.price);
		assertTrue(StoreHandlers.of(server.get()).markPaid(order.tradeId));
		IntentLauncher.StoreNavigator.openOrderList(payment);
		// Only this order exists, so the history lists one row, whose details are opened.
		Intent details = openTheOnlyOrder(follow(payment, OrderListActivity.class));
		OrderDetailsActivity shown = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup().get();
		String rows = JobTestSupport.visibleTexts(shown.findViewById(R.id.odv));
		// The details show the quantity and the amount actually paid after the coupon, 5.00.
		assertTrue(rows, rows.contains("购买数量, 100,") && rows.contains("支付金额, 5.00元"));
		final ProductInUseListActivity inUse = openServicesInUse(payment);
		ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// The SMS row's first item, not the second, opens the send records.
		row.findViewById(R.id.fi_first).performClick();
		final SmsGroupSendsRecordActivity records = follow(inUse, SmsGroupSendsRecordActivity.class);
		JobTestSupport.idleMain();
		assertFalse(records.isFinishing());
		// No text has been sent, so the records list is empty.
		assertEquals(0, records.getItemCount());
	}

	@Test
	public void aPaidSmsOrderFillsTheSmsRowOfTheServicesInUse() throws Exception {
		logIn();
		// 100 texts, as the order screen sends one copy, paid by the test
		JobTestSupport.buyInStore(server.get(), "11", 100);
		final ProductInUseListActivity inUse = openServicesInUse(openStore());
		final ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.idleMain();
				// The row text is rebuilt on each poll, so the wait ends once the remaining count
				// of 100 is shown.
				return JobTestSupport.visibleTexts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).contains("剩余短信100条");
			}
		});
	}

	@Test
	public void theStoreListOpensTheAccountAndMyCoupons() throws Exception {
		logIn();
		// The sync makes the admin a store manager, which decides which account screen the header
		// opens.
		assertEquals(0, StructureService.syncStructure());
		StoreMainListActivity store = openStore();
		ListView list = (ListView) store.findViewById(R.id.store_list);
		// The header's buttons are in row 0's view, built here once and clicked twice.
		View header = list.getAdapter().getView(0, null, list);
		// the admin manages the store, so sees the enterprise account
		header.findViewById(R.id.store_main_account).performClick();
		follow(store, EnterpriseAccountActivity.class);
		header.findViewById(R.id.store_main_coupons).performClick();
		final MyCouponListActivity coupons = follow(store, MyCouponListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two coupons are listed, the same two that the coupon picker offers beside its
				// no-coupon row.
				return coupons.getListData().size() == 2;
			}
		});
	}

	@Test
	public void aPaidOrderGetsItsInvoiceAndThenShowsItsExpress() throws Exception {
		logIn();
		PaymentActivity payment = placePaidOrder("外勤导出");
		IntentLauncher.StoreNavigator.openOrderList(payment);
		final OrderListActivity history = follow(payment, OrderListActivity.class);
		final ListView orders = (ListView) history.findViewById(R.id.store_list);
		final TextView[] action = new TextView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The action view is taken only once the single order row exists.
				if (orders.getAdapter().getCount() != 1) {
					return false;
				}
				action[0] = (TextView) orders.getAdapter().getView(0, null, orders).findViewById(R.id.store_row_action);
				return true;
			}
		});
		// A paid order with no invoice yet offers to ask for one.
		assertEquals(history.getString(R.string.store_order_ask_invoice), action[0].getText().toString());
		action[0].performClick();
		Intent ask = shadowOf(history).getNextStartedActivity();
		final AskforInvoiceActivity invoice = Robolectric.buildActivity(AskforInvoiceActivity.class, ask).setup().get();
		((EditText) invoice.findViewById(R.id.store_invoice_title)).setText("加萨德示例科技有限公司");
		((EditText) invoice.findViewById(R.id.store_invoice_receiver)).setText("王磊");
		((EditText) invoice.findViewById(R.id.store_invoice_phone)).setText("13800000001");
		((EditText) invoice.findViewById(R.id.store_invoice_address)).setText("上海市浦东新区示例路1号");
		invoice.findViewById(R.id.store_invoice_submit).performClick();
		// Submitting shows a confirm dialog, and only its positive button sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.store_confirm_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return invoice.isFinishing();
			}
		});
		// The history refreshes its row once the invoice screen's result is handed back.
		shadowOf(history).receiveResult(ask, shadowOf(invoice).getResultCode(), shadowOf(invoice).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				action[0] = (TextView) orders.getAdapter().getView(0, null, orders).findViewById(R.id.store_row_action);
				// The row's action switches from asking for an invoice to viewing the express.
				return history.getString(R.string.store_order_view_express).equals(action[0].getText().toString());
			}
		});
		action[0].performClick();
		final ExpressDetailListActivity express = follow(history, ExpressDetailListActivity.class);
		// the express is asked for by the order's waybill; once it answers, the invoice's last step is listed
		waitFor(new Callable<Boolean>() {
			// The express list ends up with one step, the invoice's last.
			public Boolean call() {
				return express.getItemCount() == 1;
			}
		});
		assertEquals(express.getString(R.string.express_state_invoice_ready), express.getItemAt(0).state);
	}

	@Test
	public void staffHoldingAServiceAreListedForRenewal() throws Exception {
		logIn();
		// a year of the daily report for 李娜 and 张伟, picked on the order screen, paid by the test
		SubmitOrderActivity order = openSubmit("客户日报");
		// Two staff picked, then the order is paid by the test, so two staff hold the service.
		pickTwoStaff(order);
		assertTrue(StoreHandlers.of(server.get()).markPaid(((Order) submit(order, false).getIntent().getParcelableExtra("order")).tradeId));

		// back in the store, the product's detail shows its two staff under 使用人数
		final CommonStoreDetailActivity detail = openProduct(openStore(), "客户日报");
		final View staffNum = detail.findViewById(R.id.staff_num);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the screen reloads its service 300 ms after its member check
				JobTestSupport.idleMainFor(400);
				// isShown plus the count text means the detail has reloaded with both staff.
				return staffNum.isShown() && JobTestSupport.visibleTexts(staffNum).contains("使用人数, 2人");
			}
		});
		staffNum.performClick();
		KeyPayActivity staff = follow(detail, KeyPayActivity.class);
		// The staff screen lists the two holders, and its title-bar action starts the renewal
		// order for them.
		assertEquals(2, ((ListView) staff.findViewById(R.id.list)).getAdapter().getCount());
		staff.findViewById(R.id.view_title_right).performClick();
		SubmitOrderActivity renew = follow(staff, SubmitOrderActivity.class);
		// The renewal order opens with both staff already picked.
		assertEquals("2人", ((TextFieldView) renew.findViewById(R.id.tfv_select_person)).getTextItemValue().toString());
		// the renewal is ordered for both of them
		assertEquals(2000L, ((Order) submit(renew, false).getIntent().getParcelableExtra("order")).price);
	}

	/** Clicks a chat row holding a message of the type and text given; returns the chat screen. */
	private static Activity clickChatMessage(IMContentType type, String text) {
		// The content type is set on both the content and the message. The chat row is built from
		// the message list by ChatAdapter and clicked, so the message's own click handling starts
		// the order screen.
		IMChatContent content = new IMChatContent();
		content.contentType = type;
		content.text = text;
		IMUserChatMessage message = new IMUserChatMessage();
		message.contentType = type;
		message.contents = new ArrayList<IMChatContent>();
		message.contents.add(content);
		List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
		messages.add(message);
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		// A bare ListView is enough as the parent for building the row.
		new ChatAdapter<IMBaseChatMessage>(chat, messages).getView(0, null, new ListView(chat)).performClick();
		return chat;
	}

	/** Clicks the chat message that offers the professional edition; returns its order screen once loaded. */
	private static ProfessionalSubmitOrderActivity openProfessionalOrder() throws Exception {
		// the message that offers the professional edition: three years for 30 people, 100 yuan off
		Activity chat = clickChatMessage(IMContentType.BUY_PRO,
				"{\"title\":\"购买专业版\",\"years\":3,\"userCnt\":30,\"disPrice\":10000,\"sign\":\"s1\"}");
		// The JSON above is the message text: three years, 30 users, a 10000 discount in
		// hundredths of a yuan, and a sign value.
		final ProfessionalSubmitOrderActivity order = follow(chat, ProfessionalSubmitOrderActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The main layout shows only once the order has loaded, so callers can read its
				// totals straight away.
				return order.findViewById(R.id.sv_main_layout).getVisibility() == View.VISIBLE;
			}
		});
		return order;
	}

	@Test
	public void aProfessionalEditionMessageOpensItsOrderWhichEndsUnpaid() throws Exception {
		logIn();
		final ProfessionalSubmitOrderActivity order = openProfessionalOrder();
		// the company's members (under 10) need the 10-member tier: 3 years of it, less the message's 100 yuan
		String total = ((TextFieldView) order.findViewById(R.id.tfv_total_money)).getTextItemValue().toString();
		// 980 is the total left after the discount, which the comment above explains.
		assertTrue(total, total.contains("980"));

		order.findViewById(R.id.tv_buy_immediately).performClick();
		// Buying asks for confirmation, and only the dialog's confirm places the order.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_order_confirm).performClick();
		Intent pay = awaitStarted(order);
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		assertFalse(((Order) payment.getIntent().getParcelableExtra("order")).tradeId.isEmpty());
		payment.findViewById(R.id.btn_pay_wechat).performClick();
		// As with other products, the WeChat button alone leaves the professional order unpaid.
		assertEquals(PaymentActivity.PAY_FAILED, PaymentActivity.payStatus);
	}

	@Test
	public void aPaidProfessionalEditionOpensItsRowOnTheMineTabAtTheStart() throws Exception {
		// unpaid, the mine tab keeps the professional row hidden once the edition is known
		MoaFragmentTabActivity unpaid = JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		// The row is checked only once the edition's state is known, so GONE means unpaid and not
		// merely unknown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StoreService.getConfigureItem(ConfigureModule.DC_PROFESSION) != null;
			}
		});
		((FragmentTabHost) unpaid.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Tab 3 is the mine tab named in the comments; idling lets the tab's views lay out.
		JobTestSupport.idleMain();
		assertEquals(View.GONE, unpaid.findViewById(R.id.profession_item).getVisibility());
		final ProfessionalSubmitOrderActivity order = openProfessionalOrder();
		order.findViewById(R.id.tv_buy_immediately).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_order_confirm).performClick();
		// The payment screen is built without setup, only to read the order extra from its intent.
		Order placed = Robolectric.buildActivity(PaymentActivity.class, awaitStarted(order)).get().getIntent().getParcelableExtra("order");
		assertTrue(StoreHandlers.of(server.get()).markPaid(placed.tradeId));

		// at the next start and login the main screen asks for the edition once the user is in
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn()).setup().get();
		// The fresh tabs are built from a new login's intent, so they ask for the edition at
		// start.
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Both the edition and the current contact must be known before the mine tab
					// is read.
					return StoreFeatureChecker.isProfessionEnabled() && MoaApplication.getInstance().getCurrentContact() != null;
				}
			});
			((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
			JobTestSupport.idleMain();
			assertEquals(View.VISIBLE, tabs.findViewById(R.id.profession_item).getVisibility());
			// The right-hand value reads free.
			assertEquals(tabs.getString(R.string.free), ((TextView) tabs.findViewById(R.id.store_right_value)).getText().toString());
			// the row names the edition and shows when it ends, three years on; tapped, it opens the edition's page
			View row = tabs.findViewById(R.id.profession_item);
			String shown = JobTestSupport.visibleTexts(row);
			// Three years is 3*365*24*3600*1000L = 94,608,000,000 ms; the leading product
			// 94,608,000 stays within int before the long multiply.
			String end = DateUtils.format(System.currentTimeMillis() + 3 * 365 * 24 * 3600 * 1000L, DateUtils.DATE_PATTERN);
			// The row's text must start with the service name followed by the end date.
			assertTrue(shown, shown.startsWith("[" + tabs.getString(R.string.mine_profession_service) + ", " + end));
			row.performClick();
			assertEquals(WebBrowserActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// the module states are kept for the whole process; the next test starts unpaid
			StoreService.cache.clear();
		}
	}

	@Test
	public void aServiceSwitchTheServerRefusesLeavesNoSpinner() throws Exception {
		logIn();
		ProfessionalSubmitOrderActivity order = openProfessionalOrder();
		order.findViewById(R.id.tv_buy_immediately).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_order_confirm).performClick();
		// As in the test above, only the order extra is needed, so the payment screen is built
		// without setup.
		Order placed = Robolectric.buildActivity(PaymentActivity.class, awaitStarted(order)).get().getIntent().getParcelableExtra("order");
		assertTrue(StoreHandlers.of(server.get()).markPaid(placed.tradeId));
		// New tabs from a fresh login pick up the paid edition, which the wait checks.
		Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn()).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StoreFeatureChecker.isProfessionEnabled();
			}
		});
		// the switch of a service not bought: the server refuses it
		final CheckBox on = (CheckBox) openProduct(openStore(), "生日祝福").findViewById(R.id.cb_store_profession);
		// Each poll idles the main looper for a second, so delayed work can show the switch.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.idleMainFor(1000);
				return on.getVisibility() == View.VISIBLE;
			}
		});
		// Toasts are counted before the click, so the wait ends on a toast this click caused.
		final int toasts = ShadowToast.shownToastCount();
		on.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		JobTestSupport.idleMain();
		// After the refusal's toast and an idle, the latest dialog must no longer show.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aLargerTeamTierIsPickedAndAContractAskedFor() throws Exception {
		logIn();
		final ProfessionalSubmitOrderActivity order = openProfessionalOrder();
		order.findViewById(R.id.tfv_select_person).performClick();
		Intent pick = shadowOf(order).getNextStartedActivity();
		SelectEnterpriseScaleActivity tiers = Robolectric.buildActivity(SelectEnterpriseScaleActivity.class, pick).setup().get();
		ListView list = (ListView) tiers.findViewById(android.R.id.list);
		// the 5-member tier is below the company's size and cannot be picked
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The short idle gives the tier screen time to close if it were going to.
		JobTestSupport.idleMainFor(300);
		assertFalse(tiers.isFinishing());
		// Row 2 is a tier at or above the company's size, so picking it closes the screen with a
		// result.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		JobTestSupport.idleMainFor(300);
		assertTrue(tiers.isFinishing());
		// The tier's result updates the order total, which 4400 checks.
		shadowOf(order).receiveResult(pick, shadowOf(tiers).getResultCode(), shadowOf(tiers).getResultIntent());
		String total = ((TextFieldView) order.findViewById(R.id.tfv_total_money)).getTextItemValue().toString();
		assertTrue(total, total.contains("4400"));

		order.findViewById(R.id.tv_get_contract).performClick();
		// Asking for a contract also goes through the confirm dialog, and then starts the
		// contract-success screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_order_confirm).performClick();
		Intent done = awaitStarted(order);
		assertEquals(GetContractSuccessActivity.class.getName(), done.getComponent().getClassName());
	}

	@Test
	public void aMonthsBirthdayReminderListsWhoseBirthdaysTheyAre() throws Exception {
		// both colleagues were born in this month
		String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()).substring(5);
		// The formatted value is year, dash, month, so substring(5) keeps the two month digits.
		// Both birthdays then fall in the current month, whatever the year.
		server.get().getState().user(10002L).birthday = "1992-" + month + "-20";
		server.get().getState().user(10003L).birthday = "1989-" + month + "-02";

		// at the start the system account's reminder is in the MESSAGE tab: it opens its chat
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		final MessageFragment messages = (MessageFragment) tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		final ListView sessions = (ListView) messages.getView().findViewById(android.R.id.list);
		// Minus one means no session found yet; the loop keeps the last matching index.
		final int[] at = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < sessions.getAdapter().getCount(); i++) {
					Object row = sessions.getAdapter().getItem(i);
					// Rows are matched by the contact's server id, skipping rows that are not
					// sessions or have no contact.
					if (row instanceof ImListVO && ((ImListVO) row).contact != null && ((ImListVO) row).contact.serverId == 1204792L) {
						at[0] = i;
					}
				}
				return at[0] >= 0;
			}
		});
		sessions.performItemClick(sessions.getAdapter().getView(at[0], null, sessions), at[0], 0);
		MoaChatActivity chat = JobTestSupport.open(tabs, MoaChatActivity.class);
		final ListView rows = (ListView) chat.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The index is reset on each poll so it reflects only the rows present now.
				at[0] = -1;
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					Object m = rows.getAdapter().getItem(i);
					// The month reminder is picked by content type, not by text.
					if (m instanceof IMBaseChatMessage && ((IMBaseChatMessage) m).contentType == IMContentType.MONTH_REMINDER) {
						at[0] = i;
					}
				}
				return at[0] >= 0;
			}
		});
		View reminder = rows.getAdapter().getView(at[0], null, rows);
		assertTrue(JobTestSupport.visibleTexts(reminder), JobTestSupport.visibleTexts(reminder).contains("[本月提醒]本月生日"));
		// Clicking the reminder starts the birthday list, built with follow.
		reminder.performClick();
		BirthdayListActivity birthdays = follow(chat, BirthdayListActivity.class);
		final GridView grid = (GridView) birthdays.findViewById(R.id.grid_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The grid lists two people, the two users whose birthdays were set above.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
			}
		});
	}
}
