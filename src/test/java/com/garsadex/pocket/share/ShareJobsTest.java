package com.garsadex.pocket.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.garsadex.natgas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing to WeChat and QQ: without their apps the user is told so; with WeChat present the
 * request goes to the SDK (its stand-in refuses it, as no WeChat app answers) and nothing is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	private static String latestDialogMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void sharingWithoutTheAppsSaysTheyAreMissing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new WeChatShareUtils(activity).shareWebpage("掌上办公", "http://www.garsadex.example/invite", 0, null);
		assertEquals(activity.getString(R.string.no_install_wechat), latestDialogMessage());

		new QQShareUtils(activity).shareWebpageToQQ("掌上办公", "推荐你使用 http://www.garsadex.example/invite");
		assertEquals(activity.getString(R.string.no_install_qq_and_qzone), latestDialogMessage());
	}

	@Test
	public void withWeChatPresentTheShareGoesToIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(wechat);
		ShadowDialog.reset();
		new WeChatShareUtils(activity).shareWebpage("掌上办公", "http://www.garsadex.example/invite", 1, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
