/*
 * Runs the address book's flows end to end against the server rule. addressBook logs in, waits for
 * the own contact card, switches to the ADDRESSBOOK tab and clears the queue of started
 * activities. After that, each getNextStartedActivity sees only intents that the test's own taps
 * caused. A screen is opened by tapping a view and building the intent it started (open, click),
 * results go back by hand through receiveResult, and asynchronous work is polled with waitFor.
 * Shared helpers cover choosing members, creating a team through into and await, taking or picking
 * a photo and cropping it, and checking a picture's colour on screen.
 */
package com.garsadex.pocket.roster.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.mine.activity.EmergencyContactActivity;
import com.garsadex.pocket.mine.activity.SettingActivity;
import com.garsadex.pocket.mine.activity.SettingTabTest;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.main.activity.MainTabListener;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.joincompany.AdminApprovalActivity;
import com.garsadex.pocket.roster.activity.joincompany.ApplyAddCompanyActivity;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.team.ImageScaleWithSyncNewActivity;
import com.garsadex.pocket.roster.activity.team.TeamDetailActivity;
import com.garsadex.pocket.roster.activity.team.TeamStatusActivity;
import com.garsadex.pocket.roster.activity.team.create.CreateModifyTeamActivity;
import com.garsadex.pocket.roster.activity.team.show.ShowTeamActivity;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.roster.pojo.Contact;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.Handler;

