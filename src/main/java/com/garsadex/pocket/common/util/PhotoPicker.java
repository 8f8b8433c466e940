/*
 * Opens the single-photo picker from an Activity with request code 16, which the caller matches
 * against REQUEST_PICK when the result comes back.
 */
package com.garsadex.pocket.common.util;

import android.app.Activity;

import com.garsadex.pocket.IntentLauncher;

/**
 * 选一张图片（如新头像）：打开单选相册，选中的路径以 extra_output_photo_path_selected 交回
 * 请求码 REQUEST_PICK。
 */
public class PhotoPicker {

	public static final int REQUEST_PICK = 16;

	public void pick(Activity activity) {
		IntentLauncher.PhotoPickerNavigator.openSinglePhotoPicker(activity, false, REQUEST_PICK);
	}
}
