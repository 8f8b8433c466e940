/*
 * Opens LightAppActivity with a URL in its "extra_url" extra. Robolectric's shadow then shows
 * which activity it started, if any, and whether it is finishing. sangforpocket links that carry a
 * mod= part jump out: roster and app open the main tab screen with a tab index, and notify opens
 * its own list screen. Links with another scheme, or without mod=, start nothing and stay open.
 */
package com.garsadex.pocket.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.notify.activity.NotifyContentListActivity;
import com.garsadex.pocket.webapp.LightAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * sangforpocket:// links opened in a light app jump to a module or a main-screen tab.
 */
@RunWith(RobolectricTestRunner.class)
public class UriJumperTest {

	/**
	 * setup() runs the whole launch, so any jump has already been requested when this returns.
	 */
	private static LightAppActivity open(String url) {
		Intent intent = new Intent(MoaApplication.getInstance(), LightAppActivity.class);
		intent.putExtra("extra_url", url);
		return Robolectric.buildActivity(LightAppActivity.class, intent).setup().get();
	}

	@Test
	public void moduleLinksOpenTheirScreenOrTab() {
		LightAppActivity roster = open("sangforpocket://pocket/mod=roster");
		Intent main = shadowOf(roster).getNextStartedActivity();
		assertEquals(MoaFragmentTabActivity.class.getName(), main.getComponent().getClassName());
		// The extra's default of -1 makes the check fail if no tab index was sent. The roster
		// module maps to the ADDRESSBOOK tab.
		assertEquals(MainTabListener.Tab.ADDRESSBOOK.ordinal(), main.getIntExtra(MainIntentManager.EXTRA_TAB_INDEX, -1));
		// After handing over, the light app finishes itself.
		assertTrue(roster.isFinishing());

		// An extra path segment before mod=app does not stop the match.
		LightAppActivity app = open("sangforpocket://pocket/x/mod=app");
		Intent appTab = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTabListener.Tab.APP.ordinal(), appTab.getIntExtra(MainIntentManager.EXTRA_TAB_INDEX, -1));

		LightAppActivity notify = open("sangforpocket://pocket/mod=notify");
		assertEquals(NotifyContentListActivity.class.getName(),
				shadowOf(notify).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void otherLinksStayInTheLightApp() {
		// mod= in an http URL does not trigger a jump; the scheme matters.
		LightAppActivity web = open("http://app.garsadex.example/mod=roster");
		assertNull(shadowOf(web).getNextStartedActivity());
		assertFalse(web.isFinishing());

		// The right scheme without a mod= part is not a module link either.
		LightAppActivity noModule = open("sangforpocket://pocket/roster");
		assertNull(shadowOf(noModule).getNextStartedActivity());
		assertFalse(noModule.isFinishing());
	}
}
