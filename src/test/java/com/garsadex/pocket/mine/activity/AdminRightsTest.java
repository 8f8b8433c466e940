/*
 * Logs in as the admin with the domain setting and drives the company screens through Robolectric.
 * Each next screen is built from the intent the previous one started. The first test moves admin
 * rights to member 10002 and checks the flag on the server, then follows the success screen back
 * to login. The second test adds roster-management ACL rows locally. It then checks that each
 * permission row's detail screen lists the matching members, or shows its empty label.
 */
package com.garsadex.pocket.mine.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.StandInServer;

import android.widget.ListView;

import com.garsadex.pocket.acl.dao.AclDao;
import com.garsadex.pocket.acl.pojo.ACL;
import com.garsadex.pocket.acl.pojo.PrivilegeType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Admin rights from the company page: handing the administration to a member.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminRightsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Test
	public void adminHandsTheCompanyToAMemberAndLogsInAgain() throws Exception {
		JobTestSupport.openTabsWithDomainSetting("admin@garsadex.example", "Admin@123");
		AdminCompanyActivity company = Robolectric.buildActivity(AdminCompanyActivity.class).setup().get();
		company.findViewById(R.id.permission_assignment).performClick();
		Intent open = shadowOf(company).getNextStartedActivity();
		assertEquals(PermitAssignActivity.class.getName(), open.getComponent().getClassName());
		PermitAssignActivity permit = Robolectric.buildActivity(PermitAssignActivity.class, open).setup().get();
		permit.findViewById(R.id.btn_move_admin).performClick();
		// The move needs the confirm dialog's positive button before the chooser opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		Intent change = shadowOf(permit).getNextStartedActivity();
		assertEquals(ChangeAdminActivity.class.getName(), change.getComponent().getClassName());
		final ChangeAdminActivity chooser = Robolectric.buildActivity(ChangeAdminActivity.class, change).setup().get();

		// finishing with nobody chosen sends nothing
		chooser.onTitleRightBtnClick(null);
		// With nobody chosen, pressing the title button sends nothing and the chooser stays open.
		assertFalse(chooser.isFinishing());
		// choosing oneself is ignored; a member is taken
		chooser.onItemChosen(ContactService.getContact(10001));
		// Choosing user 10001, the logged-in admin, is ignored, so pressing the button still does
		// nothing.
		chooser.onTitleRightBtnClick(null);
		assertFalse(chooser.isFinishing());
		chooser.onItemChosen(ContactService.getContact(10002));
		chooser.onTitleRightBtnClick(null);
		// A one-slot array, because the anonymous Callable can only read final locals but must
		// hand the intent out.
		final Intent[] done = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				done[0] = shadowOf(chooser).getNextStartedActivity();
				return done[0] != null;
			}
		});
		assertEquals(SucessAction.class.getName(), done[0].getComponent().getClassName());
		// The server has moved the admin flag: set on the chosen member and cleared on the old
		// admin.
		assertTrue(server.get().getState().user(10002).admin);
		assertFalse(server.get().getState().user(10001).admin);

		SucessAction success = Robolectric.buildActivity(SucessAction.class, done[0]).setup().get();
		success.findViewById(R.id.sucess_btn).performClick();
		// The login screen is started from the application context, not the success activity, and
		// the ticket is cleared.
		Intent login = shadowOf(MoaApplication.getInstance()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertNull(ServerClock.getTicket());
	}

	@Test
	public void eachPermissionRowListsTheMembersHoldingIt() throws Exception {
		JobTestSupport.openTabsWithDomainSetting("admin@garsadex.example", "Admin@123");
		// Waits for the contact sync to bring in 10003, so the ACL rows below can be shown with
		// names.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ContactService.getContact(10003) != null;
			}
		});
		for (long pid : new long[] { 10002, 10003 }) {
			ACL acl = new ACL();
			acl.conSId = pid;
			acl.moduleId = PrivilegeType.PRVLG_MNG_ROSTER.moduleId;
			// addIfAbsent keeps a second run from adding duplicate rows for the same member and
			// module.
			AclDao.getInstance().addIfAbsent(acl);
		}
		PermitAssignActivity permit = Robolectric.buildActivity(PermitAssignActivity.class).setup().get();
		ListView rows = (ListView) permit.findViewById(android.R.id.list);
		// The expected member text for each row, as visibleTexts renders it: roster management
		// lists both granted members, and the next row lists none.
		String[] expected = { "[李娜, 张伟]", "[]" };
		for (int row = 0; row < expected.length; row++) {
			rows.performItemClick(null, row, row);
			Intent open = shadowOf(permit).getNextStartedActivity();
			assertEquals(BaseAssignManagerActivity.class.getName(), open.getComponent().getClassName());
			final BaseAssignManagerActivity managers = Robolectric.buildActivity(BaseAssignManagerActivity.class, open).setup().get();
			final String want = expected[row];
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Passes only when the data layout is shown, the member names match, and the
					// empty label is shown exactly when no member is expected.
					return managers.findViewById(R.id.layout_privilege_data).isShown()
							&& want.equals(JobTestSupport.visibleTexts(managers.findViewById(R.id.linear_privilege_contacts)))
							&& managers.findViewById(R.id.txt_privilege_list_empty).isShown() == want.equals("[]");
				}
			});
		}
	}
}
