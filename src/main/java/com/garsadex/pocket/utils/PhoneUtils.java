/*
 * Opens other apps' screens through intents: the dialer, SMS, email, the browser, the app named by
 * QQ_PACKAGE, system settings and the camera. Every launch except takePhoto goes through
 * startActivitySafely. That method adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts and turns
 * a missing handler into a toast and a false result. takePhoto catches that case itself because it
 * needs startActivityForResult.
 */
package com.garsadex.pocket.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.natgas.R;

import java.io.File;

/**
 * 打电话、发短信/邮件、打开 QQ、浏览器和系统设置等外部界面。
 */
public class PhoneUtils {

	/**
	 * Used both to test whether the app is installed and to get its launch intent.
	 */
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	/**
	 * 拨号后回调（用来记下拨过的号码）。
	 */
	public interface PhoneCallback {
		void onPhoneCallback(String phone);
	}

	/**
	 * openQqChat calls exactly one of these per call, depending on whether the package is found.
	 */
	public interface QqCallback {
		void onNotInstalled();

		void onInstalled();
	}

	/**
	 * 打开拨号界面并填好号码。
	 */
	public static void dial(Context context, String phone) {
		dial(context, phone, null);
	}

	public static void dial(Context context, String phone, PhoneCallback callback) {
		// A null or empty number opens nothing and skips the callback.
		if (TextUtils.isEmpty(phone)) {
			return;
		}
		// ACTION_DIAL only fills in the number, so no call is placed and no call permission is
		// needed. The callback runs only when the dialer actually started.
		if (startActivitySafely(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)), true)
				&& callback != null) {
			callback.onPhoneCallback(phone);
		}
	}

	/**
	 * 打开短信界面: 给的是号码时发给该号码; 否则(邀请、推荐的文字)作为短信内容, 收件人由用户选
	 */
	public static void sendSms(Context context, String phoneOrText) {
		// Digits, spaces, plus and minus only. "12 34-56" is treated as a number, while "see you"
		// becomes the body. Null is not a number and goes in as a null body.
		boolean phone = phoneOrText != null && phoneOrText.matches("[+\\d\\s-]+");
		// For text, the URI has no recipient, so the user picks one in the SMS app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone ? phoneOrText : "")));
		if (!phone) {
			intent.putExtra("sms_body", phoneOrText);
		}
		startActivitySafely(context, intent, true);
	}

	public static void sendEmail(Context context, String address) {
		// ACTION_SENDTO with a mailto URI narrows the choice to email apps.
		startActivitySafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)), true);
	}

	public static void openBrowser(Context context, String url) {
		// Uri.parse does not validate; a url without a scheme may find no handler, which shows the
		// toast.
		startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), true);
	}

	public static boolean isQqInstalled(Context context) {
		try {
			// Flags 0 only asks whether the package exists. On newer Android versions, package
			// visibility rules can hide an installed app unless the manifest declares it.
			context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开 QQ 的主界面。
	 */
	public static void openQqPage(Context context) {
		// Null when the package is absent or has no launcher activity, in which case nothing
		// happens.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
		if (intent != null) {
			startActivitySafely(context, intent, true);
		}
	}

	/**
	 * 用 QQ 打开会话链接；没装 QQ 时回调 onNotInstalled。
	 */
	public static void openQqChat(Context context, String url, QqCallback callback) {
		if (!isQqInstalled(context)) {
			// The callback is used on both paths, so it must not be null.
			callback.onNotInstalled();
			return;
		}
		startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), true);
		// Called after the launch attempt, whatever its result.
		callback.onInstalled();
	}

	/**
	 * 打开 WLAN 设置；newTask 为真时在新任务里打开。
	 */
	public static void openWifiSettings(Context context, boolean newTask) {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		if (newTask) {
			// startActivitySafely adds this flag anyway for non-activity contexts, so newTask only
			// changes anything when context is an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivitySafely(context, intent, true);
	}

	/**
	 * 系统不允许应用直接开关定位，打开定位设置让用户开启。
	 */
	public static void setGpsEnabled(Context context, boolean enabled) {
		startActivitySafely(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), true);
	}

	@SuppressWarnings("deprecation")
	public static void setWifiEnabled(Context context, boolean enabled) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// setWifiEnabled returns false when the app may not switch Wi-Fi, as on newer Android
		// versions; the settings screen then lets the user do it.
		if (wm == null || !wm.setWifiEnabled(enabled)) {
			openWifiSettings(context, false);
		}
	}

	/**
	 * 打开相机拍照，照片存到 file（经 FileProvider 交给相机写入）。
	 */
	public static void takePhoto(Activity activity, int requestCode, File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
		// Grants the camera app write access to the content URI.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// The same toast as startActivitySafely; no result arrives for requestCode in this
			// case.
			Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 启动界面；没有能处理的应用时返回 false，showToast 为真时提示。
	 */
	public static boolean startActivitySafely(Context context, Intent intent, boolean showToast) {
		try {
			// Starting an activity from a non-activity context such as a service requires a new
			// task; the flag is added to the caller's own intent object.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			if (showToast) {
				// Only ActivityNotFoundException is caught; the toast uses the app's
				// no_app_to_open string.
				Toast.makeText(context, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	}
}
