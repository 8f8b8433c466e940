/*
 * Extends the photo picker so the chosen images are compressed on a background thread and
 * registered in the image cache by file key. They are then either returned to the caller or handed
 * to a BusinessAction. Parameters are read again from the intent on every params call: from one
 * serialized params object when present, otherwise from individual extras. The picker base asks
 * getMaxCount during setup and calls onPicked once the user confirms.
 */
package com.garsadex.pocket.notepad.activity;

import android.content.Intent;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.BitmapUtils.CompResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选图并压缩: 返回每张的压缩结果(extra_photo_comp_result, 原图时为原文件)和 extra_photo_quality
 * (1 为原图); 带 BusinessAction 时压缩后交给它处理, 结果由它返回。
 * 参数可以逐项给(extra_photo_count_limit 等), 也可以整个放在 extra_picker_params。
 */
public class CompressMultiplePhotoPicker extends PhotoPickerActivity {

	/**
	 * 压缩完成后的业务处理; results 中每张图一个数组, 第一项为它的压缩结果。doBusiness 在后台线程上,
	 * 它的返回值再交给 UI 线程上的 afterBusiness(由它设置结果并关闭界面)
	 */
	public interface BusinessAction extends Serializable {
		Object doBusiness(CompressMultiplePhotoPicker activity, List<CompResult[]> results, boolean hiQuality,
						  Serializable passThough);

		void afterBusiness(CompressMultiplePhotoPicker activity, Object result, boolean hiQuality);
	}

	private CompressMultiplePickerParams params() {
		// When extra_picker_params is present, the individual extras are ignored entirely.
		CompressMultiplePickerParams p = (CompressMultiplePickerParams) getIntent().getSerializableExtra("extra_picker_params");
		if (p == null) {
			Intent i = getIntent();
			p = new CompressMultiplePickerParams();
			// These defaults match CompressMultiplePickerParams, so both routes give a limit of 9
			// when nothing is set.
			p.totalSize = i.getIntExtra("extra_photo_count_limit", 9);
			p.action = (BusinessAction) i.getSerializableExtra("extra_business_action");
			p.extra = i.getSerializableExtra("extra_extra");
			p.originalDefault = i.getBooleanExtra("extra_original_default", false);
			p.forceSendOriginal = i.getBooleanExtra("extra_generate_medium_thumb_when_original", false);
			p.rightBtnTextId = i.getIntExtra("extra_right_btn_text_id", 0);
		}
		return p;
	}

	@Override
	protected int getMaxCount() {
		// Clamped so that a limit of 0 or a negative value still allows one photo.
		return Math.max(1, params().totalSize);
	}

	@Override
	protected void onPicked(final List<String> selected, final boolean original) {
		final CompressMultiplePickerParams p = params();
		showToastRes(com.garsadex.natgas.R.string.photo_picker_compressing);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each map value is the array of compression outputs for one source image; index 0
				// is the entry that is returned and cached.
				Map<String, CompResult[]> series = BitmapUtils.compressSeries(selected, 0, original);
				final ArrayList<CompResult> results = new ArrayList<CompResult>();
				List<CompResult[]> arrays = new ArrayList<CompResult[]>();
				ImageLoader cache = new ImageLoaderBuilder(CompressMultiplePhotoPicker.this).build();
				for (CompResult[] s : series.values()) {
					arrays.add(s);
					results.add(s[0]);
					// 放进图片缓存（以 fileKey 为键），显示和上传都从那里取
					cache.addImagePath(PictureInfo.Type.IMAGE.name(), s[0].fileKey, s[0].file.getAbsolutePath());
				}
				// With an action, the default result intent is skipped, and afterBusiness must set
				// any result and finish the screen.
				if (p.action != null) {
					final Object result = p.action.doBusiness(CompressMultiplePhotoPicker.this, arrays, original, p.extra);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							p.action.afterBusiness(CompressMultiplePhotoPicker.this, result, original);
						}
					});
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("extra_photo_comp_result", results);
						// 1 marks original quality, 0 compressed.
						data.putExtra("extra_photo_quality", original ? 1 : 0);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}, "photo-compress").start();
	}
}
