/*
 * Rebuilds its rows of square image cells on every setImages call, after clearing the old
 * children. Each cell first shows the default picture. When a loader and a file key are present,
 * the view is then handed to the loader to fill.
 */
package com.garsadex.pocket.common.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;

import java.util.List;

/**
 * 多张图片按每行三张排成方格；一张时单独占一行。没有文件 key 的项显示默认图。
 */
public class MutipleImageView extends LinearLayout {

	private static final int COLUMNS = 3;

	public MutipleImageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public MutipleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setImages(ImageLoader loader, List<ImJsonParser.ImPictureOrFile> images) {
		removeAllViews();
		// A null or empty list hides the whole view instead of leaving a blank block.
		if (images == null || images.isEmpty()) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		// A single image gets a one-cell row; otherwise a new row starts every three images, so 7
		// images give rows of 3, 3 and 1.
		int columns = images.size() == 1 ? 1 : COLUMNS;
		// The cell edge is always a third of the screen width, even for a single image, so cells
		// keep the same size in every case.
		int edge = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		LinearLayout row = null;
		for (int i = 0; i < images.size(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			ImageView view = new ImageView(getContext());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageResource(R.drawable.default_image);
			row.addView(view, new LayoutParams(edge, edge));
			ImJsonParser.ImPictureOrFile image = images.get(i);
			if (loader != null && image != null && image.fileKey != null && image.fileKey.length() > 0) {
				loader.loadImage(new PictureInfo(PictureInfo.Type.IMAGE, image.fileKey), view);
			}
		}
	}
}
