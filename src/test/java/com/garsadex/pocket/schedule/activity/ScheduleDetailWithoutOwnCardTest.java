/*
 * Checks that StaffScheduleDetailsActivity copes when the app's own contact is unset. After login,
 * only the creator's id is synced, so the store holds that card while getCurrentContact stays
 * null. The detail must still load the schedule and its creator, stay open, and hide the title's
 * right button.
 */
package com.garsadex.pocket.schedule.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.roster.service.ContactService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * A schedule's detail opened while the address book holds its creator's card but the app has not
 * set the user's own card yet (the address book tab has not run).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDetailWithoutOwnCardTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Test
	public void detailShowsWithoutTheCreatorMenu() throws Exception {
		assertFalse(LoginProtobufNetTest.login("admin@garsadex.example", "Admin@123").isError);
		// Only contact 10001 is synced, which is the creator of the schedule created below.
		assertEquals(0, ContactService.syncContacts(Collections.singleton(10001L)));
		assertNull(MoaApplication.getInstance().getCurrentContact());
		// The schedule begins an hour from now and has contact 10002 as its member.
		long sid = ScheduleScreensTest.createOnServer(System.currentTimeMillis() + 3600000L, 10002L);

		final StaffScheduleDetailsActivity detail = Robolectric.buildActivity(StaffScheduleDetailsActivity.class,
				new Intent().putExtra("CUS_ID", sid)).setup().get();
		// The test waits for the creator as well as the schedule, because hiding the creator menu
		// depends on it.
		waitFor(() -> detail.helper.schedule != null && detail.helper.schedule.creator != null);
		assertFalse(detail.isFinishing());
		assertEquals(View.GONE, detail.findViewById(R.id.view_title_right).getVisibility());
	}
}
