/*
 * An ImageView that keeps a fixed string key given at construction and returns it unchanged;
 * ReportPhotoField passes each image's local path as this key.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.content.Context;
import android.widget.ImageView;

/**
 * 照片字段里的一张图片，记着图片文件的哈希（附件 key）。
 */
public class ImageBarItemView extends ImageView {

	private final String proveImageHashCode;

	public ImageBarItemView(Context context, String proveImageHashCode) {
		super(context);
		this.proveImageHashCode = proveImageHashCode;
	}

	public String getProveImageHashCode() {
		return proveImageHashCode;
	}
}
