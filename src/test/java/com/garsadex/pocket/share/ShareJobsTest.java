/*
 * Each share test builds a plain Activity with Robolectric and calls WeChatShareUtils or
 * QQShareUtils. It then idles the main looper and reads the latest dialog: a message naming the
 * missing app when its package is not installed, and no dialog when it is. The last test builds
 * WXEntryActivity from an intent shaped like WeChat's reply and checks the toast it leaves and
 * that it finishes.
 */
package com.garsadex.pocket.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garsadex.natgas.R;
import com.garsadex.pocket.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing to WeChat and QQ: without their apps the user is told so; with WeChat present the
 * request goes to the SDK (its stand-in refuses it, as no WeChat app answers) and nothing is shown;
 * WeChat's answer to a share is told to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/**
	 * Idling first lets a dialog that was posted to the main looper show before the latest alert
	 * dialog is read.
	 */
	private static String latestDialogMessage() {
		com.garsadex.pocket.JobTestSupport.idleMain();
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
		// Installing a PackageInfo that holds only the package name in the shadow package manager
		// is expected to count as the app being present.
		shadowOf(activity.getPackageManager()).installPackage(wechat);
		// reset clears the dialogs of earlier calls, so the null check sees only this share's
		// outcome.
		ShadowDialog.reset();
		new WeChatShareUtils(activity).shareWebpage("掌上办公", "http://www.garsadex.example/invite", 1, null);
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aQQShareOfABareLinkGoesToQQ() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(activity.getPackageManager()).installPackage(qq);
		ShadowDialog.reset();
		new QQShareUtils(activity).shareWebpageToQQ("掌上办公", "http://www.garsadex.example/invite");
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** WeChat's answer to a share, as its app hands it to the entry screen. */
	private static WXEntryActivity weChatAnswers(int errCode) {
		// Sets the command type and error code extras under the keys that WXAPIFactory names;
		// setup() then runs the entry screen with them.
		Intent answer = new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND_TYPE, 2).putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
		return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
	}

	@Test
	public void weChatsAnswerToAShareIsShownAndItsScreenCloses() {
		WXEntryActivity done = weChatAnswers(BaseResp.ErrCode.ERR_OK);
		assertTrue(done.isFinishing());
		assertEquals(done.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
		assertEquals(done.getString(R.string.errcode_cancel), textOf(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL)));
		// A code other than success and cancel, here -5, is expected to give the unknown-error
		// message.
		assertEquals(done.getString(R.string.errcode_unknown), textOf(weChatAnswers(-5)));
	}

	private static String textOf(WXEntryActivity answered) {
		// Only the latest toast is read, so each answered screen is checked right after it is
		// built, before the next one shows its own toast.
		assertTrue(answered.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}
}
