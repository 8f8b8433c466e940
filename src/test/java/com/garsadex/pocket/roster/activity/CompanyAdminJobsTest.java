/*
 * Runs full user journeys against a StandInServer rule that plays the backend. Two shared helpers
 * are involved: cardMenu walks from a person's page to the menu of their card, and hiddenOnServer
 * asks the server which member ids are hidden. One test has an admin hide two members and checks
 * the server's list. Another hides the whole company and confirms that a member who then logs in
 * gets the HIDE setting and a card menu shorter by one item. A third has a team owner hand her
 * team over and leave, confirming with a texted code. The last saves a card to a stub contacts
 * provider registered in place of the phone's contacts.
 */
package com.garsadex.pocket.roster.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.mine.activity.AdminCompanyActivity;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.PersonLeaveSetting;
import com.garsadex.pocket.protobuf.PB_RstCheckTransferRsp;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.vo.DomainSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The admin's company page after logging in: hiding members' accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyAdminJobsTest {

	/**
	 * The server's state is read directly by the leave test to find the verification code issued
	 * and to confirm that the code is consumed.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** The menu of the person's card, opened from the person's page. */
	private static ViewGroup cardMenu(long pid) {
		// Opens the person's page with the contactId extra, then builds the card screen from the
		// intent that the personal_card click started.
		PersonDetailActivity page = Robolectric.buildActivity(PersonDetailActivity.class,
				new Intent().putExtra("contactId", pid)).setup().get();
		page.findViewById(R.id.personal_card).performClick();
		VisitingCardActivity card = Robolectric.buildActivity(VisitingCardActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		card.findViewById(R.id.view_title_right).performClick();
		// This depends on the card's menu being the most recent dialog shown. Callers count its
		// children: 3 normally, 2 once numbers are hidden.
		return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items);
	}

	private static List<Long> hiddenOnServer() throws Exception {
		// A one-slot array is used so the anonymous callback can store its result, since it may
		// only capture final locals.
		final Object[] pids = new Object[1];
		ContactNetService.getHiddenPids(new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				// On error, a string is stored so that the wait below still ends. The cast to a
				// list then throws, which fails the test instead of leaving it polling.
				pids[0] = result.isError ? "error" : result.data;
			}
		});
		// Blocks until the callback has filled the slot, so the method returns only once the
		// server has answered.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pids[0] != null;
			}
		});
		@SuppressWarnings("unchecked")
		List<Long> list = (List<Long>) pids[0];
		return list;
	}

	@Test
	public void adminHidesTwoMembersAccounts() throws Exception {
		// 我 → 公司 → 公司隐私设置
		MoaFragmentTabActivity tabs = JobTestSupport.openTabsWithDomainSetting("admin@garsadex.example", "Admin@123");
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Runs the tab switch's queued main-thread work so that the company item exists before it
		// is clicked.
		JobTestSupport.idleMain();
		tabs.findViewById(R.id.company_item).performClick();
		AdminCompanyActivity company = JobTestSupport.open(tabs, AdminCompanyActivity.class);
		company.findViewById(R.id.domain_privacy_setting).performClick();
		Intent open = shadowOf(company).getNextStartedActivity();
		// Checks that the privacy item starts DomainPrivacySettingActivity, then builds that
		// screen from the same intent.
		assertEquals(DomainPrivacySettingActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<DomainPrivacySettingActivity> privacy = Robolectric.buildActivity(
				DomainPrivacySettingActivity.class, open).setup();
		// the screen has loaded the members hidden so far (none)
		final DomainPrivacySettingActivity loading = privacy.get();
		// The hidden-members row only becomes visible once the current hidden list has loaded, so
		// this waits for that load.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loading.findViewById(R.id.formToHidePerson).isShown();
			}
		});
		// The row's visible texts show its label and a count of zero hidden members.
		assertEquals("[隐藏号码的成员, 已隐藏0人]", JobTestSupport.visibleTexts(loading.findViewById(R.id.formToHidePerson)));
		privacy.get().findViewById(R.id.formToHidePerson).performClick();
		// two members ticked in the list
		privacy.newIntent(AddressBookJobsTest.chooseMembers(privacy.get(), 10002, 10003));

		// Saving is asynchronous. Each poll sends a fresh request until the server reports two
		// hidden ids.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return hiddenOnServer().size() == 2;
			}
		});
		// Compared as sets because the order the server returns them in is not asserted.
		assertEquals(new HashSet<Long>(Arrays.asList(10002L, 10003L)), new HashSet<Long>(hiddenOnServer()));
	}

	@Test
	public void hidingEveryAccountReachesMembersWithTheDomainSettings() throws Exception {
		JobTestSupport.openTabsWithDomainSetting("admin@garsadex.example", "Admin@123");
		// A precondition: numbers are visible before the admin changes anything, so the later HIDE
		// is caused by this test.
		assertEquals(DomainSetting.VISIBLE, SessionState.getInstance().domainSetting.hideContentNumber);
		Intent open = new Intent(MoaApplication.getInstance(), DomainPrivacySettingActivity.class);
		final ActivityController<DomainPrivacySettingActivity> privacy = Robolectric.buildActivity(
				DomainPrivacySettingActivity.class, open).setup();
		// the screen has loaded the members hidden so far (none)
		final DomainPrivacySettingActivity loading = privacy.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loading.findViewById(R.id.formToHidePerson).isShown();
			}
		});
		privacy.get().findViewById(R.id.formToHidePerson).performClick();
		// The chooser is built from the intent that clicking the hidden-members row started.
		CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class,
				shadowOf(privacy.get()).getNextStartedActivity()).setup().get();
		// the whole company: its top department
		Group all = new Group();
		// Server id 1 stands for the whole company's top department. The selection is placed in
		// the application's chosen-groups collection instead of ticking rows on screen.
		all.serverId = 1;
		MoaApplication.getInstance().getChosenGroups().add(all);
		chooser.findViewById(R.id.choose_confirm).performClick();
		// The chooser's confirm intent is handed back to the privacy screen through newIntent,
		// just as it would be when the user returns to it.
		privacy.newIntent(shadowOf(chooser).getNextStartedActivity());
		// Picking the top department flips the session's domain setting to HIDE rather than only
		// adding members to a list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SessionState.getInstance().domainSetting.hideContentNumber == DomainSetting.HIDE;
			}
		});

		// a member's next start syncs the setting: a card may no longer be saved to the phone
		SessionState.getInstance().domainSetting = null;
		// The setting was cleared just above, so the HIDE read next must come from this member's
		// own login sync, not from the admin's leftover value.
		JobTestSupport.openTabsWithDomainSetting("lina@garsadex.example", "Lina@2024");
		assertEquals(DomainSetting.HIDE, SessionState.getInstance().domainSetting.hideContentNumber);
		ViewGroup items = cardMenu(10003);
		// There are two menu items here against three when numbers are visible: the save-to-phone
		// item is gone.
		assertEquals(2, items.getChildCount());
	}

	@Test
	public void teamOwnerLeavesAfterHandingTheTeamOver() throws Exception {
		JobTestSupport.openTabsWithDomainSetting("lina@garsadex.example", "Lina@2024");
		// 李娜 owns a team, so she must hand it over before leaving
		AddressBookJobsTest.createTeam("销售一组");

		// Built directly, not through the tabs. Leaving asks for confirmation, which the positive
		// button gives.
		final AdminCompanyActivity company = Robolectric.buildActivity(AdminCompanyActivity.class).setup().get();
		company.findViewById(R.id.cancel_company_ll).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] next = { JobTestSupport.awaitStarted(company) };
		// Because this member owns a team, leaving first routes to choosing a hand-over person.
		assertEquals(SetHandOverManActivity.class.getName(), next[0].getComponent().getClassName());
		ActivityController<SetHandOverManActivity> handover = Robolectric.buildActivity(SetHandOverManActivity.class, next[0]).setup();
		// nobody chosen yet: a message, nothing sent
		handover.get().findViewById(R.id.view_title_right).performClick();
		// With nobody chosen, confirming only shows a dialog and starts nothing. Dismissing that
		// dialog keeps later getLatestDialog calls from finding it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(handover.get()).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();

		handover.get().findViewById(R.id.tv_handover_name).performClick();
		handover.newIntent(AddressBookJobsTest.chooseMembers(handover.get(), 10003));
		handover.get().findViewById(R.id.view_title_right).performClick();
		final SetHandOverManActivity handing = handover.get();
		next[0] = JobTestSupport.awaitStarted(handing);
		assertEquals(PersonLeaveSetting.class.getName(), next[0].getComponent().getClassName());
		// The chosen member's id, 10003, is forwarded to the leave screen in this extra.
		assertEquals(10003L, next[0].getLongExtra("extra_handover_man_sid", 0));
		// the team is 张伟's now: 李娜 has nothing left to hand over
		Object[] check = new Object[1];
		// This asks the server whether the leaving member, pid 10002, still has teams to transfer.
		// A count of 0 shows the hand-over took effect.
		new ContactNetService().checkTransfer(10002, AddressBookJobsTest.into(check));
		assertEquals(0, ((PB_RstCheckTransferRsp) AddressBookJobsTest.await(check)).need_transfer.intValue());

		// she confirms with the code sent to her phone; a wrong one keeps her
		final PersonLeaveSetting leave = Robolectric.buildActivity(PersonLeaveSetting.class, next[0]).setup().get();
		String hint = ((android.widget.TextView) leave.findViewById(R.id.leave_hint)).getText().toString();
		// The hint names the company the member is leaving.
		assertTrue(hint, hint.contains("加萨德示例科技有限公司"));
		leave.findViewById(R.id.send_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Pressing send makes the server record a code for the member's phone. The wait
				// ends once that code exists.
				return server.get().getState().captcha("13800000002") != null;
			}
		});
		android.widget.EditText code = (android.widget.EditText) leave.findViewById(R.id.veritycode);
		// A code other than the one issued leads only to a toast, and the member stays.
		code.setText("0000");
		leave.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The real code is read from the server's state. After success, the server no longer holds
		// it.
		code.setText(server.get().getState().captcha("13800000002").code);
		leave.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return leave.findViewById(R.id.step_sucess).isShown();
			}
		});
		assertNull(server.get().getState().captcha("13800000002"));
	}

	/** The phone's contacts app as far as a saved card reaches it: the rows inserted. */
	public static class PhoneContacts extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts and the test's polling loop both lock the list, so iteration never sees it
			// change mid-loop.
			synchronized (rows) {
				rows.add(values);
				return ContentUris.withAppendedId(uri, rows.size());
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cardIsSavedToThePhonesContacts() throws Exception {
		// The static list outlives each test, so it is cleared first. Registering under the
		// contacts authority routes the card's inserts here.
		PhoneContacts.rows.clear();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		JobTestSupport.openTabsWithDomainSetting("lina@garsadex.example", "Lina@2024");
		ViewGroup items = cardMenu(10003);
		// With numbers visible, the menu has three items, and index 2 saves the card.
		assertEquals(3, items.getChildCount());
		items.getChildAt(2).performClick();
		// Succeeds once any inserted row's given name matches the card owner's name.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (PhoneContacts.rows) {
					for (ContentValues v : PhoneContacts.rows) {
						if ("张伟".equals(v.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))) {
							return true;
						}
					}
					return false;
				}
			}
		});
	}
}
