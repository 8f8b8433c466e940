/*
 * The constructor assigns the inherited fields first, then inflates getContentView() and calls
 * bindViews(). onPickResult starts from the base class's current paths and applies the camera,
 * gallery or viewer result to that list. It then clears proveImages and imageLayout and rebuilds
 * both from the list. The shown items are therefore re-derived from paths on every accepted
 * result.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.ui.common.ImageShowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 写报告时的照片栏：拍照（请求码 123）或从相册选（456），点一张看大图并可删除（789），所在界面把这三个请求的
 * 结果交给 {@link #onPickResult}。每张图片以本地路径为 key（看大图、缩略图都按它找文件）。
 */
public class ReportPhotoField extends ImageBarPhotoField {

	private final ImageLoader imageWorker;

	public ReportPhotoField(FragmentActivity activity, ImageLoader imageWorker) {
		this.context = activity;
		this.activity = activity;
		this.imageWorker = imageWorker;
		this.proveImages = new ArrayList<ImageBarItemView>();
		this.maxImageCount = 9;
		// Inflated without a parent; the caller places getView() into its own layout.
		this.rootView = LayoutInflater.from(activity).inflate(getContentView(), null);
		bindViews();
	}

	public View getView() {
		return rootView;
	}

	/** 各图片的本地路径，顺序与显示的相同 */
	public List<String> getPicturePaths() {
		return getProvePicturePathList();
	}

	public void onPickResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		List<String> paths = getPicturePaths();
		if (requestCode == 123) {
			// If currentPhotoPath is null or no file was written, the rebuild loop below skips it.
			paths.add(currentPhotoPath);
		} else if (requestCode == 456 && data != null && data.getStringArrayListExtra("extra_output_photo_path_selected") != null) {
			paths.addAll(data.getStringArrayListExtra("extra_output_photo_path_selected"));
		} else if (requestCode == 789 && data != null && data.getStringArrayListExtra(ImageShowActivity.EXTRA_KEYS) != null) {
			paths.retainAll(data.getStringArrayListExtra(ImageShowActivity.EXTRA_KEYS));
		}
		proveImages.clear();
		imageLayout.removeAllViews();
		int size = (int) (activity.getResources().getDisplayMetrics().density * 60);
		for (String path : paths) {
			// Null paths, non-files and anything past the limit are skipped; for example, 7 shown
			// plus 4 picked gives 9 items, and the last two picks are dropped.
			if (path == null || proveImages.size() >= maxImageCount || !new File(path).isFile()) {
				continue;
			}
			ImageBarItemView item = new ImageBarItemView(activity, path);
			item.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageWorker.loadImage(PictureInfo.newImageSmall(path, true), item);
			ImageBarClickListener listener = new ImageBarClickListener();
			listener.photoField = this;
			// The position counts only the items kept, so skipped paths leave no gaps in the click
			// indexes.
			listener.position = proveImages.size();
			item.setOnClickListener(listener);
			imageLayout.addView(item, new LinearLayout.LayoutParams(size, size));
			proveImages.add(item);
		}
		addButton.setVisibility(proveImages.size() < maxImageCount ? View.VISIBLE : View.GONE);
	}
}
