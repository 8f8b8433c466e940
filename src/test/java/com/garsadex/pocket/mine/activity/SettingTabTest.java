/*
 * Drives the SETTING tab and the screens reached from it under Robolectric, logging in against the
 * StandInServer rule and building each screen from the intent the previous one started. Assertions
 * read views, the MoaApplication current contact, ContactService's store and the server's own
 * state. Most tests first poll until the current contact is loaded, since the tab host fetches it
 * after login and later screens read it. Started intents are taken one at a time from the
 * activity's queue, so every click is followed by the read of what it started. The public static
 * helpers open the member's profile and work its privacy rows.
 */
package com.garsadex.pocket.mine.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.login.activity.BarCodeLoginActivity;
import com.garsadex.pocket.main.activity.MainTabListener;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.recommend.QRActivity;
import com.garsadex.pocket.roster.activity.recommend.RecommendActivity;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.ServerClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The SETTING tab after logging in as the seeded admin: the own card line and each entry's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {

	/**
	 * JUnit builds a new test-class instance for each test, so each test gets its own
	 * StandInServer; server.get() exposes its state for assertions and for JobTestSupport.refuse.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Returns the intent JobTestSupport.logIn yields; callers either hand it to buildActivity for
	 * the tab screen or ignore it when only the logged-in session matters.
	 */
	private static Intent logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return started;
	}

	/**
	 * The eight rows of the tab, each clicked in turn and expected to start and set up its screen.
	 */
	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		final MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				logIn("admin@garsadex.example", "Admin@123")).setup().get();
		// the tab host fetches the user's own card after login
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the asynchronously fetched own contact is present, so the tab's card
				// line has data to show.
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		// Tabs are tagged with the MainTabListener.Tab enum name; idleMain then runs the posted
		// work that builds the tab's fragment view, without which findViewById would find no rows.
		host.setCurrentTabByTag(MainTabListener.Tab.SETTING.name());
		JobTestSupport.idleMain();
		TextView name = (TextView) tabs.findViewById(R.id.person_username);
		// admin_name is a format string; the expected text is that string filled with the seeded
		// admin's name.
		assertEquals(tabs.getString(R.string.admin_name, "王建国"), name.getText().toString());
		// Drops activities started during setup, so the first read in the loop returns the one
		// started by the first row's click.
		shadowOf(tabs).clearNextStartedActivities();

		// items and screens are parallel arrays: clicking items[i] must start screens[i], so the
		// two must keep the same order and length.
		int[] items = { R.id.person_item, R.id.cloud_item, R.id.company_item, R.id.login_web_item,
				R.id.setting_item, R.id.favorite_item, R.id.help_item, R.id.recommend_item };
		@SuppressWarnings("unchecked")
		Class<? extends android.app.Activity>[] screens = new Class[] { LoginSelfSettingActivity.class, PrivateCloudServiceActivity.class,
				AdminCompanyActivity.class, BarCodeLoginActivity.class, SettingActivity.class,
				com.garsadex.pocket.notify.activity.MyFavoriteActivity.class,
				HelpAndFeetBackSettingActivity.class, RecommendActivity.class };
		for (int i = 0; i < items.length; i++) {
			tabs.findViewById(items[i]).performClick();
			// getNextStartedActivity removes the intent from the queue and gives null if the click
			// started nothing; the class name in each message tells which row failed.
			Intent started = shadowOf(tabs).getNextStartedActivity();
			assertNotNull(screens[i].getName(), started);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// resolveActivity checks that the manifest declares the target, which a bare component
			// name in the intent does not prove.
			assertNotNull(screens[i].getName(), tabs.getPackageManager().resolveActivity(started, 0));
			// setup runs create, start and resume with the started intent, so a screen that throws
			// on that intent fails the test.
			Robolectric.buildActivity(screens[i], started).setup();
			JobTestSupport.idleMain();
		}
	}
	@Test
	public void recommendShowsTheQrCodeOfTheInviteLink() throws Exception {
		// Only the session is needed; RecommendActivity is built without the login intent.
		logIn("admin@garsadex.example", "Admin@123");
		final RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		// A one-element array carries the started intent out of the anonymous Callable, which may
		// only capture final locals.
		final Intent[] qr = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The click is repeated on every poll rather than made once, as it may start
				// nothing until the screen is ready; the poll ends at the first recorded start.
				recommend.findViewById(R.id.ftf_scan_recommend).performClick();
				qr[0] = shadowOf(recommend).getNextStartedActivity();
				return qr[0] != null;
			}
		});
		assertEquals(QRActivity.class.getName(), qr[0].getComponent().getClassName());
		// The url extra handed to QRActivity must be an http or https address.
		assertTrue(qr[0].getStringExtra("url").startsWith("http"));
		final QRActivity code = Robolectric.buildActivity(QRActivity.class, qr[0]).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The QR image is set after setup returns, so the test polls until the ImageView
				// has a drawable.
				return ((ImageView) code.findViewById(R.id.img_qr)).getDrawable() != null;
			}
		});
	}
	@Test
	public void memberEditsHerOwnCardButNotHerName() throws Exception {
		// The member account, as opposed to the admin used elsewhere.
		Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn("lina@garsadex.example", "Lina@2024")).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		// the company's name, learned after login, heads her card
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The card's company row is filled from ServerClock, so building it before the
				// name arrives would show no company.
				return ServerClock.getCompanyName() != null;
			}
		});
		LoginSelfSettingActivity card = Robolectric.buildActivity(LoginSelfSettingActivity.class).setup().get();
		// The company row shows the name followed by the company number in parentheses.
		assertEquals("加萨德示例科技有限公司(企业号:1001)", ((TextImageNormalForm) card.findViewById(R.id.linear_company)).getValue());
		card.findViewById(R.id.linear_name).performClick();
		Intent hint = shadowOf(card).getNextStartedActivity();
		// Tapping the name row starts the hint screen instead of an editor, so the member cannot
		// change her own name.
		assertEquals(UnModifyHintActivity.class.getName(), hint.getComponent().getClassName());
		// no roster manager is named: the admin, who holds every right, changes her name
		UnModifyHintActivity unmodify = Robolectric.buildActivity(UnModifyHintActivity.class, hint).setup().get();
		// visibleTexts joins the texts shown under public_ll; passing it as the message prints the
		// whole text if the check fails.
		String text = JobTestSupport.visibleTexts(unmodify.findViewById(R.id.public_ll));
		assertTrue(text, text.contains("王建国"));

		// 性别 → 女: her card shows it, and so does her contact in the app's store
		card.findViewById(R.id.linear_sex).performClick();
		Intent choose = shadowOf(card).getNextStartedActivity();
		ComSelectSetting sex = Robolectric.buildActivity(ComSelectSetting.class, choose).setup().get();
		((ListView) sex.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// Robolectric does not route results between built activities; receiveResult hands the
		// chooser's result code and intent to the card as the answer to the choose request.
		shadowOf(card).receiveResult(choose, shadowOf(sex).getResultCode(), shadowOf(sex).getResultIntent());
		assertEquals("女", ((TextImageNormalForm) card.findViewById(R.id.linear_sex)).getValue());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The card changes at once, while the store is updated later, so this polls
				// contact 10002 until its sex is FEMALE.
				return ContactService.getContact(10002).sex == Sex.FEMALE;
			}
		});

		card.findViewById(R.id.linear_addr_work).performClick();
		Intent edit = shadowOf(card).getNextStartedActivity();
		assertEquals(AddressSetting.class.getName(), edit.getComponent().getClassName());
		final AddressSetting address = Robolectric.buildActivity(AddressSetting.class, edit).setup().get();
		((EditText) address.findViewById(R.id.field_input)).setText("上海市浦东新区世纪大道100号");
		// The title's right button saves; finishing waits on the server reply, hence the poll
		// below.
		address.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return address.isFinishing();
			}
		});
		// Empties the local contact table, so the address read next can only come from what
		// syncContacts fetched back from the server.
		DaoProvider.getDao(Contact.class).deleteBuilder().delete();
		assertEquals(0, ContactService.syncContacts(java.util.Collections.singleton(10002L)));
		// The refetched contact carries the new work address, showing that the server kept it.
		assertEquals("上海市浦东新区世纪大道100号", ContactService.getContact(10002).address);
	}
	@Test
	public void sexChangeTheServerRefusesIsReportedAndNotReturnedAsDone() throws Exception {
		JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		LoginSelfSettingActivity card = Robolectric.buildActivity(LoginSelfSettingActivity.class).setup().get();
		// The refusal is set after the card is built, so the card loads normally and only the
		// later ROSTER_UPDATE_PERSON request is rejected.
		JobTestSupport.refuse(server.get(), com.garsadex.pocket.roster.net.ContactNetService.ROSTER_UPDATE_PERSON);
		card.findViewById(R.id.linear_sex).performClick();
		ComSelectSetting sex = JobTestSupport.open(card, ComSelectSetting.class);
		((ListView) sex.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		JobTestSupport.awaitFinished(sex);
		// A refused change finishes the chooser with RESULT_CANCELED, so the card is not told the
		// value changed, and the toast shows change_user_data_error.
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(sex).getResultCode());
		assertEquals(sex.getString(R.string.change_user_data_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** On 个人资料, taps the privacy row titled title; returns the editor it opens, built. */
	private static ContactExtendActivity editPrivacy(LoginSelfSettingActivity card, String title) {
		tapPrivacy(card, title);
		return JobTestSupport.open(card, ContactExtendActivity.class);
	}

	/** On 个人资料 or 个人信息, taps the privacy row titled title. */
	public static void tapPrivacy(android.app.Activity card, String title) {
		android.view.ViewGroup rows = (android.view.ViewGroup) card.findViewById(R.id.privacy_info);
		// Rows are the direct children of privacy_info, matched on the exact text of their
		// privacy_title; only the first match is clicked, and an AssertionError naming the title
		// is thrown when none matches.
		for (int i = 0; i < rows.getChildCount(); i++) {
			android.view.View row = rows.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.privacy_title)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Logs in from the start and opens 个人资料 from the SETTING tab. */
	public static LoginSelfSettingActivity ownCard(String account, String password) throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs(account, password);
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabListener.Tab.SETTING.name());
		// Runs the posted work that builds the SETTING fragment before its person_item row is
		// looked up.
		JobTestSupport.idleMain();
		tabs.findViewById(R.id.person_item).performClick();
		return JobTestSupport.open(tabs, LoginSelfSettingActivity.class);
	}

	/** On 个人资料 or 个人信息, 民族 turned on its wheel to the item at index, then 确定. */
	public static void pickNation(android.app.Activity card, int index) {
		tapPrivacy(card, "民族");
		// The tap shows a dialog whose wheel is the first child of wheel_container; index counts
		// wheel items from 0.
		android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView) ((android.view.ViewGroup) picker
				.findViewById(R.id.wheel_container)).getChildAt(0)).setCurrentItem(index);
		picker.findViewById(R.id.txt_ok).performClick();
		// txt_ok must dismiss the picker whether or not the change is then accepted, since the
		// offline call below goes through here too.
		assertFalse(picker.isShowing());
	}

	@Test
	public void memberSetsHerNativePlaceAndNationKeptAfterANewLoginAndATooShortIdNumberIsRefused() throws Exception {
		LoginSelfSettingActivity card = ownCard("lina@garsadex.example", "Lina@2024");

		ContactExtendActivity place = editPrivacy(card, "籍贯");
		((EditText) place.findViewById(R.id.mail_txt)).setText("浙江绍兴");
		place.findViewById(R.id.view_title_right).performClick();
		// Unlike the address editor, this one finishes synchronously on the click.
		assertTrue(place.isFinishing());
		// getNextStartedActivityForResult gives the request intent that receiveResult needs to
		// match the card's pending request.
		shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent,
				shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
		// visibleTexts shows a row as its title, a comma and a space, then its value.
		assertTrue(JobTestSupport.visibleTexts(card.findViewById(R.id.privacy_info)).contains("籍贯, 浙江绍兴"));
		// 民族 picked offline is refused with the no-network message; online 回族 is kept as 回
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) card.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// Keeps the current network info so it can be put back after a null one makes the app see
		// no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		pickNation(card, 2);
		assertEquals(card.getString(R.string.error_no_net), ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the same index 2 is accepted and the row shows it as 回.
		pickNation(card, 2);
		assertTrue(JobTestSupport.visibleTexts(card.findViewById(R.id.privacy_info)).contains("民族, 回"));

		// an ID number takes 15 to 18 characters on one line
		ContactExtendActivity id = editPrivacy(card, "身份证号");
		EditText input = (EditText) id.findViewById(R.id.mail_txt);
		// The ID field holds a single line.
		assertEquals(1, input.getMaxLines());
		input.setText("33060219");
		id.findViewById(R.id.view_title_right).performClick();
		// Eight characters are fewer than the 15 required, so save keeps the editor open and only
		// a toast explains why.
		assertFalse(id.isFinishing());
		assertEquals("至少输入15个字", ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString());

		// both are sent with her card: after a new login 个人资料 shows them as the server keeps them
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two extend entries, the native place and the nation, with the refused ID number
				// not among them.
				return ContactService.getContact(10002).contactBlob.contactExtendDataList.size() == 2;
			}
		});
		// ownCard logs in again from the start, so the rows shown come from what the server keeps.
		String shown = JobTestSupport.visibleTexts(ownCard("lina@garsadex.example", "Lina@2024").findViewById(R.id.privacy_info));
		assertTrue(shown, shown.contains("籍贯, 浙江绍兴") && shown.contains("民族, 回"));
	}

	@Test
	public void eachSettingsEntryOpensItsScreen() throws Exception {
		Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn("admin@garsadex.example", "Admin@123")).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		// the admin also sees the company type entry
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] items = { R.id.setting_change_pwd, R.id.setting_organ_type, R.id.setting_news_notify,
				R.id.setting_common, R.id.setting_app, R.id.setting_about };
		@SuppressWarnings("unchecked")
		Class<? extends android.app.Activity>[] screens = new Class[] { AccountSettingActivity.class,
				DomainTypeActivity.class, MsgNotifyActivity.class, CommonSettingActivity.class,
				com.garsadex.pocket.workattendance.activity.SettingAPPActivity.class, SettingAboutActivity.class };
		for (int i = 0; i < items.length; i++) {
			setting.findViewById(items[i]).performClick();
			Intent started = shadowOf(setting).getNextStartedActivity();
			// The index in the message identifies which entry started nothing.
			assertNotNull("entry " + i, started);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertNotNull(screens[i].getName(), setting.getPackageManager().resolveActivity(started, 0));
			Robolectric.buildActivity(screens[i], started).setup();
			JobTestSupport.idleMain();
		}
	}
	@Test
	public void adminRenamesTheCompany() throws Exception {
		Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn("admin@garsadex.example", "Admin@123")).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		AdminCompanyActivity company = Robolectric.buildActivity(AdminCompanyActivity.class).setup().get();
		// The name row starts CompanySetting, whose save waits on the server before finishing.
		company.findViewById(R.id.admin_setting_name).performClick();
		Intent open = shadowOf(company).getNextStartedActivity();
		assertEquals(CompanySetting.class.getName(), open.getComponent().getClassName());
		final CompanySetting rename = Robolectric.buildActivity(CompanySetting.class, open).setup().get();
		((EditText) rename.findViewById(R.id.mail_txt)).setText("加萨德云科技有限公司");
		rename.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rename.isFinishing();
			}
		});
		// The rename is checked on the server's seeded company, not on the app's copy.
		assertEquals("加萨德云科技有限公司", server.get().getState().seed.company.name);
	}
	@Test
	public void helpLeadsToTheIntroductionsAndTheServiceLine() throws Exception {
		Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn("admin@garsadex.example", "Admin@123")).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		HelpAndFeetBackSettingActivity help = Robolectric.buildActivity(HelpAndFeetBackSettingActivity.class).setup().get();
		help.findViewById(R.id.help_introduce).performClick();
		Intent intro = shadowOf(help).getNextStartedActivity();
		assertEquals(QuichIntroduceSettingActivity.class.getName(), intro.getComponent().getClassName());
		QuichIntroduceSettingActivity quick = Robolectric.buildActivity(QuichIntroduceSettingActivity.class, intro).setup().get();
		android.widget.ListView topics = (android.widget.ListView) quick.findViewById(android.R.id.list);
		// At least two topics are needed because the second one, at position 1, is clicked below.
		assertTrue(topics.getAdapter().getCount() >= 2);
		// the admin reads the second app's introduction in the app
		topics.performItemClick(null, 1, 1);
		Intent show = shadowOf(quick).getNextStartedActivity();
		assertEquals(ShowAppIntroductionActivity.class.getName(), show.getComponent().getClassName());
		// appIndex carries the clicked position; the default -1 would show the extra missing.
		assertEquals(1, show.getIntExtra("appIndex", -1));
		Robolectric.buildActivity(ShowAppIntroductionActivity.class, show).setup();

		help.findViewById(R.id.help_customer_service).performClick();
		Intent service = shadowOf(help).getNextStartedActivity();
		assertEquals(CustomerServiceActivity.class.getName(), service.getComponent().getClassName());
		CustomerServiceActivity line = Robolectric.buildActivity(CustomerServiceActivity.class, service).setup().get();
		line.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(line).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Spaces and hyphens are stripped from the shown number, since the dial intent's URI
		// carries only the bare number after tel:.
		String shown = ((TextView) line.findViewById(R.id.phone_txt)).getText().toString().replaceAll("[ -]", "");
		assertEquals("tel:" + shown, dial.getDataString());
		// no QQ on this phone: a hint instead of the chat
		line.findViewById(R.id.qq).performClick();
		// The shown dialog stands in for the chat that cannot be opened.
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
