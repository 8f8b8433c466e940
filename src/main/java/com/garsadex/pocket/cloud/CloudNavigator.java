/*
 * Builds the intents that open the cloud-drive screens: the main list, the cloud chooser with its
 * configure and listener as extras, and the local file chooser with its count, filter and action
 * under the EXTRA_ keys. Each method starts the screen itself and uses startActivityForResult
 * where a result is expected.
 */
package com.garsadex.pocket.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.garsadex.pocket.cloud.activity.CloudCheckListActivity;
import com.garsadex.pocket.cloud.activity.CloudChooseConfigure;
import com.garsadex.pocket.cloud.activity.CloudMainListActivity;
import com.garsadex.pocket.cloud.activity.FileChooseActivity;

/**
 * 打开云盘的各个界面。
 */
public class CloudNavigator {

	/** FileChooseActivity 的参数：最多选择的文件数、上传限制、选好后的动作 */
	public static final String EXTRA_MAX_COUNT = "max_count";
	public static final String EXTRA_CONFIGURE = "filter_configure";
	public static final String EXTRA_ACTION = "file_action";

	/** 云盘主界面 */
	public static void open(Context context) {
		Intent intent = new Intent(context, CloudMainListActivity.class);
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 云盘选择界面：选好后由 listener 处理（移动、保存、发送）
	 */
	public static void startChoose(Activity activity, CloudChooseConfigure configure,
			CloudChooseConfigure.ChooseListener listener) {
		Intent intent = new Intent(activity, CloudCheckListActivity.class);
		intent.putExtra("configure", configure);
		intent.putExtra("action", listener);
		// Only a positive requestCode asks for a result; a null configure or a code of 0 or less
		// starts the chooser without one.
		if (configure != null && configure.requestCode > 0) {
			activity.startActivityForResult(intent, configure.requestCode);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * 选择本地文件上传：最多 maxCount 个，结果以 requestCode 返回；action（FileChooseActivity.FileAction）
	 * 处理选好的文件
	 */
	public static void openFileChooser(Activity activity, int maxCount, int requestCode, FilterFileConfigure configure,
			Parcelable action) {
		Intent intent = new Intent(activity, FileChooseActivity.class);
		intent.putExtra(EXTRA_MAX_COUNT, maxCount);
		intent.putExtra(EXTRA_CONFIGURE, configure);
		intent.putExtra(EXTRA_ACTION, action);
		activity.startActivityForResult(intent, requestCode);
	}
}
