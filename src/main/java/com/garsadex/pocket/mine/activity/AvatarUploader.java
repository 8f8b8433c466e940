/*
 * Uploads a cropped image as the user's avatar. It checks the file and the current contact, then
 * uploads the file with its hash. On completion it stores the picture description in the contact's
 * thumbLabel and sends a contact update. The caller's callback gets the error for bad input or a
 * failed upload, and otherwise the result of the contact update.
 */
package com.garsadex.pocket.mine.activity;

import java.io.File;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.net.FileServiceHolder;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 上传自己的头像：先上传图片文件（与建群头像相同，FileService.uploadFile），
 * 上传完成后把图片写进自己名片的 thumbLabel 并更新名片
 */
public class AvatarUploader {

	/**
	 * @param path 裁剪后的图片
	 * @param headBitmap 界面上正在显示的旧头像（这里不用）
	 */
	public void upload(final String path, final Activity activity, Bitmap headBitmap, final ResultCallback callback) {
		final Contact self = MoaApplication.getInstance().getCurrentContact();
		// If any check fails, a toast is shown and CODE_INVALID_PARAM is reported without touching
		// the network.
		if (TextUtils.isEmpty(path) || !new File(path).exists() || self == null) {
			toast(activity, R.string.error_image_fail);
			CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
			return;
		}
		// The file's hash is computed up front and passed with the upload.
		String hash = FileServiceHolder.getInstance().getFileManager().getFileHash(path);
		FileService.uploadFile(path, hash, null, null, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// 与建群头像相同：errorCode 2 是上传失败，成功时 errorCode 1 表示上传完成
				if (result.isError) {
					if (result.errorCode == 2) {
						toast(activity, R.string.upload_avator_fail);
						callback.onResult(result);
					}
				} else if (result.errorCode == 1) {
					ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
					picture.setProperty(path);
					// The picture object built from the local path is serialized into thumbLabel.
					self.thumbLabel = picture.toString();
					// The caller's callback receives the outcome of this update, not of the
					// upload.
					ContactNetService.updateContact(self,
							new ContactProtocolBuilder().buildPersonControl(PersonScope.PART), callback);
				}
			}
		});
	}

	private static void toast(final Activity activity, final int resId) {
		// Posted through runOnUiThread, so it can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
