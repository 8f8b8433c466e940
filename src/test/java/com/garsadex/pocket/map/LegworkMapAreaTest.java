/*
 * Logs in as the admin and creates two visits through LegWorkService: one near the point the map
 * centres on and one in another city. It then goes from the visit statistics screen to its map. It
 * polls the main looper until markers appear, then lets things settle, and expects only the nearby
 * visit to be marked. The info window of that marker must show the name of the contact who created
 * the visit.
 */
package com.garsadex.pocket.map;

import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.settle;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.amap.api.maps.MapView;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.legwork.activity.LegwrkMapModelActivity;
import com.garsadex.pocket.legwork.activity.LegwrkStatisticsActivity;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The visit statistics' map: the visits inside the area the map shows are marked, the others not; a
 * marker's window names who made the visit.
 */
@RunWith(RobolectricTestRunner.class)
public class LegworkMapAreaTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Creates the visit as user 10001 at the current time and blocks on Await until the service's
	 * callback arrives, so the server has both visits before the map opens.
	 */
	private static void visit(double lat, double lon, String address) throws Exception {
		LegWork lw = new LegWork();
		lw.createdBy = "10001";
		lw.lwtime = System.currentTimeMillis();
		lw.content = "拜访" + address;
		lw.mapPosition = new MapPosition(lat, lon, address);
		Await await = new Await();
		LegWorkService.create(lw, await);
		await.await();
	}

	@Test
	public void visitsInTheShownAreaAreMarked() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		visit(22.5432, 113.9466, "科苑路");
		visit(31.2, 121.5, "上海");
		// 外勤统计 → 地图
		IntentLauncher.LegworkNavigator.openLegworkStatistics(tabs, System.currentTimeMillis(), true);
		LegwrkStatisticsActivity stat = open(tabs, LegwrkStatisticsActivity.class);
		stat.openMap();
		LegwrkMapModelActivity map = open(stat, LegwrkMapModelActivity.class);
		final MapView view = (MapView) map.findViewById(R.id.bmapsView);
		// The map centres on the user (in Shenzhen); the area is loaded once the camera rests.
		waitFor(() -> {
			JobTestSupport.idleMainFor(500);
			return !view.getMap().getMapScreenMarkers().isEmpty();
		});
		// After settling, the count is taken again, so a marker for the far visit added late would
		// still be caught.
		settle();
		assertEquals(1, view.getMap().getMapScreenMarkers().size());
		// Its window names who made the visit.
		View window = map.getInfoWindow(view.getMap().getMapScreenMarkers().get(0));
		assertTrue(JobTestSupport.visibleTexts(window).contains("王建国"));
	}
}
