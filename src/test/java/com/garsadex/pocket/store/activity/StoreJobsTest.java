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
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.acl.dao.AclDao;
import com.garsadex.pocket.app.activity.AppListAdapter;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.acl.pojo.ACL;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.store.activity.order.OrderDetailsActivity;
import com.garsadex.pocket.store.activity.order.OrderListActivity;
import com.garsadex.pocket.store.activity.order.PaymentActivity;
import com.garsadex.pocket.store.activity.order.SubmitOrderActivity;
import com.garsadex.pocket.storefunction.birthdaybless.activity.BirthdayBlessSettingActivity;
import com.garsadex.pocket.uin.common.FloatingFreePullListView;
import com.garsadex.pocket.store.activity.setting.InvoiceSettingActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreChooseIconActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreManageSettingActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreNewOrEditActivity;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyStorePrivilegeActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import server.StoreHandlers;

/**
 * The store from the start: the product list, a product's detail, an order and its payment, which
 * stays unpaid (there is no payment service).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in through the login screen; returns the screen it opened next. */
	private static Intent logIn() throws Exception {
		return logIn("admin@garsadex.example", "Admin@123");
	}

	private static Intent logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return started;
	}

	/** The store list as the settings tab opens it, once it lists its products. */
	private static StoreMainListActivity openStore() throws Exception {
		final StoreMainListActivity store = Robolectric.buildActivity(StoreMainListActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) store.findViewById(R.id.store_list)).getAdapter().getCount() >= 5;
			}
		});
		return store;
	}

	/** Clicks the product named in the store list and opens the detail screen it starts. */
	private static CommonStoreDetailActivity openProduct(StoreMainListActivity store, String name) {
		ListView list = (ListView) store.findViewById(R.id.store_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Product && name.equals(((Product) item).name)) {
				list.getAdapter().getView(i, null, list).performClick();
				break;
			}
		}
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals(CommonStoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(CommonStoreDetailActivity.class, detail).setup().get();
	}

	@Test
	public void aMemberWhoIsNotAStoreManagerIsSentToApply() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		CommonStoreDetailActivity detail = openProduct(openStore(), "生日祝福");
		final View headline = detail.findViewById(R.id.textViewHeadline);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headline.getVisibility() == View.VISIBLE;
			}
		});
		assertFalse(detail.findViewById(R.id.btn_store_buy).isEnabled());
		headline.performClick();
		Intent apply = shadowOf(detail).getNextStartedActivity();
		assertEquals(ApplyStorePrivilegeActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals(-13L, apply.getLongExtra("extra_workflow_type_id", 0));
	}

	/** As a store manager, opens the order screen of the product named from the store list. */
	private static SubmitOrderActivity openSubmit(String name) throws Exception {
		// the address book's sync (the contacts tab runs it) and the store-manager privilege, as
		// the app keeps a granted one
		assertEquals(0, StructureService.syncStructure());
		AclDao.getInstance().addIfAbsent(new ACL(10001L, PrivilegeType.PRVLG_MNG_STORE.moduleId));
		CommonStoreDetailActivity detail = openProduct(openStore(), name);
		final View buy = detail.findViewById(R.id.btn_store_buy);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buy.isEnabled();
			}
		});
		assertEquals(name, ((TextView) detail.findViewById(R.id.tv_store_name)).getText().toString());
		buy.performClick();
		return follow(detail, SubmitOrderActivity.class);
	}

	/** As a store manager, buys two years of the product named up to the payment screen. */
	private static PaymentActivity placeOrder(String name) throws Exception {
		return submit(openSubmit(name), true);
	}

	private static PaymentActivity submit(final SubmitOrderActivity order, boolean twoYears) throws Exception {
		if (!twoYears) {
			order.findViewById(R.id.btn_submit).performClick();
			return nextPayment(order);
		}
		order.findViewById(R.id.btn_increase).performClick();
		assertEquals("2年", ((TextView) order.findViewById(R.id.tv_num)).getText().toString());
		order.findViewById(R.id.btn_submit).performClick();
		return nextPayment(order);
	}

	private static PaymentActivity nextPayment(final SubmitOrderActivity order) throws Exception {
		final Intent[] pay = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				pay[0] = shadowOf(order).getNextStartedActivity();
				return pay[0] != null;
			}
		});
		assertEquals(PaymentActivity.class.getName(), pay[0].getComponent().getClassName());
		assertTrue(order.isFinishing());
		return Robolectric.buildActivity(PaymentActivity.class, pay[0]).setup().get();
	}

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
		assertEquals(2 * 19900L, placed.price);
		assertFalse(placed.tradeId.isEmpty());
		payment.findViewById(R.id.btn_pay_wechat).performClick();
		assertEquals(payment.getString(R.string.store_pay_not_done), ShadowToast.getTextOfLatestToast());
		assertEquals(PaymentActivity.PAY_FAILED, PaymentActivity.payStatus);
		assertNull(payment.findViewById(R.id.tv_pay_state));
	}

	@Test
	public void accountShowsPurchasesAndOnlyPaidServicesInUse() throws Exception {
		logIn();
		PaymentActivity payment = placeOrder("生日祝福");
		String tradeId = ((Order) payment.getIntent().getParcelableExtra("order")).tradeId;
		IntentLauncher.StoreNavigator.openAccount(payment, true);
		EnterpriseAccountActivity account = follow(payment, EnterpriseAccountActivity.class);

		account.findViewById(R.id.fi_service_in_use).performClick();
		final ProductInUseListActivity unpaid = follow(account, ProductInUseListActivity.class);
		account.findViewById(R.id.fi_history_of_buy).performClick();
		final OrderListActivity history = follow(account, OrderListActivity.class);
		final ListView orders = (ListView) history.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return orders.getAdapter().getCount() == 1;
			}
		});
		orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
		final Intent[] details = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				details[0] = shadowOf(history).getNextStartedActivity();
				return details[0] != null;
			}
		});
		assertEquals(OrderDetailsActivity.class.getName(), details[0].getComponent().getClassName());
		assertEquals(tradeId, ((OrderDetail) details[0].getParcelableExtra("extra_order_detail")).order.tradeId);

		// unpaid, the service is not in use (asked before the history, answered before it); once a
		// test pays it, it is
		assertEquals(0, unpaid.getItemCount());
		assertTrue(StoreHandlers.of(server.get()).markPaid(tradeId));
		account.findViewById(R.id.fi_service_in_use).performClick();
		final ProductInUseListActivity inUse = follow(account, ProductInUseListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inUse.getItemCount() == 1;
			}
		});
		assertEquals("生日祝福", inUse.getItem3(0).product.name);
	}

	/** Opens the APP tab (it reads the web-app switch and syncs my apps) and waits for its sync. */
	private static void syncAppTab() throws Exception {
		final MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView list = (RecyclerView) tabs.findViewById(R.id.app_list_recycler);
				return list != null && ((AppListAdapter) list.getAdapter()).getApps().size() >= 4;
			}
		});
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a web page on the manage screen through the new-page screen; returns that screen. */
	private static WebAppStoreNewOrEditActivity addPage(WebAppStoreManageSettingActivity manage, String name,
			String url) throws Exception {
		manage.onAdd();
		Intent add = shadowOf(manage).getNextStartedActivity();
		WebAppStoreNewOrEditActivity page = Robolectric.buildActivity(WebAppStoreNewOrEditActivity.class, add).setup().get();
		((TextEditableForm) page.findViewById(R.id.form_name)).setValue(name);
		((TextEditableForm) page.findViewById(R.id.form_url)).setValue(url);
		page.findViewById(R.id.form_icon).performClick();
		Intent choose = shadowOf(page).getNextStartedActivity();
		final WebAppStoreChooseIconActivity chooser = Robolectric.buildActivity(WebAppStoreChooseIconActivity.class, choose).setup().get();
		final ListView icons = (ListView) chooser.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return icons.getAdapter().getCount() == 3;
			}
		});
		icons.performItemClick(icons.getAdapter().getView(0, null, icons), 0, 0);
		shadowOf(page).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		page.findViewById(R.id.view_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		if (page.isFinishing()) {
			shadowOf(manage).receiveResult(add, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		}
		return page;
	}

	@Test
	public void webPagesAreAddedAndSavedOnceTheWebAppServiceIsPaid() throws Exception {
		logIn();
		PaymentActivity payment = placeOrder("网页应用");
		assertTrue(StoreHandlers.of(server.get()).markPaid(((Order) payment.getIntent().getParcelableExtra("order")).tradeId));
		syncAppTab();

		IntentLauncher.StoreNavigator.openWebAppManageSetting(payment);
		final WebAppStoreManageSettingActivity manage = follow(payment, WebAppStoreManageSettingActivity.class);
		assertTrue(addPage(manage, "销售看板", "http://www.garsadex.example/board").isFinishing());
		assertTrue(addPage(manage, "报价单", "http://www.garsadex.example/quote").isFinishing());
		// a page without a name is refused
		WebAppStoreNewOrEditActivity unnamed = addPage(manage, "", "http://www.garsadex.example/x");
		assertFalse(unnamed.isFinishing());
		assertEquals(unnamed.getString(R.string.web_app_new_or_edit_name_empty_tip), ShadowToast.getTextOfLatestToast());

		manage.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return manage.isFinishing();
			}
		});
		syncAppTab();
		List<WebAppStoreItemVo> pages = AppCenterService.getWebAppStoreLine();
		assertEquals(2, pages.size());
		assertEquals("销售看板", pages.get(0).name);
		assertEquals("http://www.garsadex.example/quote", pages.get(1).url);
	}

	@Test
	public void aChosenCouponLowersWhatIsPaid() throws Exception {
		logIn();
		final SubmitOrderActivity order = openSubmit("生日祝福");
		final View couponRow = order.findViewById(R.id.tinf_coupon);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return couponRow.getVisibility() == View.VISIBLE;
			}
		});
		couponRow.performClick();
		Intent choose = shadowOf(order).getNextStartedActivity();
		final MyCouponSelectListActivity coupons = Robolectric.buildActivity(MyCouponSelectListActivity.class, choose).setup().get();
		final ListView list = (ListView) coupons.findViewById(R.id.store_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// the first row is "no coupon"
		assertNull(list.getAdapter().getItem(0));
		for (int i = 1; i < 3; i++) {
			if ("八五折券".equals(((Coupon) list.getAdapter().getItem(i)).name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(order).receiveResult(choose, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
		String total = ((TextFieldView) order.findViewById(R.id.tfv_total_money)).getTextItemValue().toString();
		assertTrue(total, total.contains("84.15"));

		PaymentActivity payment = submit(order, false);
		String amount = ((TextView) payment.findViewById(R.id.tv_pay_amount)).getText().toString();
		assertTrue(amount, amount.contains("84.15"));
		assertEquals("c1", ((Coupon) payment.getIntent().getParcelableExtra("extra_coupon")).couponId);
	}

	/** A WeChat Pay answer as the WeChat app would hand it to the pay callback screen. */
	private static WXPayEntryActivity wechatAnswers(int errCode) {
		Intent answer = new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, 5)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
		return Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
	}

	@Test
	public void onlyAWeChatPayAnswerHandedInShowsThePaymentDone() throws Exception {
		logIn();
		ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class,
				placeOrder("生日祝福").getIntent()).setup();
		screen.pause();
		assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing());
		assertEquals(PaymentActivity.PAY_FAILED, PaymentActivity.payStatus);
		screen.resume();
		assertNull(screen.get().findViewById(R.id.tv_pay_state));

		screen.pause();
		assertTrue(wechatAnswers(BaseResp.ErrCode.ERR_OK).isFinishing());
		assertEquals(PaymentActivity.PAY_SUCCESS, PaymentActivity.payStatus);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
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
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				detail.findViewById(R.id.view_title_right).performClick();
				dial[0] = shadowOf(detail).getNextStartedActivity();
				return "tel:4000-100-300".equals(dial[0].getDataString());
			}
		});
		assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
	}

	@Test
	public void aPaidBirthdayBlessOpensItsTemplatesFromServicesInUse() throws Exception {
		logIn();
		PaymentActivity payment = placeOrder("生日祝福");
		assertTrue(StoreHandlers.of(server.get()).markPaid(((Order) payment.getIntent().getParcelableExtra("order")).tradeId));
		IntentLauncher.StoreNavigator.openProductsInUse(payment);
		final ProductInUseListActivity inUse = follow(payment, ProductInUseListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inUse.getItemCount() == 1;
			}
		});
		ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.fi_second).performClick();
		final BirthdayBlessSettingActivity bless = follow(inUse, BirthdayBlessSettingActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bless.getItemCount() == 2;
			}
		});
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
		bill.findViewById(R.id.store_invoice_submit).performClick();
		assertEquals(bill.getString(R.string.store_invoice_incomplete), ShadowToast.getTextOfLatestToast());
		assertFalse(bill.isFinishing());

		((EditText) bill.findViewById(R.id.store_invoice_address)).setText("上海市浦东新区示例路1号");
		bill.findViewById(R.id.store_invoice_submit).performClick();
		assertTrue(bill.isFinishing());
		InvoiceDetail saved = StoreAccountService.getInvoiceDetail();
		assertEquals("加萨德示例科技有限公司", saved.title);
		assertEquals("上海市浦东新区示例路1号", saved.address);
	}

	@Test
	public void aPaidSmsServiceOpensItsSendRecords() throws Exception {
		logIn();
		PaymentActivity payment = submit(openSubmit("短信群发"), false);
		Order order = payment.getIntent().getParcelableExtra("order");
		assertEquals(100, order.num);
		assertTrue(StoreHandlers.of(server.get()).markPaid(order.tradeId));
		IntentLauncher.StoreNavigator.openProductsInUse(payment);
		final ProductInUseListActivity inUse = follow(payment, ProductInUseListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inUse.getItemCount() == 1;
			}
		});
		ListView list = ((FloatingFreePullListView) inUse.findViewById(R.id.list_view)).getRefreshableView();
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.fi_first).performClick();
		final SmsGroupSendsRecordActivity records = follow(inUse, SmsGroupSendsRecordActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(records.isFinishing());
		assertEquals(0, records.getItemCount());
	}
}