/**
 * The address book tab's entries after logging in: joining a company and the admin's approval,
 * teams, adding members, editing a department.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookJobsTest {

	/**
	 * The rule gives each test its own server, so teams, applications and members start over for
	 * every test.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in from the start and shows the ADDRESSBOOK tab once the own card is fetched. */
	private static MoaFragmentTabActivity addressBook(String account, String password) throws Exception {
		// The intent returned by JobTestSupport.logIn starts the tab screen as the given account.
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn(account, password)).setup().get();
		// Later steps need the own card, for example the join form fills the applicant's name from
		// it, so the test waits until it is loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag(MainTabListener.Tab.ADDRESSBOOK.name());
		JobTestSupport.idleMain();
		// Clears the intents started during login and the tab switch, so the next
		// getNextStartedActivity returns what the test's own tap starts.
		shadowOf(tabs).clearNextStartedActivities();
		return tabs;
	}

	/** Ticks the members in the chooser the screen opened and confirms; returns what the chooser hands back to it. */
	static Intent chooseMembers(Activity from, long... pids) throws Exception {
		// The screen must already have started the chooser; taking its intent also removes it from
		// the queue.
		Intent choose = shadowOf(from).getNextStartedActivity();
		assertEquals(CommonChooseActivity.class.getName(), choose.getComponent().getClassName());
		CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class, choose).setup().get();
		for (final long pid : pids) {
			// the members are ticked once the roster sync has listed them
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ContactService.getContact(pid) != null;
				}
			});
			// Members are ticked through the app's shared contact selection rather than by tapping
			// rows, once each contact exists after the roster sync.
			MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(pid));
		}
		// On confirm the chooser starts the calling screen again with the selection. The caller
		// then receives that intent through newIntent, as in the team tests.
		chooser.findViewById(R.id.choose_confirm).performClick();
		Intent back = shadowOf(chooser).getNextStartedActivity();
		// The returned intent must target the screen that opened the chooser.
		assertEquals(from.getClass().getName(), back.getComponent().getClassName());
		return back;
	}

	/** Taps the view and returns the screen it opened, built and started. */
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull(screen.getName(), started);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Resolving the intent checks that the target screen is declared, so a screen left out of
		// the manifest fails here.
		assertNotNull(from.getPackageManager().resolveActivity(started, 0));
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	@Test
	public void memberAppliesToJoinAndTheAdminAccepts() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("lina@garsadex.example", "Lina@2024");
		// The pending-applications entry is hidden for a plain member.
		assertFalse(tabs.findViewById(R.id.co_struct_applies).isShown());
		final ApplyAddCompanyActivity apply = open(tabs, R.id.co_struct_join, ApplyAddCompanyActivity.class);
		((EditText) apply.findViewById(R.id.company_account)).setText("1001");
		// The title's right button looks up the company account; the form with the phone field
		// appears only after that lookup answers.
		apply.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apply.findViewById(R.id.apply_phone) != null;
			}
		});
		// the name comes from the own card; without a phone nothing is sent
		assertEquals("李娜", ((EditText) apply.findViewById(R.id.apply_name)).getText().toString());
		apply.findViewById(R.id.view_title_right).performClick();
		// Submitting without a phone only shows the apply_info_required toast, and the screen
		// stays open.
		assertEquals(apply.getString(R.string.apply_info_required), ShadowToast.getTextOfLatestToast());
		((EditText) apply.findViewById(R.id.apply_phone)).setText("13800000009");
		apply.findViewById(R.id.view_title_right).performClick();
		// With a phone, the application is sent and the screen closes.
		JobTestSupport.awaitFinished(apply);

		// The admin logs in on the same device and sees the one pending application.
		MoaFragmentTabActivity adminTabs = addressBook("admin@garsadex.example", "Admin@123");
		final AdminApprovalActivity approval = open(adminTabs, R.id.co_struct_applies, AdminApprovalActivity.class);
		final ListView list = (ListView) approval.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// Row 0's view is built straight from the adapter and its accept button tapped. The list
		// empties at once, before any sync.
		list.getAdapter().getView(0, null, list).findViewById(R.id.apply_accept).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// the new member is in the top department on the next sync
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				assertEquals(0, StructureService.syncStructure());
				for (Contact c : new GroupMemberDao().getMembers(1)) {
					if ("李娜".equals(c.name)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void aFailedApplyListIsReloadedByTappingItsRetryPrompt() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		// refuse makes the server fail the join-application sync and returns the handler it
		// displaced, which is registered again before the retry.
		Handler sync = JobTestSupport.refuse(server.get(), com.garsadex.pocket.roster.net.JoinApplyNetService.ROSTER_SYNC_JOIN_APPLY);
		AdminApprovalActivity approval = open(tabs, R.id.co_struct_applies, AdminApprovalActivity.class);
		final View retry = approval.findViewById(R.id.txt_null_fresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return retry.isShown();
			}
		});
		server.get().register(com.garsadex.pocket.roster.net.JoinApplyNetService.ROSTER_SYNC_JOIN_APPLY, true, sync);
		retry.performClick();
		// settle lets the reload finish, so the retry prompt is checked only after the list has
		// loaded.
		JobTestSupport.settle();
		assertFalse(retry.isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void adminCreatesATeamOfThreeThenDismissesIt() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		ActivityController<ShowTeamActivity> teams = Robolectric.buildActivity(ShowTeamActivity.class,
				click(tabs, R.id.co_struct_teams)).setup();
		ListView teamList = (ListView) teams.get().findViewById(R.id.show_team_list);
		// The admin has no team before this test creates one.
		assertEquals(0, teamList.getAdapter().getCount());
		ActivityController<CreateModifyTeamActivity> createController = Robolectric.buildActivity(
				CreateModifyTeamActivity.class, click(teams.get(), R.id.view_title_right)).setup();
		CreateModifyTeamActivity create = createController.get();
		View steps = create.findViewById(R.id.stepTitleView);
		// no name: the name step stays
		steps.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertNull(create.findViewById(R.id.team_member_row));
		((EditText) create.findViewById(R.id.name)).setText("项目组");
		steps.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();

		// a picture taken with the camera and cropped
		takePhoto(create, R.id.team_image_row, PHOTO_GREEN);
		cropAndConfirm(create);
		create.findViewById(R.id.team_member_row).performClick();
		// newIntent hands the chooser's returned intent to the create screen, as when it is
		// brought to the front again.
		createController.newIntent(chooseMembers(create, 10002, 10003));
		steps.findViewById(R.id.view_title_right).performClick();
		final CreateModifyTeamActivity creating = create;
		// Finishing creation opens the new team's chat.
		final Intent[] chat = { JobTestSupport.awaitStarted(creating) };
		assertEquals(MoaChatActivity.class.getName(), chat[0].getComponent().getClassName());
		List<Group> made = GroupManager.dao.getTeams();
		assertEquals(1, made.size());
		assertEquals("项目组", made.get(0).name);
		// memberCount 3: the two chosen members plus the admin who created the team.
		assertEquals(3, made.get(0).memberCount);
		// the team's chat is on the MESSAGE tab, dated now
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabListener.Tab.MESSAGE.name());
		JobTestSupport.idleMain();
		// The message list lives in the fragment tagged MESSAGE on the tab screen.
		final ListView rows = (ListView) tabs.getSupportFragmentManager().findFragmentByTag("MESSAGE").getView()
				.findViewById(android.R.id.list);
		final String[] row = new String[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					String texts = JobTestSupport.visibleTexts(rows.getAdapter().getView(i, null, rows));
					// visibleTexts gives a row's texts as a bracketed list; row[0] keeps a row
					// starting with the team name, and the poll ends once one is found.
					row[0] = texts.startsWith("[项目组, ") ? texts : row[0];
				}
				return row[0] != null;
			}
		});
		// Expected shape: team name, an empty field, an hh:mm time, then the rest.
		assertTrue(row[0], row[0].matches("\\[项目组, , \\d\\d:\\d\\d, .*"));

		// the team list shows it with its picture; its detail too, and dismisses it and goes back to the list
		teams.pause().resume();
		assertEquals(1, teamList.getAdapter().getCount());
		awaitPicture(firstRowPicture(teamList), PHOTO_GREEN);
		teamList.performItemClick(null, 0, 0);
		Intent detailIntent = shadowOf(teams.get()).getNextStartedActivity();
		final TeamDetailActivity detail = Robolectric.buildActivity(TeamDetailActivity.class, detailIntent).setup().get();
		awaitPicture(detail.findViewById(R.id.team_photo), PHOTO_GREEN);
		detail.findViewById(R.id.btn_logout).performClick();
		// Confirming the dialog dismisses the team; the detail screen then starts the team list.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		final Intent[] list = { JobTestSupport.awaitStarted(detail) };
		assertEquals(ShowTeamActivity.class.getName(), list[0].getComponent().getClassName());
		teams.pause().resume();
		assertEquals(0, teamList.getAdapter().getCount());
	}

	/**
	 * Like open, but returns the intent, so the caller can build the screen with a controller and
	 * drive its lifecycle.
	 */
	private static Intent click(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull(started);
		assertNotNull(from.getPackageManager().resolveActivity(started, 0));
		return started;
	}

	/** The row the dialog's or recycler's views hold at index i, after a layout pass. */
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** On the address book tab, once the company's structure holds it, the top department opened; returns the list. */
	private static ListView openTopDepartment(MoaFragmentTabActivity tabs) throws Exception {
		final ListView struct = (ListView) tabs.findViewById(R.id.co_struct_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One row: the top department, once the company structure has been saved.
				return struct.getAdapter().getCount() == 1;
			}
		});
		// Tapping opens the department in the same list, which then shows its sub-departments and
		// members.
		struct.performItemClick(null, 0, 0);
		return struct;
	}

	/** On the address book tab, the top department, then dept and the person in it: his detail page, opened. */
	private static PersonDetailActivity person(MoaFragmentTabActivity tabs, String dept, String name) throws Exception {
		final ListView struct = openTopDepartment(tabs);
		for (final String line : new String[] { dept, name }) {
			// the rows come as the tab's sync saves them
			final int[] at = { -1 };
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					for (int i = 0; i < struct.getAdapter().getCount(); i++) {
						View row = struct.getAdapter().getView(i, null, struct);
						at[0] = line.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString()) ? i : at[0];
					}
					return at[0] >= 0;
				}
			});
			// The department is tapped first, then the person in the list it opens.
			struct.performItemClick(null, at[0], at[0]);
		}
		// The person's row starts the detail screen, which JobTestSupport.open builds from the
		// started intent.
		return JobTestSupport.open(tabs, PersonDetailActivity.class);
	}

	@Test
	public void adminSetsAMembersNationAndBirthdayAndHisCardShowsThemAfterANewLogin() throws Exception {
		PersonDetailActivity page = person(addressBook("admin@garsadex.example", "Admin@123"), "研发部", "张伟");
		EditContactActivity editor = open(page, R.id.view_title_right, EditContactActivity.class);
		PrivacyActivity privacy = open(editor, R.id.txt_more_privacy, PrivacyActivity.class);
		// Picks the nation at index 2 of the list, which the page later reads as 回族.
		SettingTabTest.pickNation(privacy, 2);
		// 出生日期 1996-05-20 on the year, month and day wheels
		SettingTabTest.tapPrivacy(privacy, "出生日期");
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup wheels = (ViewGroup) picker.findViewById(R.id.wheel_dialog_wheels);
		WheelView year = (WheelView) wheels.getChildAt(0);
		// Moves the year wheel by (1996 − this year) items from its current item. Given one item
		// per year in rising order and the wheel starting on this year, it lands on 1996.
		year.setCurrentItem(year.getCurrentItem() - java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1996);
		((WheelView) wheels.getChildAt(1)).setCurrentItem(4);
		((WheelView) wheels.getChildAt(2)).setCurrentItem(19);
		picker.findViewById(R.id.wheel_dialog_confirm).performClick();
		String shown = JobTestSupport.visibleTexts(privacy.findViewById(R.id.privacy_info));
		assertTrue(shown, shown.contains("民族, 回族") && shown.contains("出生日期, 1996-05-20"));

		// sent with his card: after a new login the admin sees both on it
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both new fields are on the member's card once it holds two extension entries, so
				// the new login below sees them.
				return ContactService.getContact(10003).contactBlob.contactExtendDataList.size() == 2;
			}
		});
		page = person(addressBook("admin@garsadex.example", "Admin@123"), "研发部", "张伟");
		VisitingCardActivity card = open(page, R.id.personal_card, VisitingCardActivity.class);
		assertTrue(card.findViewById(R.id.privacy_container).isShown());
		shown = JobTestSupport.visibleTexts(card.findViewById(R.id.privacy_container));
		assertTrue(shown, shown.contains("民族, 回族") && shown.contains("出生日期, 1996-05-20"));
	}

	@Test
	public void adminSetsAMembersEmergencyContactShownOnReopeningOnHisCardAndInHisOwnProfile() throws Exception {
		PersonDetailActivity page = person(addressBook("admin@garsadex.example", "Admin@123"), "研发部", "张伟");
		EditContactActivity editor = open(page, R.id.view_title_right, EditContactActivity.class);
		PrivacyActivity privacy = open(editor, R.id.txt_more_privacy, PrivacyActivity.class);
		SettingTabTest.tapPrivacy(privacy, "紧急联系人");
		EmergencyContactActivity emergency = JobTestSupport.open(privacy, EmergencyContactActivity.class);
		((EditText) emergency.findViewById(R.id.emergency_name)).setText("陈刚");
		((EditText) emergency.findViewById(R.id.emergency_phone)).setText("13600001111");
		emergency.findViewById(R.id.view_title_right).performClick();
		// The emergency screen's result is handed to the privacy screen by hand, since the two
		// were built separately.
		shadowOf(privacy).receiveResult(emergency.getIntent(), shadowOf(emergency).getResultCode(), shadowOf(emergency).getResultIntent());
		assertTrue(JobTestSupport.visibleTexts(privacy.findViewById(R.id.privacy_info)).contains("紧急联系人, 陈刚 13600001111"));
		// back on 编辑 and 个人信息 again: the row reads both from his card
		privacy.findViewById(R.id.view_title_left).performClick();
		shadowOf(editor).receiveResult(privacy.getIntent(), shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
		privacy = open(editor, R.id.txt_more_privacy, PrivacyActivity.class);
		String shown = JobTestSupport.visibleTexts(privacy.findViewById(R.id.privacy_info));
		assertTrue(shown, shown.contains("紧急联系人, 陈刚 13600001111"));

		// the server keeps the phone under 紧急联系电话 and no row without a name
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll syncs this one contact, where 0 means success, and requires every
				// extension entry to have a name. It passes once the phone is kept under 紧急联系电话.
				assertEquals(0, ContactService.syncContacts(java.util.Collections.singleton(10003L)));
				String kept = "";
				for (Contact.ContactExtendData d : ContactService.getContact(10003).contactBlob.contactExtendDataList) {
					assertFalse(kept, d.name.isEmpty());
					kept += d.name + "=" + d.data[0] + ";";
				}
				return kept.contains("紧急联系电话=13600001111");
			}
		});
		// after a new login the admin sees it on his card, and he on his own 个人资料
		page = person(addressBook("admin@garsadex.example", "Admin@123"), "研发部", "张伟");
		VisitingCardActivity card = open(page, R.id.personal_card, VisitingCardActivity.class);
		shown = JobTestSupport.visibleTexts(card.findViewById(R.id.privacy_container));
		assertTrue(shown, shown.contains("紧急联系人, 陈刚 13600001111"));
		// The member then logs in himself, and his own profile's privacy rows show the same
		// contact.
		shown = JobTestSupport.visibleTexts(SettingTabTest.ownCard("zhangwei@garsadex.example", "Zw@12345").findViewById(R.id.privacy_info));
		assertTrue(shown, shown.contains("紧急联系人, 陈刚 13600001111"));
	}

	@Test
	public void adminAddsTwoMembersByHand() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		AdminAddUserActivity add = open(tabs, R.id.co_struct_add_user, AdminAddUserActivity.class);
		final AdminAddUserManualActivity manual = open(add, R.id.tv_add_user_with_hand, AdminAddUserManualActivity.class);
		final ListView added = (ListView) manual.findViewById(android.R.id.list);
		// Three people are entered; the first number already belongs to a colleague in the
		// company.
		String[][] people = { { "13800000002", "李娜" }, { "13800000011", "赵敏" }, { "13800000012", "钱进" } };
		for (String[] person : people) {
			manual.findViewById(R.id.txt_add_user).performClick();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog's form is read by position: child 1 is the name, child 2 the phone, and
			// the second child of child 3 is the submit button. Changing the layout order breaks
			// this.
			ViewGroup form = (ViewGroup) dialog.findViewById(android.R.id.content);
			ViewGroup fields = (ViewGroup) form.getChildAt(0);
			((EditText) fields.getChildAt(1)).setText(person[1]);
			((EditText) fields.getChildAt(2)).setText(person[0]);
			((ViewGroup) fields.getChildAt(3)).getChildAt(1).performClick();
			// For the colleague's number the server's reply shows account_has_add_componey and the
			// dialog stays open, so the test dismisses it. The other two numbers close the dialog.
			if (person[0].equals("13800000002")) {
				// a colleague's number: the server says so and nothing is added
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return manual.getString(R.string.account_has_add_componey).equals(ShadowToast.getTextOfLatestToast());
					}
				});
				assertTrue(dialog.isShowing());
				dialog.dismiss();
			} else {
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return !dialog.isShowing();
					}
				});
			}
		}
		// two rows besides the header and footer
		assertEquals(4, added.getAdapter().getCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				assertEquals(0, StructureService.syncStructure());
				int found = 0;
				for (Contact c : new GroupMemberDao().getMembers(1)) {
					if ("赵敏".equals(c.name) || "钱进".equals(c.name)) {
						found++;
					}
				}
				return found == 2;
			}
		});

		// the header row opens the detail form; an empty name is refused, a checked free number comes back as a row
		added.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult detailIntent = shadowOf(manual).getNextStartedActivityForResult();
		assertEquals(AdminAddUserDetailActivity.class.getName(), detailIntent.intent.getComponent().getClassName());
		final AdminAddUserDetailActivity detail = Robolectric.buildActivity(AdminAddUserDetailActivity.class,
				detailIntent.intent).setup().get();
		((EditText) detail.findViewById(R.id.edit_input_phone_number)).setText("13800000013");
		detail.findViewById(R.id.btn_user_add_data).performClick();
		// With a phone but no name, the form shows name_input_alert and stays open.
		assertEquals(detail.getString(R.string.name_input_alert), ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.edit_input_user_name)).setText("孙丽");
		detail.findViewById(R.id.btn_user_add_data).performClick();
		JobTestSupport.awaitFinished(detail);
		// The form's result is forwarded to the manual screen, which then adds the member.
		shadowOf(manual).receiveResult(detailIntent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// the row comes once the server has added the member
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				assertEquals(0, StructureService.syncStructure());
				for (Contact c : new GroupMemberDao().getMembers(1)) {
					if ("孙丽".equals(c.name)) {
						// 5 rows: three people plus the header and footer, counted only once the
						// new member is in department 1.
						return added.getAdapter().getCount() == 5;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void adminRenamesOneDepartmentAndAddsAnother() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		ListView struct = openTopDepartment(tabs);
		final DepartmentEditActivity edit = open(tabs, R.id.co_struct_edit_dept, DepartmentEditActivity.class);
		final RecyclerView rows = (RecyclerView) edit.findViewById(R.id.recycler_view);
		// header, 销售部, 研发部, footer
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getItemCount() == 4;
			}
		});
		// Row 1 is the first department, after the header.
		EditText first = (EditText) row(rows, 1).findViewById(R.id.edit_unit_content);
		assertEquals("销售部", first.getText().toString());
		// an emptied name is not saved
		first.setText("  ");
		edit.findViewById(R.id.view_title_right).performClick();
		assertFalse(edit.isFinishing());
		first.setText("市场部");
		// Tapping row 3, the footer, adds a new editable row at that position, which is then
		// filled in.
		row(rows, 3).performClick();
		((EditText) row(rows, 3).findViewById(R.id.edit_unit_content)).setText("财务部");
		edit.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(edit);
		// back on 通讯录, the department lists the new names at once
		shadowOf(tabs).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		String shown = JobTestSupport.visibleTexts(struct);
		assertTrue(shown, shown.contains("市场部") && shown.contains("研发部") && shown.contains("财务部") && !shown.contains("销售部"));
	}

	@Test
	public void adminImportsMembersFromAPhotoOfTheirCards() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		AdminAddUserActivity add = open(tabs, R.id.co_struct_add_user, AdminAddUserActivity.class);
		final AiInputPersonActivity ai = open(add, R.id.btn_web_bash_input, AiInputPersonActivity.class);
		// PullListView wraps the real ListView, which getRefreshableView returns.
		final ListView imports = ((PullListView) ai.findViewById(R.id.pull)).getRefreshableView();
		// The black photo is taken through layer_fg, and the import screen turns it into rows.
		takePhoto(ai, R.id.layer_fg, Color.BLACK);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes when exactly one imported row is shown once header and footer views are
				// subtracted.
				return imports.getAdapter().getCount() - imports.getHeaderViewsCount() - imports.getFooterViewsCount() == 1;
			}
		});
	}

	/** Waits for the data of the first result a callback gets ("error" for an error). */
	static Object await(final Object[] box) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box[0] != null;
			}
		});
		return box[0];
	}

	static ResultCallback into(final Object[] box) {
		return new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				// An error becomes "error", a success without data "done", and otherwise the data
				// itself, so a delivered result never leaves the box null.
				box[0] = result.isError ? "error" : result.data == null ? "done" : result.data;
			}
		};
	}

	/** A team of the signed-in user with these members, made as the create screen makes it; returns its id. */
	static long createTeam(String name, long... memberPids) throws Exception {
		// Teams made this way have type CUSTOMER and members with only contactServerId set.
		Group team = new Group();
		team.type = GroupType.CUSTOMER;
		team.name = name;
		List<ContactGroup> members = new ArrayList<ContactGroup>();
		for (long pid : memberPids) {
			ContactGroup member = new ContactGroup();
			member.contactServerId = pid;
			members.add(member);
		}
		Object[] made = new Object[1];
		GroupManager.dao.createGroup(team, members, into(made));
		Object id = await(made);
		// Success means the callback's data is the new id as a Long; otherwise the message shows
		// what came back, such as "error".
		assertTrue(String.valueOf(id), id instanceof Long);
		return (Long) id;
	}

	@Test
	public void memberLeavesATeamSheWasAddedTo() throws Exception {
		// The admin creates two teams: one with member 10002 and one with member 10003.
		addressBook("admin@garsadex.example", "Admin@123");
		long teamId = createTeam("项目组", 10002);
		createTeam("管理组", 10003);

		// on the same device her own store, synced at login, holds her team and not the admin's other one
		MoaFragmentTabActivity tabs = addressBook("lina@garsadex.example", "Lina@2024");
		ActivityController<ShowTeamActivity> teams = Robolectric.buildActivity(ShowTeamActivity.class,
				click(tabs, R.id.co_struct_teams)).setup();
		ListView teamList = (ListView) teams.get().findViewById(R.id.show_team_list);
		assertEquals(1, teamList.getAdapter().getCount());
		teamList.performItemClick(null, 0, 0);
		final TeamDetailActivity detail = Robolectric.buildActivity(TeamDetailActivity.class,
				shadowOf(teams.get()).getNextStartedActivity()).setup().get();
		// she sees who runs the team in its 管理员 row
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "[管理员, 王建国]".equals(JobTestSupport.visibleTexts(detail.findViewById(R.id.admin_layout)));
			}
		});
		Button exit = (Button) detail.findViewById(R.id.btn_logout);
		// For a member who is not the owner, the bottom button reads exit_team.
		assertEquals(detail.getString(R.string.exit_team), exit.getText().toString());
		exit.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		// Leaving the team returns to the team list, which is empty after it reloads.
		final Intent[] back = { JobTestSupport.awaitStarted(detail) };
		assertEquals(ShowTeamActivity.class.getName(), back[0].getComponent().getClassName());
		teams.pause().resume();
		assertEquals(0, teamList.getAdapter().getCount());
		// on the server she is out: the team fetched again no longer lists her
		Object[] again = new Object[1];
		// Fetches the team from the server to confirm that 10002 is no longer among its members.
		new GroupService().fetchGroup(teamId, into(again));
		Object latest = await(again);
		assertTrue(latest instanceof Group);
		assertFalse(((Group) latest).memberIds.contains(10002L));
	}

	/** The team list's first team, opened from the address book. */
	private static ActivityController<TeamDetailActivity> openFirstTeam(MoaFragmentTabActivity tabs) {
		// Opens the team list, taps its first row and returns the detail screen's controller, so
		// callers can pause, resume or destroy it.
		ShowTeamActivity teams = Robolectric.buildActivity(ShowTeamActivity.class, click(tabs, R.id.co_struct_teams)).setup().get();
		((ListView) teams.findViewById(R.id.show_team_list)).performItemClick(null, 0, 0);
		return Robolectric.buildActivity(TeamDetailActivity.class, shadowOf(teams).getNextStartedActivity()).setup();
	}

	@Test
	public void theOwnerMakesHisTeamPublic() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		long teamId = createTeam("项目组", 10002);
		ActivityController<TeamDetailActivity> detail = openFirstTeam(tabs);
		// the 团队类型 row shows its label and the team's type, and tapping it opens the type screen
		View row = detail.get().findViewById(R.id.team_status_layout);
		// A team made by createTeam first reads 私密.
		assertEquals("[团队类型, 私密]", JobTestSupport.visibleTexts(row));
		final TeamStatusActivity status = Robolectric.buildActivity(TeamStatusActivity.class, click(detail.get(), R.id.team_status_layout))
				.setup().get();
		// Choosing public and confirming the dialog saves the type; the type screen then finishes.
		status.findViewById(R.id.public_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.awaitFinished(status);
		// pause and resume reload the detail screen, so the row reads the new type.
		detail.pause().resume();
		assertEquals("[团队类型, 公开]", JobTestSupport.visibleTexts(row));
		// the server keeps the new type: the team fetched again is public
		Object[] again = new Object[1];
		new GroupService().fetchGroup(teamId, into(again));
		// The public type is kept on the server as AUTHENTICATION.
		assertEquals(GroupType.AUTHENTICATION, ((Group) await(again)).type);
	}

	@Test
	public void aRefusedTypeChangeClosesItsSpinner() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		createTeam("项目组", 10002);
		ActivityController<TeamDetailActivity> detail = openFirstTeam(tabs);
		final TeamStatusActivity status = Robolectric.buildActivity(TeamStatusActivity.class, click(detail.get(), R.id.team_status_layout))
				.setup().get();
		// The server is made to fail saving the group; the test then waits for a new toast and
		// checks that the progress spinner is closed.
		JobTestSupport.refuse(server.get(), com.garsadex.pocket.roster.net.ContactNetService.ROSTER_SAVE_GROUP);
		final int toasts = ShadowToast.shownToastCount();
		status.findViewById(R.id.public_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		JobTestSupport.settle();
		assertFalse(status.isProgressShowing());
	}

	/** The team detail's 消息提醒 switch as drawn on screen: true when it shows on. */
	private static boolean alertShowsOn(Activity detail) {
		View row = detail.findViewById(R.id.form_team_push);
		// The row's visible text is its label and an empty value; whether the switch is on is read
		// from which drawable resource the icon was made from.
		assertEquals("[消息提醒, ]", JobTestSupport.visibleTexts(row));
		ImageView art = (ImageView) row.findViewById(R.id.form_extra_icon);
		assertTrue(art.isShown());
		return shadowOf(art.getDrawable()).getCreatedFromResId() == R.drawable.switch_open;
	}

	private static void tapSwitch(Activity detail) {
		// Taps the switch icon itself, unlike the later tap on the whole row.
		JobTestSupport.tapOn(detail.findViewById(R.id.form_team_push).findViewById(R.id.form_extra_icon));
	}

	private static void awaitAlert(final Activity detail, final boolean on) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alertShowsOn(detail) == on;
			}
		});
	}

	@Test
	public void aNewTeamsAlertReadsOnAndEachTapSwitchesItForGood() throws Exception {
		// only colleagues who have logged in once can be picked
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		JobTestSupport.logInOverNet("zhangwei@garsadex.example", "Zw@12345");
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		ActivityController<ShowTeamActivity> teams = Robolectric.buildActivity(ShowTeamActivity.class,
				click(tabs, R.id.co_struct_teams)).setup();
		ActivityController<CreateModifyTeamActivity> create = Robolectric.buildActivity(CreateModifyTeamActivity.class,
				click(teams.get(), R.id.view_title_right)).setup();
		View steps = create.get().findViewById(R.id.stepTitleView);
		((EditText) create.get().findViewById(R.id.name)).setText("东区抄表组");
		steps.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		create.get().findViewById(R.id.team_member_row).performClick();
		create.newIntent(chooseMembers(create.get(), 10002, 10003));
		steps.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitStarted(create.get());
		// The team's server id forms the key "g" plus id in the push parameters.
		long teamId = GroupManager.dao.getTeams().get(0).serverId;

		// the new team's alert is on; a tap turns it off, which the stand-in keeps, and so it reads reopened
		ActivityController<TeamDetailActivity> detail = openFirstTeam(tabs);
		assertTrue(alertShowsOn(detail.get()));
		tapSwitch(detail.get());
		awaitAlert(detail.get(), false);
		// Wait collects the callback of getPushParams; the returned data must hold this team's key
		// set to false.
		JobTestSupport.Wait params = new JobTestSupport.Wait();
		PushApi.getPushParams(params);
		assertTrue(String.valueOf(params.get().data), String.valueOf(params.get().data).contains("\"g" + teamId + "\":false"));
		// Each detail screen is destroyed before the next is opened, so only one listens at a
		// time.
		detail.pause().stop().destroy();
		detail = openFirstTeam(tabs);
		assertFalse(alertShowsOn(detail.get()));
		detail.pause().stop().destroy();

		// 设置 → 退出登录, then in again: the roster synced anew still has it off
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MainTabListener.Tab.SETTING.name());
		JobTestSupport.idleMain();
		tabs.findViewById(R.id.setting_item).performClick();
		JobTestSupport.open(tabs, SettingActivity.class).findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		// After logout the app starts its next screen; the admin then logs in again, and the
		// switch still reads off.
		JobTestSupport.awaitStartedByApp();
		detail = openFirstTeam(addressBook("admin@garsadex.example", "Admin@123"));
		assertFalse(alertShowsOn(detail.get()));

		// a refused switch is put back, with the error shown; the row's tap then turns it on
		final Handler setSession = JobTestSupport.refuse(server.get(), ActionCodes.PUSH_SET_SESSION);
		final int toasts = ShadowToast.shownToastCount();
		tapSwitch(detail.get());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		JobTestSupport.settle();
		assertFalse(alertShowsOn(detail.get()));
		// With the handler put back, tapping the row rather than the icon turns the alert on.
		server.get().register(ActionCodes.PUSH_SET_SESSION, true, setSession);
		detail.get().findViewById(R.id.form_team_push).performClick();
		awaitAlert(detail.get(), true);
		detail.pause().stop().destroy();
	}

	@Test
	public void adminInvitesByTextMessageInTheCompanysName() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		// the company's name is learned after login
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The invitation needs the company name, which arrives only after login.
				return ServerClock.getCompanyName() != null;
			}
		});
		AdminAddUserActivity add = open(tabs, R.id.co_struct_add_user, AdminAddUserActivity.class);
		add.findViewById(R.id.btn_message_invite).performClick();
		Intent sms = shadowOf(add).getNextStartedActivity();
		// The invite opens an SMS with no recipient, and its body begins with the company name
		// learned after login followed by the invitation wording.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("加萨德示例科技有限公司邀请你加入"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theOwnerGivesHisTeamAPicture() throws Exception {
		MoaFragmentTabActivity tabs = addressBook("admin@garsadex.example", "Admin@123");
		createTeam("项目组", 10002);
		ActivityController<ShowTeamActivity> teams = Robolectric.buildActivity(ShowTeamActivity.class,
				click(tabs, R.id.co_struct_teams)).setup();
		ListView teamList = (ListView) teams.get().findViewById(R.id.show_team_list);
		teamList.performItemClick(null, 0, 0);
		ActivityController<TeamDetailActivity> detail = Robolectric.buildActivity(TeamDetailActivity.class,
				shadowOf(teams.get()).getNextStartedActivity()).setup();
		// The owner sees the 修改资料 link on the team detail.
		assertEquals("[修改资料]", JobTestSupport.visibleTexts(detail.get().findViewById(R.id.modify_info_tv)));
		ActivityController<CreateModifyTeamActivity> modify = Robolectric.buildActivity(CreateModifyTeamActivity.class,
				click(detail.get(), R.id.modify_info_tv)).setup();
		// the picture row offers 拍照 and 从相册选择; a picture picked in the gallery
		modify.get().findViewById(R.id.team_image_row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog shows its title and two choices; child 1 of the item list is the gallery.
		assertEquals("[照片, 拍照, 从相册选择]", JobTestSupport.visibleTexts(dialog.getWindow().getDecorView()));
		((ViewGroup) dialog.findViewById(R.id.list_dialog_items)).getChildAt(1).performClick();
		ShadowActivity.IntentForResult pickFor = shadowOf(modify.get()).getNextStartedActivityForResult();
		// The gallery is started with request code 4, the camera with 3.
		assertEquals(4, pickFor.requestCode);
		// The gallery returns the picked file paths in a string list under
		// extra_output_photo_path_selected.
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList(photo(new File(modify.get().getCacheDir(), "巡检车.jpg"), PHOTO_BLUE)));
		shadowOf(modify.get()).receiveResult(pickFor.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("extra_output_photo_path_selected", picked));
		// the picture is cropped on the screen that then stores it as the team's
		assertEquals(ImageScaleWithSyncNewActivity.class.getName(), cropAndConfirm(modify.get()));
		modify.get().finish();
		// the team's detail and the team list show it, and so does 李娜's phone
		detail.pause().resume();
		awaitPicture(detail.get().findViewById(R.id.team_photo), PHOTO_BLUE);
		teams.pause().resume();
		awaitPicture(firstRowPicture(teamList), PHOTO_BLUE);
		// The member logs in on the same device and sees the new picture on her team list and on
		// the team detail.
		MoaFragmentTabActivity hers = addressBook("lina@garsadex.example", "Lina@2024");
		ActivityController<ShowTeamActivity> herTeams = Robolectric.buildActivity(ShowTeamActivity.class,
				click(hers, R.id.co_struct_teams)).setup();
		awaitPicture(firstRowPicture((ListView) herTeams.get().findViewById(R.id.show_team_list)), PHOTO_BLUE);
		awaitPicture(openFirstTeam(hers).get().findViewById(R.id.team_photo), PHOTO_BLUE);
	}

	/**
	 * Two colours that differ widely, so the checks tell the camera photo from the gallery photo.
	 */
	private static final int PHOTO_BLUE = Color.rgb(30, 110, 200);
	private static final int PHOTO_GREEN = Color.rgb(40, 160, 70);

	/** Taps the view, then 拍照 in the photo dialog; the phone's camera app writes a photo of one colour where it was asked to. */
	private static void takePhoto(Activity screen, int viewId, int color) throws Exception {
		// Registers a camera activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves
		// in the package manager.
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		cameraApp.activityInfo.packageName = "com.android.camera";
		cameraApp.activityInfo.name = "com.android.camera.Camera";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		// Clears the queue so the next started activity is the camera request.
		shadowOf(screen).clearNextStartedActivities();
		screen.findViewById(viewId).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_items)).getChildAt(0).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(3, camera.requestCode);
		// The for-result intent is also queued as a plain started activity; taking it here keeps
		// it from being returned by a later getNextStartedActivity.
		assertEquals(camera.intent, shadowOf(screen).getNextStartedActivity());
		// the camera writes the photo through the content uri it is handed
		OutputStream out = screen.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(Files.readAllBytes(new File(photo(new File(screen.getCacheDir(), "shot.jpg"), color)).toPath()));
		out.close();
		// RESULT_OK with no data intent: the screen has to read the photo from the uri it passed.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** A photo of one colour, as the camera or gallery leaves it; returns its path. */
	private static String photo(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// 800x800 in one colour. JPEG at quality 90 is lossy, so the colour is later compared with
		// near rather than exactly.
		Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** Taps 确定 on the crop screen the edit screen opened and hands its result back; returns the crop screen's class. */
	private static String cropAndConfirm(Activity edit) throws Exception {
		ShadowActivity.IntentForResult scaling = shadowOf(edit).getNextStartedActivityForResult();
		// Takes the crop request out of the plain queue as well, as takePhoto does for the camera.
		assertEquals(scaling.intent, shadowOf(edit).getNextStartedActivity());
		// the phone's storage is there for the cropped picture
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertNotNull(edit.getPackageManager().resolveActivity(scaling.intent, 0));
		// Builds whatever crop class the intent names; it must be a subclass of
		// ImageScaleActivity.
		ImageScaleActivity crop = Robolectric.buildActivity(Class.forName(scaling.intent.getComponent().getClassName())
				.asSubclass(ImageScaleActivity.class), scaling.intent).setup().get();
		crop.findViewById(R.id.image_confirm).performClick();
		JobTestSupport.awaitFinished(crop);
		// The crop screen must finish with RESULT_OK; that result is then handed back to the
		// screen that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(edit).receiveResult(scaling.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		return crop.getClass().getName();
	}

	/** The picture of the team list's first row, as laid out. */
	private static View firstRowPicture(ListView teamList) {
		// Idling lets the list lay out its rows; getChildAt(0) is the first row on screen.
		JobTestSupport.idleMain();
		return teamList.getChildAt(0).findViewById(R.id.show_team_photo);
	}

	/** Waits until the picture view, drawn as laid out on screen, shows the colour at its centre. */
	private static void awaitPicture(final View view, final int color) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll runs 300 ms of main-looper work so image loads can deliver. The view
				// must be shown with a width above zero, and its centre colour must be near the
				// expected one.
				JobTestSupport.idleMainFor(300);
				assertTrue(view.isShown() && view.getWidth() > 0);
				return JobTestSupport.near(JobTestSupport.centreColour(view), color);
			}
		});
	}
}
