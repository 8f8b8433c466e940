/*
 * Stores a key-to-path map in a private SharedPreferences file named by PREFS, taken from the
 * application object on each call.
 */
package com.garsadex.pocket.file.path;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.RichAttachment;

import java.io.File;

/**
 * 文件摘要（或文件名）与本机文件路径的关联：上传本地文件时登记，打开时先找本机的副本。
 */
public class FilePathResolver {

	private static final String PREFS = "file_path_relation";

	private SharedPreferences prefs() {
		return MoaApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * 登记 key 对应的本机文件
	 */
	public void bindAttachment(String key, String path, RichAttachment.RichAttachmentType type) {
		// Empty keys or paths are ignored; a key that is already stored is overwritten with the
		// new path.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
			return;
		}
		prefs().edit().putString(key, path).apply();
	}

	/**
	 * key 对应的本机文件路径；没有登记或文件已不存在时为 null
	 */
	public String getLocalPath(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		String path = prefs().getString(key, null);
		// An entry whose file is gone is reported as null but is left in the preferences.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return path;
	}
}
