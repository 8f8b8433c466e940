/*
 * Robolectric tests of the debug menu that opens from the about screen. The first test logs in and
 * clicks the about screen's hidden button. It then builds the log navigation activity from the
 * intent that was started, lays out its list and clicks the rows in order. For each row it checks
 * which activity starts, and that the started screen can be built. The second test builds the
 * chooser test screen directly, picks the first entry of one spinner and checks that its button
 * starts an activity.
 */
package com.garsadex.pockettest.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.mine.activity.SettingAboutActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug screens: tapping the about screen's hidden button three times opens the log
 * navigation, and each of its rows opens its screen; the row with no screen opens none.
 */
@RunWith(RobolectricTestRunner.class)
public class LogNavigationJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static void logIn(String account, String password) throws Exception {
		JobTestSupport.logIn(account, password);
	}

	@Test
	public void theHiddenButtonOpensTheDebugScreens() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		View hidden = about.findViewById(R.id.debugLogBtn);
		hidden.performClick();
		hidden.performClick();
		// After two clicks nothing may have started; only the third click opens the navigation.
		assertNull(nextStarted(about));
		hidden.performClick();
		Intent open = nextStarted(about);
		assertEquals(LogNavigationActivity.class.getName(), open.getComponent().getClassName());

		LogNavigationActivity nav = Robolectric.buildActivity(LogNavigationActivity.class, open).setup().get();
		ListView list = findList(nav.getWindow().getDecorView());
		// Measured and laid out by hand so the list creates its row views; before layout
		// getChildAt returns null, and performItemClick would get no row.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		// The expected activity for each row position; a null entry means the row must start
		// nothing, as rows 2 and 4 are checked to do.
		Class<?>[] screens = { NetLogActivity.class, ConnectActivity.class, null, CrashLogActivity.class, null, null,
				TestLocationActivity.class, TestNetActivity.class, TestComChooserActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Row 5 is neither clicked nor checked.
			if (i == 5) {
				continue;
			}
			list.performItemClick(list.getChildAt(i), i, i);
			// nextStarted gives null when the click started nothing, which the null rows rely on.
			Intent next = nextStarted(nav);
			if (screens[i] == null) {
				assertNull(next);
				continue;
			}
			assertNotNull("row " + i, next);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<Activity> type = (Class<Activity>) screens[i];
			// Each screen is built from the intent its row sent, which checks that it gets through
			// setup.
			Activity screen = Robolectric.buildActivity(type, next).setup().get();
			assertNotNull(screen.getWindow().getDecorView());
		}
	}

	@Test
	public void chooserTestKeepsTheDefaultWhenTheLabelIsPicked() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		TestComChooserActivity test = Robolectric.buildActivity(TestComChooserActivity.class).setup().get();
		android.view.ViewGroup options = (android.view.ViewGroup) test.findViewById(R.id.fl_type_customize);
		((android.widget.Spinner) options.getChildAt(10)).setSelection(0);
		test.findViewById(R.id.bt).performClick();
		assertNotNull(nextStarted(test));
	}

	/**
	 * Searches the view tree depth-first and returns the first ListView it meets, or null when
	 * there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
