package com.garsadex.pocket.customer.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
	private MoaFragmentTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn("admin@garsadex.example", "Admin@123"))
				.setup().get();
		// The tab screen syncs the roster, which gives the app the logged-in user's card.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return com.garsadex.pocket.MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
	}

	private static Intent logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return started;
	}

	/** Builds the screen that {@code from} started last, checking that it is {@code cls}. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = nextStarted(from);
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static long create(String name) throws Exception {
		Customer c = new Customer();
		c.name = name;
		c.contacts = new ArrayList<Customer.CusContact>();
		Await await = new Await();
		CustomerService.createCustomer(c, false, await);
		return ((CustomerSaveResult) await.await().data).sid;
	}

	@Test
	public void listShowsMyCustomers() throws Exception {
		create("星河贸易");
		create("明远科技");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		final CustomerListActivity list = open(tabs, CustomerListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.customerVos.size() == 2;
			}
		});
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
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		long sid = shadowOf(form).getResultIntent().getLongExtra("extra_custm_sid_created", 0);
		assertEquals("星河贸易", CustomerService.getCustomer(sid).name);

		IntentLauncher.CustomerNavigator.openNewCustomerForResult(list);
		final CustomerNewActivity again = open(list, CustomerNewActivity.class);
		again.addTravelTv.setValue("星河贸易");
		again.findViewById(R.id.view_title_right).performClick();
		final Intent[] similar = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				similar[0] = nextStarted(again);
				return similar[0] != null;
			}
		});
		assertEquals(SimilarCustomerActivity.class.getName(), similar[0].getComponent().getClassName());
		assertEquals(1, CustomerDaoImpl.dao.queryAll().size());

		// "Create anyway" stores the second one and hands its sid back.
		final SimilarCustomerActivity pick = Robolectric.buildActivity(SimilarCustomerActivity.class, similar[0]).setup().get();
		assertEquals(2, ((android.widget.ListView) pick.findViewById(R.id.lv_customer_existed)).getCount());   // header + the existing customer
		pick.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pick.isFinishing();
			}
		});
		assertTrue(shadowOf(pick).getResultIntent().getLongExtra("extra_customer_sid_selected", 0) > sid);
		assertEquals(2, CustomerDaoImpl.dao.queryAll().size());
	}

	private static void click(final Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Waits until {@code from} starts a screen and builds it, checking that it is {@code cls}. */
	private static <T extends Activity> T awaitOpen(final Activity from, Class<T> cls) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = nextStarted(from);
				return next[0] != null;
			}
		});
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	@Test
	public void infoLeadsToDetailAndFollowUpRecord() throws Exception {
		long sid = create("星河贸易");
		create("明远科技");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openCustomerInfo(list, sid, false);
		CustomerInfoActivity info = open(list, CustomerInfoActivity.class);
		android.widget.LinearLayout root = (android.widget.LinearLayout) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		final android.widget.TextView text = (android.widget.TextView) root.getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().toString().startsWith("星河贸易");
			}
		});
		root.getChildAt(1).performClick();
		open(info, CustomerDetailActivity.class);
		root.getChildAt(2).performClick();
		open(info, CustomerComunicateTypeActivity.class);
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
		shadowOf(Looper.getMainLooper()).idle();
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) frame(newTag).getView()).getChildAt(0)).getChildAt(0);
		((EditText) rows.getChildAt(0)).setText("制造");
		((android.view.ViewGroup) ((android.view.ViewGroup) frame(newTag).getView()).getChildAt(0)).getChildAt(1).performClick();
		((EditText) rows.getChildAt(1)).setText("制造");
		click(newTag, R.id.view_title_right);
		assertEquals(newTag.getString(R.string.customer_type_cannot_same), ShadowToast.getTextOfLatestToast());
		((EditText) rows.getChildAt(1)).setText("零售");
		click(newTag, R.id.view_title_right);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return newTag.isFinishing();
			}
		});
		final Await labels = new Await();
		CustomerService.loadLabels(new com.garsadex.pocket.common.callback.LoadCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				labels.onResult(result);
			}
		});
		com.garsadex.pocket.customer.pojo.CustomerLabelDoc doc = (com.garsadex.pocket.customer.pojo.CustomerLabelDoc) labels.await().data;
		com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord added = doc.labelRecords.get(doc.labelRecords.size() - 1);
		assertEquals("行业", added.customerLabel.name);
		assertEquals(2, added.childCustomerLabels.size());
	}

	private static android.support.v4.app.Fragment frame(CustomerNewTagActivity screen) {
		return screen.getSupportFragmentManager().findFragmentById(R.id.frg_container);
	}

	/** Lets the screen's loads answer; a crash in a callback fails the test here. */
	private static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void openPlain(Activity from, Class<? extends Activity> cls) throws Exception {
		from.startActivity(new Intent(from, cls));
		open(from, cls);
		settle();
	}

	@Test
	public void customerPagesOpen() throws Exception {
		long sid = create("星河贸易");
		create("明远科技");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);

		Intent history = new Intent(list, CusEditHistoryActivity.class);
		history.putExtra("customer_sid", sid);
		list.startActivity(history);
		open(list, CusEditHistoryActivity.class);
		settle();

		com.garsadex.pocket.customer.CustomerNavigator.openPhotoAttachment(list, sid);
		open(list, CustmerPhotoAttachmentActivity.class);
		settle();

		com.garsadex.pocket.customer.CustomerNavigator.openCustomerNearby(list, sid, null);
		open(list, CustomerNoneAddrActivity.class);
		settle();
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
	public void followUpRecordIsCheckedAndSaved() throws Exception {
		long sid = create("星河贸易");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openCustomerInfo(list, sid, false);
		CustomerInfoActivity info = open(list, CustomerInfoActivity.class);
		((android.view.ViewGroup) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(2).performClick();
		final CustomerComunicateTypeActivity type = open(info, CustomerComunicateTypeActivity.class);
		click(type, R.id.item_create_comunicate);
		final CreateComunicateActivity record = open(type, CreateComunicateActivity.class);

		click(record, R.id.view_title_right);
		assertEquals(record.getString(R.string.input_record_alert), ShadowToast.getTextOfLatestToast());
		((EditText) record.findViewById(R.id.edit_input)).setText("电话沟通报价");
		click(record, R.id.view_title_right);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return record.isFinishing();
			}
		});
		Await count = new Await();
		com.garsadex.pocket.legwork.service.ComRecordService.queryComRecordCount(sid, count);
		assertEquals(1, ((Number) count.await().data).intValue());

		click(type, R.id.item_create_legwrk);
		final Intent[] visit = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				visit[0] = nextStarted(type);
				return visit[0] != null;
			}
		});
	}

	@Test
	public void customersOthersLetMeSee() throws Exception {
		for (long i = 1; i <= 3; i++) {
			Customer c = new Customer();
			c.serverId = 100 + i;
			c.name = "客户" + i;
			c.principalId = i == 3 ? 10003L : 10002L;
			c.createTime = i;
			c.followIds = new ArrayList<Long>();
			CustomerDaoImpl.dao.insertOrUpdate(c);
		}
		com.garsadex.pocket.legwork.pojo.LegWorkPermission p = new com.garsadex.pocket.legwork.pojo.LegWorkPermission();
		p.contactId = 10001L;
		p.type = com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER.name();
		p.memberIds = java.util.Arrays.asList(10002L);
		com.garsadex.pocket.legwork.service.LegWorkPermissionService.INSTANCE.savePermission(p);

		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openCustomerPermissionHint(list, 1, null, null);
		final CustomerCopyToMeActivity copied = open(list, CustomerCopyToMeActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return copied.customerVos.size() == 2;
			}
		});
		settle();
		assertEquals(2, copied.customerVos.size());
	}

	@Test
	public void similarCustomerCanBeChosenInstead() throws Exception {
		long sid = create("星河贸易");
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		CustomerListActivity list = open(tabs, CustomerListActivity.class);
		IntentLauncher.CustomerNavigator.openNewCustomerHidden(list, CustomerListActivity.class);
		final CustomerNewActivity form = open(list, CustomerNewActivity.class);
		form.addTravelTv.setValue("星河贸易");
		click(form, R.id.view_title_right);
		SimilarCustomerActivity pick = awaitOpen(form, SimilarCustomerActivity.class);
		android.widget.ListView rows = (android.widget.ListView) pick.findViewById(R.id.lv_customer_existed);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.getChildAt(1).findViewById(R.id.tv_choose_it).performClick();
		Intent back = nextStarted(pick);
		assertEquals(CustomerListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(sid, back.getLongExtra("extra_customer_sid_selected", 0));
		assertEquals(1, CustomerDaoImpl.dao.queryAll().size());
	}
}
