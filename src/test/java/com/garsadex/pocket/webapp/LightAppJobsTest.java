/*
 * Logs in, opens the light-app container on a start page and waits for the server's H5 whitelist.
 * It then asks a second container's WebViewClient whether it overrides loads of URLs on several
 * hosts: a whitelisted host loads, while another host and about:blank are stopped with a toast.
 */
package com.garsadex.pocket.webapp;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The light-app container: a page opens only on a host of the H5 whitelist that the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class LightAppJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in through the login screen; returns the screen it opened next. */
	private static Intent logIn() throws Exception {
		Intent started = JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		// The intent the login started is returned, but the one test here does not use it.
		return started;
	}

	@Test
	public void pagesOpenOnlyOnWhitelistedHosts() throws Exception {
		logIn();
		String home = "http://www.garsadex.example/h5/index.html";
		final LightAppActivity first = Robolectric.buildActivity(LightAppActivity.class,
				new Intent().putExtra("extra_url", home)).setup().get();
		// The first page loads the start URL straight from the extra, before the whitelist is
		// checked.
		assertEquals(home, shadowOf((WebView) first.findViewById(R.id.webView)).getLastLoadedUrl());
		// The whitelist arrives asynchronously, so the test polls until its version reaches 2
		// before relying on its contents.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppCenterService.getH5WhiteListVersion() == 2;
			}
		});
		assertTrue(AppCenterService.getH5WhiteList().contains("www.garsadex.example"));

		final LightAppActivity page = Robolectric.buildActivity(LightAppActivity.class,
				new Intent().putExtra("extra_url", home)).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.webView);
		final WebViewClient client = shadowOf(web).getWebViewClient();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !client.shouldOverrideUrlLoading(web, "http://garsadex.example/h5/list.html");
			}
		});
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/h5/list.html"));
		assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
		// Only the latest toast is read, so this proves only that the last refused URL,
		// about:blank, showed the not-allowed text.
		assertEquals(page.getString(R.string.light_app_url_not_allowed), ShadowToast.getTextOfLatestToast());
	}
}
