/*
 * Feeds two scan results into the shadow WifiManager and opens WifiScanActivity with empty current
 * and previous network lists. It then taps a row and checks the single network handed back in the
 * wifi_name extra of the result.
 */
package com.garsadex.pocket.workattendance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.garsadex.pocket.common.vo.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Choosing the Wi-Fi a group signs by: the networks scanned are listed by name, and the one
 * tapped is handed back when the screen closes. Nothing in the program opens this screen yet.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {

	@Test
	public void scannedNetworksAreListedAndTheChosenOneReturned() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The two names differ, so the ssid handed back shows which network was chosen.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Office", "aa:bb:cc:00:00:01", "[WPA2-PSK]", -50, 2412),
				ShadowScanResult.newInstance("Guest", "aa:bb:cc:00:00:02", "", -70, 2437)));
		// Both extras are set as empty lists, so the screen starts with no network in either list.
		Intent intent = new Intent().putParcelableArrayListExtra("wifi_name", new ArrayList<WifiInfo>())
				.putParcelableArrayListExtra("old_wifi_name", new ArrayList<WifiInfo>());
		WifiScanActivity scan = Robolectric.buildActivity(WifiScanActivity.class, intent).setup().get();
		ListView list = (ListView) scan.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is expected to give Office, the first scan result.
		list.performItemClick(null, 1, 1);
		// The result intent is read after finish(), so the screen must have set it by then.
		scan.finish();
		ArrayList<WifiInfo> chosen = shadowOf(scan).getResultIntent().getParcelableArrayListExtra("wifi_name");
		assertEquals(1, chosen.size());
		assertEquals("Office", chosen.get(0).ssid);
	}
}
