/*
 * Checks the CustomerMapUtils address and distance helpers, and how MapHelper fills a LocationInfo
 * from an AMapLocation fix, with no server involved. The last test relies on the MapHelper
 * singleton keeping the last good fix between calls until clearLastLocation is called.
 */
package com.garsadex.pocket.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.map.MapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Address trimming, distances and the location result rules the sign-in and legwork screens use. */
@RunWith(RobolectricTestRunner.class)
public class CustomerMapUtilsTest {

	@Test
	public void addressesLoseTheirProvinceOrCityPrefix() {
		// The given province or city is dropped from the front of the address; with an empty
		// province the address comes back unchanged.
		assertEquals("深圳市南山区科苑路", CustomerMapUtils.getProvinceAddress("广东省深圳市南山区科苑路", "广东省"));
		assertEquals("南山区科苑路", CustomerMapUtils.getCityAddress("广东省深圳市南山区科苑路", "深圳市"));
		assertEquals("南山区", CustomerMapUtils.getProvinceAddress("南山区", ""));
		// formatAddress returns the third comma-separated field, and when that field is blank it
		// returns the second argument instead.
		assertEquals("科技园", CustomerMapUtils.formatAddress("113.9,22.5,科技园", "签到城市"));
		assertEquals("签到城市", CustomerMapUtils.formatAddress("113.9,22.5,  ", "签到城市"));
	}

	@Test
	public void distancesAreMetresOnTheSphere() {
		// The two points share a longitude and differ by 0.009 degrees of latitude; at about 111
		// km per degree that is 0.009 × 111000 ≈ 999 m, inside the 990..1010 check.
		double d = CustomerMapUtils.calculateDistance(new LatLng(22.5431, 113.9465), new LatLng(22.5521, 113.9465));
		assertTrue(d > 990 && d < 1010);
		// getDistance on MapPosition gives the same metres as calculateDistance on LatLng for the
		// same points, within 0.001.
		assertEquals(d, CustomerMapUtils.getDistance(new MapPosition(22.5431, 113.9465, ""), new MapPosition(22.5521, 113.9465, "")), 0.001);
	}

	@Test
	public void swappedCoordinatesAreCorrected() {
		// A latitude of 113.9 lies outside ±90; correctLocation swaps latitude and longitude in
		// place on the same object.
		MapPosition p = new MapPosition(113.9, 22.5, "");
		CustomerMapUtils.correctLocation(p);
		assertEquals(22.5, p.lat, 0);
		assertEquals(113.9, p.lon, 0);
	}

	@Test
	public void aFixFillsTheFieldsTheWayReverseGeocodingDoes() {
		AMapLocation fix = new AMapLocation("lbs");
		fix.setLatitude(22.5431);
		fix.setLongitude(113.9465);
		fix.setAddress("广东省深圳市南山区科苑路科技园");
		fix.setProvince("广东省");
		fix.setCity("深圳市");
		fix.setLocationType(1);
		LocationInfo info = new LocationInfo();
		// Besides the full address, province and city, the fill makes the two shortened addresses,
		// the same strings getProvinceAddress and getCityAddress give.
		MapHelper.getInstance().fillLocationInfo(fix, info);
		assertTrue(info.valid);
		assertEquals("广东省深圳市南山区科苑路科技园", info.fullAddress);
		assertEquals("广东省", info.province);
		assertEquals("深圳市", info.city);
		assertEquals("深圳市南山区科苑路科技园", info.addressWithoutProvince);
		assertEquals("南山区科苑路科技园", info.addressWithoutCity);
	}

	@Test
	public void aCachedFixReusesTheLastGoodOneOfThisRunOnly() {
		AMapLocation good = new AMapLocation("lbs");
		good.setLatitude(22.5);
		good.setLongitude(113.9);
		good.setAddress("A");
		// Filling from this fix stores it in the MapHelper singleton as the last good fix.
		MapHelper.getInstance().fillLocationInfo(good, new LocationInfo());
		AMapLocation cached = new AMapLocation("lbs");
		cached.setLocationType(MapHelper.TYPE_FIX_CACHE);
		LocationInfo info = new LocationInfo();
		// A fix of type TYPE_FIX_CACHE is answered from the stored fix: the call returns true,
		// copies its latitude and sets fromCache.
		assertTrue(MapHelper.getInstance().handleLastCacheResult(cached, info));
		assertEquals(22.5, info.latitude, 0);
		assertTrue(info.fromCache);
		// Once the stored fix is cleared, the same cached fix is no longer handled, and the call
		// returns false.
		MapHelper.getInstance().clearLastLocation();
		assertEquals(false, MapHelper.getInstance().handleLastCacheResult(cached, new LocationInfo()));
	}
}
