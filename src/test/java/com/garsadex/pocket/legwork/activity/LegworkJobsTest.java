package com.garsadex.pocket.legwork.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The legwork (field visit) screens as a logged-in user reaches them: the main list, the visit
 * statistics with one person's visits, a visit's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class LegworkJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();
	private MoaFragmentTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		DaoProvider.getDao(LegWork.class).deleteBuilder().delete();
		tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn("admin@garsadex.example", "Admin@123"))
				.setup().get();
		// The tab screen syncs the roster, which gives the app the logged-in user's card.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return com.garsadex.pocket.MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
	}

	private static Intent logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return started;
	}

	/** Builds the screen that {@code from} started last, checking that it is {@code cls}. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = nextStarted(from);
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Lets the screen's loads answer; a crash in a callback fails the test here. */
	private static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static long visit(String content) throws Exception {
		LegWork lw = new LegWork();
		lw.createdBy = "10001";
		lw.lwtime = System.currentTimeMillis();
		lw.content = content;
		Await await = new Await();
		LegWorkService.create(lw, await);
		return (Long) await.await().data;
	}

	@Test
	public void mainListStatisticsPersonalAndDetail() throws Exception {
		visit("拜访星河贸易");
		long sid = visit("拜访明远科技");
		IntentLauncher.LegworkNavigator.openLegworkMainList(tabs);
		LegWrkMainListActivity list = open(tabs, LegWrkMainListActivity.class);
		settle();

		IntentLauncher.LegworkNavigator.openLegworkStatistics(list, System.currentTimeMillis(), true);
		LegwrkStatisticsActivity stat = open(list, LegwrkStatisticsActivity.class);
		settle();
		stat.openMap();
		open(stat, LegwrkMapModelActivity.class);
		settle();

		IntentLauncher.LegworkNavigator.openLegworkPersonal(stat, System.currentTimeMillis(), "王建国", 10001L, true);
		LegwrkPersonalActivity personal = open(stat, LegwrkPersonalActivity.class);
		settle();

		IntentLauncher.LegworkNavigator.openLegworkDetail(personal, sid, 10001L);
		LegWrkDetailActivity detail = open(personal, LegWrkDetailActivity.class);
		settle();
		assertFalse(detail.isFinishing());
	}

	@Test
	public void twoStepSignInOpensTheLocationScreen() throws Exception {
		com.garsadex.pocket.legwork.pojo.LocationMode mode = new com.garsadex.pocket.legwork.pojo.LocationMode();
		mode.locationTime = 1;
		IntentLauncher.LegworkNavigator.openLegworkLocation(tabs, mode, 0);
		LegwrkLocationActivity location = open(tabs, LegwrkLocationActivity.class);
		settle();
		assertFalse(location.isFinishing());
		IntentLauncher.LegworkNavigator.openLegworkLocation(tabs, null, 0);
		open(tabs, NewLegworkActivity.class);
		settle();
	}
}
