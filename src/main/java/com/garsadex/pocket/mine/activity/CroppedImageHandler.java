/*
 * Uploads the cropped image as the user's own avatar through AvatarUploader, then closes the
 * cropping activity without waiting for the upload to finish.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;

import com.garsadex.pocket.common.callback.DefaultCallback;

/**
 * 从消息列表进入的头像裁剪：裁好的图片直接作为自己的头像上传，然后关闭裁剪界面
 */
public class CroppedImageHandler {

	public void handle(String fileName, Activity activity) {
		new AvatarUploader().upload(fileName, activity, null, new DefaultCallback());
		activity.finish();
	}
}
