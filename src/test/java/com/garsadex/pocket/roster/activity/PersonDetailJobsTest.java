/*
 * Clicks through the roster's detail, edit, card and setting screens under Robolectric as the
 * admin, after a structure sync has filled the store. Each test builds an activity from an Intent
 * and clicks views by id. When a click starts another screen, the test takes that Intent from
 * shadowOf(...).getNextStartedActivity() and builds the next activity from it. Network work is
 * awaited by waitFor polling a condition, or by a sleep followed by JobTestSupport.idleMain()
 * where the check is that nothing happened. Outcomes are read back through ContactService, often
 * after a fresh sync.
 */
package com.garsadex.pocket.roster.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.mine.activity.ComSelectSetting;
import com.garsadex.pocket.mine.activity.JobNumberSetting;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.SearchDefinition;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The person detail page as the admin sees it after a sync: activation notice, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonDetailJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Drops any login left in ServerClock before the tables are cleared. The login and
		// structure sync that follow fill the store with the contacts the pages read, such as
		// 10002 and 10003.
		ServerClock.clearLogin();
		DaoProvider.getDao(SearchDefinition.class).deleteBuilder().delete();
		DaoProvider.getDao(ContactGroup.class).deleteBuilder().delete();
		DaoProvider.getDao(Group.class).deleteBuilder().delete();
		DaoProvider.getDao(Contact.class).deleteBuilder().delete();
		logIn("admin@garsadex.example", "Admin@123");
		assertEquals(0, StructureService.syncStructure());
	}

	/** Logs in through the login screen as the app does. */
	private static void logIn(String account, String password) throws Exception {
		JobTestSupport.logIn(account, password);
	}

	/**
	 * Opens the detail page by server id passed in the contactId extra; setup() takes the activity
	 * through its lifecycle up to resumed, so its views can be found.
	 */
	private static PersonDetailActivity open(long pid) {
		Intent intent = new Intent().putExtra("contactId", pid);
		return Robolectric.buildActivity(PersonDetailActivity.class, intent).setup().get();
	}

	@Test
	public void activationNoticeIsSentOnce() throws Exception {
		// Contact 10002 has never signed in, so the page offers the not-activated action.
		final PersonDetailActivity page = open(10002);
		final TextView action = (TextView) page.findViewById(R.id.txt_action_unactive);
		assertEquals(page.getString(R.string.unactivite_msg), action.getText().toString());
		page.findViewById(R.id.linear_action_unactive).performClick();
		// Polls until the label turns to the notified text; the row must then be disabled so the
		// notice cannot be sent again from this page.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.getString(R.string.notified).equals(action.getText().toString());
			}
		});
		assertFalse(page.findViewById(R.id.linear_action_unactive).isEnabled());

		// a second page does not know; the server refuses a second notice and the page says so
		final PersonDetailActivity again = open(10002);
		final TextView action2 = (TextView) again.findViewById(R.id.txt_action_unactive);
		again.findViewById(R.id.linear_action_unactive).performClick();
		// Here the server refuses the repeat notice, yet the label must still end on the notified
		// text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getString(R.string.notified).equals(action2.getText().toString());
			}
		});
	}

	@Test
	public void memberWhoLeftIsDeleted() throws Exception {
		final Contact lina = ContactService.getContact(10002);
		// Sets LEAVE on the stored card and sends it through the overload with no handover person;
		// the callback result is kept in a one-element array that waitFor polls.
		lina.workStatus = WorkStatus.LEAVE;
		final ResultCallback.CallbackResult<?>[] left = new ResultCallback.CallbackResult<?>[1];
		ContactNetService.updateWorkStatus(lina, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				left[0] = result;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return left[0] != null;
			}
		});
		assertFalse(left[0].toString(), left[0].isError);
		// After the resync, the right-hand title action on this member's page reads delete.
		assertEquals(0, StructureService.syncStructure());

		final PersonDetailActivity page = open(10002);
		TextView right = (TextView) page.findViewById(R.id.view_title_right);
		assertEquals(page.getString(R.string.delete), right.getText().toString());
		right.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		// Confirming sends the delete and the page finishes; the contact is then either gone from
		// the store or marked IsDelete.YES.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.isFinishing();
			}
		});
		Contact gone = ContactService.getContact(10002);
		assertTrue(gone == null || gone.isDelete == com.garsadex.pocket.common.pojo.IsDelete.YES);

		// deleting him again: the server no longer knows him and the page stays open
		final PersonDetailActivity stale = Robolectric.buildActivity(PersonDetailActivity.class,
				new Intent().putExtra("contact", lina)).setup().get();
		stale.findViewById(R.id.view_title_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The sleep gives the refused delete time to answer and idleMain runs the posted
		// callbacks; the page must still be open.
		Thread.sleep(1500);
		JobTestSupport.idleMain();
		assertFalse(stale.isFinishing());
	}
	@Test
	public void adminEditsAMembersJobNumber() throws Exception {
		// Contact 10003 is an active member, so the title action reads edit and starts
		// EditContactActivity.
		PersonDetailActivity page = open(10003);
		TextView right = (TextView) page.findViewById(R.id.view_title_right);
		assertEquals(page.getString(R.string.edit), right.getText().toString());
		right.performClick();
		Intent edit = shadowOf(page).getNextStartedActivity();
		assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
		EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
		editor.findViewById(R.id.linear_jobnumber).performClick();
		Intent field = shadowOf(editor).getNextStartedActivity();
		assertEquals(JobNumberSetting.class.getName(), field.getComponent().getClassName());
		final JobNumberSetting setting = Robolectric.buildActivity(JobNumberSetting.class, field).setup().get();
		((EditText) setting.findViewById(R.id.field_input)).setText("GX-0042");
		// Saves through the title action; the setting screen finishes once the change has gone
		// through, which waitFor polls.
		setting.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return setting.isFinishing();
			}
		});
		// the next sync brings the new job number into the store
		assertEquals(0, ContactService.syncContacts(java.util.Collections.singleton(10003L)));
		assertEquals("GX-0042", ContactService.getContact(10003).employeeId);
	}
	@Test
	public void cardIsForwardedToAChat() throws Exception {
		PersonDetailActivity page = open(10003);
		// The card screen must show the department held in the stored contact.
		page.findViewById(R.id.personal_card).performClick();
		Intent card = shadowOf(page).getNextStartedActivity();
		assertEquals(VisitingCardActivity.class.getName(), card.getComponent().getClassName());
		VisitingCardActivity visiting = Robolectric.buildActivity(VisitingCardActivity.class, card).setup().get();
		assertEquals(ContactService.getContact(10003).department,
				((TextView) visiting.findViewById(R.id.txt_dept)).getText().toString());
		visiting.findViewById(R.id.view_title_right).performClick();
		android.view.ViewGroup items = (android.view.ViewGroup) ShadowDialog.getLatestDialog()
				.findViewById(R.id.moa_select_items);
		// The title action's dialog must offer at least two choices; clicking the first starts a
		// share Intent that an installed activity must resolve.
		assertTrue(items.getChildCount() >= 2);
		items.getChildAt(0).performClick();
		Intent share = shadowOf(visiting).getNextStartedActivity();
		assertNotNull(share);
		assertNotNull(visiting.getPackageManager().resolveActivity(share, 0));
	}
	@Test
	public void adminSetsAMemberLeaveAfterConfirming() throws Exception {
		// Opens the editor for 10002 and then its work-status row, which starts ComSelectSetting.
		PersonDetailActivity page = open(10002);
		page.findViewById(R.id.view_title_right).performClick();
		EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		editor.findViewById(R.id.linear_work_statue).performClick();
		Intent status = shadowOf(editor).getNextStartedActivity();
		assertEquals(ComSelectSetting.class.getName(), status.getComponent().getClassName());
		final ComSelectSetting select = Robolectric.buildActivity(ComSelectSetting.class, status).setup().get();
		android.widget.ListView list = (android.widget.ListView) select.findViewById(android.R.id.list);
		// Clicks position 1, the entry that must lead to AdminSetLeaveActivity; that start may
		// come later, so the next Intent is polled.
		list.performItemClick(null, 1, 1);
		final Intent[] leave = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				leave[0] = shadowOf(select).getNextStartedActivity();
				return leave[0] != null;
			}
		});
		assertEquals(AdminSetLeaveActivity.class.getName(), leave[0].getComponent().getClassName());
		final AdminSetLeaveActivity setLeave = Robolectric.buildActivity(AdminSetLeaveActivity.class, leave[0]).setup().get();
		// Runs the pending main-looper tasks before the first click.
		JobTestSupport.idleMain();

		// not confirmed: nothing is sent
		setLeave.findViewById(R.id.view_title_right).performClick();
		// Without the confirm box ticked, the save must send nothing; after half a second and a
		// drained main looper the stored status is still INIT.
		Thread.sleep(500);
		JobTestSupport.idleMain();
		assertEquals(WorkStatus.INIT, ContactService.getContact(10002).workStatus);

		((android.widget.CheckBox) setLeave.findViewById(R.id.cb_confirm)).setChecked(true);
		// With cb_confirm ticked the save goes through and returns to PersonDetailActivity; a
		// resync must then show LEAVE.
		setLeave.findViewById(R.id.view_title_right).performClick();
		final Intent[] detail = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				detail[0] = shadowOf(setLeave).getNextStartedActivity();
				return detail[0] != null;
			}
		});
		assertEquals(PersonDetailActivity.class.getName(), detail[0].getComponent().getClassName());
		assertEquals(0, StructureService.syncStructure());
		assertEquals(WorkStatus.LEAVE, ContactService.getContact(10002).workStatus);
	}
	@Test
	public void detailAndCardShowTheirLabelledRows() throws Exception {
		// The detail page of 10002 must show the name, phone and email rows.
		PersonDetailActivity page = open(10002);
		assertEquals("李娜", ((TextView) page.findViewById(R.id.txt_person_name)).getText().toString());
		assertTrue(page.findViewById(R.id.phone_layout).isShown());
		assertTrue(page.findViewById(R.id.email_layout).isShown());
		// one title however often the page redraws
		assertEquals(1, ((android.view.ViewGroup) page.findViewById(R.id.title_container)).getChildCount());
		page.findViewById(R.id.personal_card).performClick();
		// The card built from the detail page must list the member's email among the visible texts
		// of its email container and show the department row.
		VisitingCardActivity card = Robolectric.buildActivity(VisitingCardActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		String shown = JobTestSupport.visibleTexts(card.findViewById(R.id.ll_email_container));
		assertTrue(shown, shown.contains("lina@garsadex.example"));
		assertTrue(card.findViewById(R.id.rl_dept).isShown());
	}
	@Test
	public void aMemberNotYetActiveIsDeletedWithTheCodeShown() throws Exception {
		PersonDetailActivity page = open(10002);
		page.findViewById(R.id.view_title_right).performClick();
		final EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		editor.findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message carries the code; removing every non-digit leaves only that code to
		// type back.
		String code = ((TextView) confirm.findViewById(R.id.msg)).getText().toString().replaceAll("\\D", "");
		// a wrong code deletes nobody
		((EditText) confirm.findViewById(R.id.code)).setText("0");
		// A wrong code leaves the editor open; delete is pressed again for a fresh dialog, and its
		// code is read anew.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.btn_delete).performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		code = ((TextView) confirm.findViewById(R.id.msg)).getText().toString().replaceAll("\\D", "");
		((EditText) confirm.findViewById(R.id.code)).setText(code);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// awaitFinished waits for the editor to close; after a resync, a member who was never
		// active must be absent from the store, not just marked deleted.
		JobTestSupport.awaitFinished(editor);
		assertEquals(0, StructureService.syncStructure());
		assertTrue(ContactService.getContact(10002) == null);
	}
	@Test
	public void aColleagueIsKeptAsAFavourite() throws Exception {
		final PersonDetailActivity page = open(10003);
		// The collect view's tag becomes "true" once the favourite is saved, which waitFor polls.
		page.findViewById(R.id.contact_collect).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "true".equals(page.findViewById(R.id.contact_collect).getTag());
			}
		});
		// the store keeps him: his page opened again shows him kept; without a picture the avatar says so
		PersonDetailActivity again = open(10003);
		// A newly opened page reads the favourite from the store, so its tag is already "true"
		// without a click.
		assertEquals("true", again.findViewById(R.id.contact_collect).getTag());
		again.findViewById(R.id.img_user_avater).performClick();
		assertEquals(again.getString(R.string.user_have_not_photo), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
