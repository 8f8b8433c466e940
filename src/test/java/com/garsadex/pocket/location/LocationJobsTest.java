/*
 * Runs AMapLocationManager and AddressResolver with the fix the AMapLocationClient reads from a
 * system property. The tests idle the main looper so that callbacks are delivered. The property
 * and the manager singleton are process-wide, so tearDown clears the property and stops locating
 * after each test.
 */
package com.garsadex.pocket.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.amap.api.location.AMapLocationClient;
import com.garsadex.pocket.MoaApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Locating (continuously, then stopped; a failed fix) and reverse geocoding, as the sign page,
 * legwork and customers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	@After
	public void tearDown() {
		System.clearProperty(AMapLocationClient.PROPERTY_LOCATION);
		AMapLocationManager.getInstance(MoaApplication.getInstance()).stopLocation();
	}

	@Test
	public void continuousLocationRepeatsUntilStopped() {
		// The property value is the fix's "lat,lon", which the asserts below expect back to within
		// 1e-6.
		System.setProperty(AMapLocationClient.PROPERTY_LOCATION, "22.543099,113.946506");
		AMapLocationManager locator = AMapLocationManager.getInstance(MoaApplication.getInstance());
		final List<LocationInfo> fixes = new ArrayList<LocationInfo>();
		// With a 1000 ms interval, 2500 ms of idling leaves room for at least two fixes.
		locator.locateContinuously(1000, false, new AMapLocationManager.LocationCallback() {
			public void onLocationResult(LocationInfo li) {
				fixes.add(li);
			}
		});
		com.garsadex.pocket.JobTestSupport.idleMainFor(2500);
		assertTrue(fixes.size() >= 2);
		assertTrue(fixes.get(0).valid);
		assertEquals(22.543099, fixes.get(0).latitude, 1e-6);
		assertEquals(113.946506, fixes.get(0).longitude, 1e-6);
		locator.stopLocation();
		// The count is taken after stopLocation, and it must not grow over a further 3000 ms,
		// three intervals' worth.
		int seen = fixes.size();
		com.garsadex.pocket.JobTestSupport.idleMainFor(3000);
		assertEquals(seen, fixes.size());
	}

	@Test
	public void failedFixIsDeliveredAsInvalid() {
		// A value that is not a coordinate pair makes the fix fail; the callback still runs, with
		// valid false.
		System.setProperty(AMapLocationClient.PROPERTY_LOCATION, "nowhere");
		// One-element array, so that the anonymous callback can store its result in a final local.
		final LocationInfo[] got = new LocationInfo[1];
		AMapLocationManager.getInstance(MoaApplication.getInstance()).locateOnce(false,
				new AMapLocationManager.LocationCallback() {
					public void onLocationResult(LocationInfo li) {
						got[0] = li;
					}
				});
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertFalse(got[0].valid);
	}

	@Test
	public void pointIsResolvedToItsAddress() {
		final String[] address = new String[1];
		// Resolves the same point the locator test uses; the check is on a substring, and the
		// whole address serves as the failure message.
		new AddressResolver(22.543099, 113.946506).resolveAddress(MoaApplication.getInstance(),
				new AddressResolver.AddressListener() {
					public void onResolved(String addressStr) {
						address[0] = addressStr;
					}
				});
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertTrue(address[0], address[0].contains("深圳市南山区"));
	}
}
