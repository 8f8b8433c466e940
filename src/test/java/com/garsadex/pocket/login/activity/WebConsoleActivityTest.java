/*
 * Follows IntentLauncher.VerifyNavigator.openWebConsole from a plain activity into
 * WebConsoleActivity and on to BarCodeLoginActivity. Along the way it checks that the intent
 * resolves, that the message and button text passed in are shown, and that the scan click starts
 * the scanner and finishes the console.
 */
package com.garsadex.pocket.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web console hint as IntentLauncher opens it, and its "start scan" step to the scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class WebConsoleActivityTest {

	@Test
	public void hintOpensTheScanner() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The second string is shown as the console message and the third as the scan button's
		// text, as the asserts below check.
		IntentLauncher.VerifyNavigator.openWebConsole(from, "电脑版管理", "请在电脑上打开管理后台", "扫一扫");
		Intent open = shadowOf(from).getNextStartedActivity();
		// A non-null resolveActivity means the intent matches an activity the package declares.
		assertNotNull(from.getPackageManager().resolveActivity(open, 0));
		WebConsoleActivity console = Robolectric.buildActivity(WebConsoleActivity.class, open).setup().get();
		assertEquals("请在电脑上打开管理后台", ((TextView) console.findViewById(R.id.console_msg)).getText().toString());
		// The link_name view stays hidden for this call.
		assertEquals(View.GONE, console.findViewById(R.id.link_name).getVisibility());
		Button scan = (Button) console.findViewById(R.id.btn_start_scanning);
		assertEquals("扫一扫", scan.getText().toString());

		scan.performClick();
		Intent scanner = shadowOf(console).getNextStartedActivity();
		assertEquals(BarCodeLoginActivity.class.getName(), scanner.getComponent().getClassName());
		// The scanner intent carries extra_web_contral set to true. Building the scanner from it
		// afterwards checks that the intent alone is enough to start it.
		assertTrue(scanner.getBooleanExtra("extra_web_contral", false));
		assertTrue(console.isFinishing());
		Robolectric.buildActivity(BarCodeLoginActivity.class, scanner).setup();
	}
}
