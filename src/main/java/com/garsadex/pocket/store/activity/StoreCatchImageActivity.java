/*
 * Decodes one local image file into the ImageView. A missing path, or a file that BitmapFactory
 * cannot decode, leaves the layout's own image. A tap on the image closes the activity in either
 * case.
 */
package com.garsadex.pocket.store.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;

/**
 * 显示一张截取的本地图片（extra_image_path），点击关闭。
 */
public class StoreCatchImageActivity extends BaseImageCacheActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_image);
		ImageView image = (ImageView) findViewById(R.id.store_image);
		String path = getIntent().getStringExtra("extra_image_path");
		// decodeFile returns null instead of throwing when the file is missing or cannot be
		// decoded, which the null check below relies on.
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
