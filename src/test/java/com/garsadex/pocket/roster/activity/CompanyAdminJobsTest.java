package com.garsadex.pocket.roster.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.AdminCompanyActivity;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The admin's company page after logging in: hiding members' accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyAdminJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in through the login screen and opens the tab screen, which syncs the roster. */
	private static void logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		Robolectric.buildActivity(MoaFragmentTabActivity.class, started).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null
						&& SessionState.getInstance().domainSetting != null;
			}
		});
	}

	private static List<Long> hiddenOnServer() throws Exception {
		final Object[] pids = new Object[1];
		ContactNetService.getHiddenPids(new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				pids[0] = result.isError ? "error" : result.data;
			}
		});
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
		logIn("admin@garsadex.example", "Admin@123");
		AdminCompanyActivity company = Robolectric.buildActivity(AdminCompanyActivity.class).setup().get();
		company.findViewById(R.id.domain_privacy_setting).performClick();
		Intent open = shadowOf(company).getNextStartedActivity();
		assertEquals(DomainPrivacySettingActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<DomainPrivacySettingActivity> privacy = Robolectric.buildActivity(
				DomainPrivacySettingActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();
		privacy.get().findViewById(R.id.formToHidePerson).performClick();
		Intent choose = shadowOf(privacy.get()).getNextStartedActivity();
		assertNotNull(choose);
		assertEquals(CommonChooseActivity.class.getName(), choose.getComponent().getClassName());
		CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class, choose).setup().get();

		// two members ticked in the list
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(10002));
		MoaApplication.getInstance().getContactSelection().addContact(ContactService.getContact(10003));
		chooser.findViewById(R.id.choose_confirm).performClick();
		Intent back = shadowOf(chooser).getNextStartedActivity();
		assertNotNull(back);
		assertEquals(DomainPrivacySettingActivity.class.getName(), back.getComponent().getClassName());
		privacy.newIntent(back);

		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return hiddenOnServer().size() == 2;
			}
		});
		assertEquals(new HashSet<Long>(Arrays.asList(10002L, 10003L)), new HashSet<Long>(hiddenOnServer()));
	}
}
