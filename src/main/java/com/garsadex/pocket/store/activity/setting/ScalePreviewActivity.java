/*
 * Shows one image from the pic_extra intent extra in large size and closes when the image is
 * tapped.
 */
package com.garsadex.pocket.store.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;

/**
 * 商店介绍图片的大图预览：显示 pic_extra 的图片，点击关闭。
 */
public class ScalePreviewActivity extends BaseImageCacheActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_image);
		ImageView image = (ImageView) findViewById(R.id.store_image);
		ImJsonParser.ImPictureOrFile picture = getIntent().getParcelableExtra("pic_extra");
		// With no picture or no file key nothing is loaded, but the image can still be tapped to
		// close.
		if (picture != null && picture.fileKey != null) {
			// The picture's string form is the key given to PictureInfo.newImageLarge for the
			// large image.
			getImageWorker().loadImage(PictureInfo.newImageLarge(picture.toString()), image);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
