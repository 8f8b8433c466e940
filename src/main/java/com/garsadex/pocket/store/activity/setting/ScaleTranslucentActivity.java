/*
 * Shows a fixed startup preview drawable with a tip text in the shared image layout; tapping the
 * image finishes the activity.
 */
package com.garsadex.pocket.store.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;

/**
 * 启动页的预览：半透明地盖在当前界面上显示启动页，点击关闭。
 */
public class ScaleTranslucentActivity extends BaseImageCacheActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_image);
		ImageView image = (ImageView) findViewById(R.id.store_image);
		image.setImageResource(R.drawable.store_startup_preview);
		((TextView) findViewById(R.id.store_image_text)).setText(R.string.store_startup_preview_tip);
		// This is the same view found above, so the whole image closes the preview.
		findViewById(R.id.store_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
