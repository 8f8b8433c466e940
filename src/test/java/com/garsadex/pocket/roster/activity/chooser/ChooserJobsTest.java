/*
 * End-to-end UI tests of CommonChooseActivity as other screens open it. Each test signs in, opens
 * a screen, follows the Intent it starts into the chooser, and then hands the chooser's answer
 * back to the opener. The tests check that the choice arrived: notice receivers, task members,
 * group chat membership, and schedule member ids. The helpers share one pattern: read the next
 * started Intent, build the activity from it, and poll with waitFor, because lists and server
 * replies fill in asynchronously. People are ticked through the application-wide contact selection
 * rather than by tapping their rows.
 */
package com.garsadex.pocket.roster.activity.chooser;

import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.openTabsWithContacts;
import static com.garsadex.pocket.JobTestSupport.visibleTexts;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport.Capture;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.IM.activity.groupchat.GroupChatGridActivity;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.notify.activity.NotifyContentListActivity;
import com.garsadex.pocket.notify.activity.NotifyNewAndEditActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.schedule.activity.ScheduleCreateActivity;
import com.garsadex.pocket.task.activity.MissionCreateActivity;
import com.garsadex.pocket.task.activity.MissionMainListActvity;
import com.garsadex.pocket.uin.common.PullListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The member chooser as notices, schedules, group chats and tasks open it: it shows its rows, and what is
 * ticked reaches the screen that opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooserJobsTest {

	/**
	 * Serves the app's network calls for each test.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Server ids of two synced contacts, used to tick them and to look for them in results.
	 */
	private static final long LINA = 10002L, ZHANGWEI = 10003L;

	/** The chooser the screen opened, built, with its list shown. */
	private static CommonChooseActivity chooser(Activity from) throws Exception {
		// The opener must have started the chooser; the assertion fails early if it started
		// something else.
		Intent open = awaitStarted(from);
		assertEquals(CommonChooseActivity.class.getName(), open.getComponent().getClassName());
		final CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class, open).setup().get();
		// A department name from the synced structure shows that the chooser's list has loaded.
		// Before that, ticks and clicks could hit an empty list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleTexts(chooser.getWindow().getDecorView()).contains("研发部");
			}
		});
		return chooser;
	}

	/** Ticks the people (as a tap on their rows in their departments does) and confirms; returns what comes back. */
	private static Intent confirm(CommonChooseActivity chooser, long... pids) throws Exception {
		for (long pid : pids) {
			// Writing straight to the shared selection skips opening each person's department
			// page. ContactService.getContact reads the local store, so the person must already be
			// synced.
			MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(pid));
		}
		chooser.findViewById(R.id.choose_confirm).performClick();
		// Confirming makes the chooser start its opener again. The caller passes the returned
		// Intent to newIntent, because Robolectric does not deliver it between built activities.
		return nextStarted(chooser);
	}

	/** Ticks the department's row in the chooser's list. */
	public static void tick(CommonChooseActivity chooser, String department) {
		// PullListView wraps the real ListView, and getRefreshableView gives the ListView itself.
		ListView list = ((PullListView) chooser.findViewById(R.id.pull)).getRefreshableView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is inflated fresh from the adapter, with no convertView. Clicking its check
			// box still runs the listener the adapter set, although the row is never attached to
			// the list. Person rows have no department name view and are skipped by the null
			// check. Every row whose name matches is ticked, not just the first.
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.txt_contact_group);
			if (name != null && department.equals(name.getText().toString())) {
				row.findViewById(R.id.check_choose).performClick();
			}
		}
	}

	/** The view holding the text, or the first clickable view around it. */
	public static View find(View v, String text) {
		// Depth-first search in child order; the first TextView whose whole text equals the
		// argument wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				// Each level of recursion lifts a non-clickable result to its parent. The result
				// therefore climbs until it reaches a clickable ancestor, or until it reaches the
				// view first passed in. For example, a plain "+" label inside a clickable frame
				// returns the frame.
				return found.isClickable() || !(found.getParent() instanceof View) ? found : (View) found.getParent();
			}
		}
		return null;
	}

	@Test
	public void aDepartmentTickedInTheChooserReceivesTheNotice() throws Exception {
		openTabsWithContacts("admin@garsadex.example", "Admin@123");
		ActivityController<NotifyContentListActivity> shown = Robolectric.buildActivity(NotifyContentListActivity.class).setup();
		// The title's right button on the notice list opens the receiver chooser.
		shown.get().findViewById(R.id.view_title_right).performClick();
		CommonChooseActivity chooser = chooser(shown.get());
		// The notice chooser also offers the everyone row.
		assertTrue(visibleTexts(chooser.getWindow().getDecorView()).contains("全体成员"));
		tick(chooser, "销售部");
		Intent back = confirm(chooser);
		// The chooser's answer reaches the list through newIntent. The list then starts the
		// editor, whose receivers line must show exactly the ticked department's name.
		shown.newIntent(back);
		NotifyNewAndEditActivity editor = Robolectric.buildActivity(NotifyNewAndEditActivity.class, nextStarted(shown.get())).setup().get();
		assertEquals("销售部", ((TextView) editor.findViewById(R.id.txt_notify_receivers)).getText().toString());
	}

	@Test
	public void tasksMembersTickedInTheChooserShowInTheCreateScreen() throws Exception {
		MoaFragmentTabActivity tabs = openTabsWithContacts("admin@garsadex.example", "Admin@123");
		IntentLauncher.MissionNavigator.openMissionMainList(tabs);
		MissionMainListActvity list = Robolectric.buildActivity(MissionMainListActvity.class, nextStarted(tabs)).setup().get();
		list.findViewById(R.id.view_title_right).performClick();
		ActivityController<MissionCreateActivity> create = Robolectric.buildActivity(MissionCreateActivity.class, nextStarted(list)).setup();
		View members = create.get().findViewById(R.id.ml_member);
		// The add button of the member layout is found by its "+" text, not by an id.
		find(members, "+").performClick();
		create.newIntent(confirm(chooser(create.get()), ZHANGWEI, LINA));
		String shown = visibleTexts(members);
		// On failure, the message shows every text the members view holds.
		assertTrue(shown, shown.contains("张伟") && shown.contains("李娜"));
	}

	@Test
	public void aMemberTickedInTheChooserJoinsTheGroupChat() throws Exception {
		MoaFragmentTabActivity tabs = openTabsWithContacts("admin@garsadex.example", "Admin@123");
		// a group chat of the admin (its owner) and Zhang Wei
		final Group group = new Group();
		group.name = "周会";
		group.type = GroupType.IM_GROUP;
		ContactGroup zhang = new ContactGroup();
		zhang.contactServerId = ZHANGWEI;
		final Capture made = new Capture();
		// The membership check below reads group.serverId, which the test expects to be filled
		// once this callback has answered, so it waits for a result first.
		GroupManager.dao.createGroup(group, Arrays.asList(zhang), made);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return made.result != null;
			}
		});
		made.data();
		new ChatLauncher().startGroupChat(tabs, group);
		MoaChatActivity chat = Robolectric.buildActivity(MoaChatActivity.class, nextStarted(tabs)).setup().get();
		chat.findViewById(R.id.chat_title_right).performClick();
		GroupChatGridActivity settings = Robolectric.buildActivity(GroupChatGridActivity.class, nextStarted(chat)).setup().get();
		// The grid's add cell carries the tag -1.
		View add = settings.getWindow().getDecorView().findViewWithTag(-1);
		add.performClick();
		// Here the chooser's answer is not passed back by hand. The check polls the members stored
		// for the group until contact 10002 appears.
		confirm(chooser(settings), LINA);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Contact c : new ExitTeamTask().getMembers(group.serverId)) {
					if (c.serverId == LINA) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void theScheduleChooserHandsBackItsChoice() throws Exception {
		openTabsWithContacts("admin@garsadex.example", "Admin@123");
		ActivityController<ScheduleCreateActivity> create = Robolectric.buildActivity(ScheduleCreateActivity.class).setup();
		// opened, left with 取消, and opened again: the second list comes from the store
		create.get().findViewById(R.id.tinf_members).performClick();
		chooser(create.get()).findViewById(R.id.choose_back).performClick();
		create.get().findViewById(R.id.tinf_members).performClick();
		CommonChooseActivity chooser = chooser(create.get());
		assertTrue(visibleTexts(chooser.getWindow().getDecorView()).contains(chooser.getString(R.string.contact_search_alert)));
		create.newIntent(confirm(chooser, LINA));
		final ScheduleCreateActivity screen = create.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// allMemberIds is filled asynchronously after newIntent, so the check polls for
				// it.
				return screen.allMemberIds.contains(LINA);
			}
		});
	}
}
