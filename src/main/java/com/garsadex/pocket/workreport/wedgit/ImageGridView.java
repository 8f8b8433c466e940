/*
 * Every change goes through the labels list, and render then rebuilds all child views from it.
 * addImage is the one gate that enforces the limit, rejects duplicates and checks that the file
 * exists. The view itself launches the camera, gallery picker and viewer from the host Activity.
 * Between launching the camera and getting its result, the only state kept is currentPhotoPath.
 * pause and resume follow the host's lifecycle and switch between drawing bitmaps and leaving the
 * views empty.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.moa.MOA_JNI;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.utils.PhoneUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 表单里的证明图片：一排缩略图和一个添加按钮。添加时可拍照（请求码 123）或从相册选（456），
 * 点缩略图打开大图浏览并可删除（789）；所在界面把这三个请求的结果交给 {@link #onPickResult}。
 * 图片以本地路径（label）保存，提交时用文件的哈希作为附件 key；已上传的图片（修改时上次提交的）
 * label 为含其 fileKey 的 JSON，同审批详情按 key 从文件服务显示，提交时带上原 key、不再上传。
 */
public class ImageGridView extends LinearLayout {

	/**
	 * The host matches results against these codes, so none of its other requests may use the same
	 * values.
	 */
	public static final int REQUEST_CAMERA = 123;
	public static final int REQUEST_GALLERY = 456;
	public static final int REQUEST_VIEWER = 789;

	/**
	 * Enforced by addImage, by hiding the add button in render, and by the picker's selection
	 * limit.
	 */
	private static final int MAX_IMAGES = 9;

	/**
	 * Order is display order; it also fixes the order of getImageHashKeyList and of the viewer's
	 * pages.
	 */
	private final ArrayList<String> labels = new ArrayList<String>();
	private ImageView addButton;
	/**
	 * Set just before the camera launches and read when REQUEST_CAMERA returns. It is not part of
	 * getImageLabelList, so a fresh instance has null here and addImage drops the result.
	 */
	private String currentPhotoPath;
	/**
	 * While true, render still lays out the clickable views but loads no bitmaps, so thumbnail
	 * memory can be released.
	 */
	private boolean paused;

	public ImageGridView(Context context) {
		this(context, null);
	}

	public ImageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		addButton = new ImageView(context);
		addButton.setImageResource(R.drawable.add);
		addButton.setContentDescription(context.getString(R.string.photo));
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSourceDialog();
			}
		});
		// Labels start empty, so the first render shows only the add button.
		render();
	}

	public int getImageCount() {
		return labels.size();
	}

	/** 各图片的本地路径（可存入 Bundle，之后交给 restoreImageLabels） */
	public List<String> getImageLabelList() {
		// Returns a copy, so callers cannot change labels without a render.
		return new ArrayList<String>(labels);
	}

	/** 各图片文件的哈希，顺序与图片相同 */
	public List<String> getImageHashKeyList() {
		List<String> keys = new ArrayList<String>();
		MOA_JNI jni = new MOA_JNI();
		for (String path : labels) {
			String sent = sentKey(path);
			// Uploaded images reuse the key stored in their label, and local ones are hashed
			// through the native helper, giving one key per image in label order.
			keys.add(sent != null ? sent : jni.getFileHash(path));
		}
		return keys;
	}

	/** 放回已上传的图片（按文件 key） */
	public void restoreSentKeys(List<String> keys) {
		// Wraps each key as a JSON label that sentKey recognizes; restoreImageLabels then replaces
		// every current image, not just appends.
		ArrayList<String> saved = new ArrayList<String>();
		for (String key : keys) {
			JsonObject label = new JsonObject();
			label.addProperty("fileKey", key);
			saved.add(label.toString());
		}
		restoreImageLabels(saved);
	}

	/** 已上传图片的文件 key；本地图片为 null */
	public static String sentKey(String label) {
		// A leading brace marks an uploaded label. The label must be non-null; addImage checks for
		// null before calling this.
		return label.startsWith("{") ? ImageLoader.sourceId(label) : null;
	}

	public void restoreImageLabels(ArrayList<String> saved) {
		// Each entry still goes through addImage, so missing files, duplicates and anything past
		// nine are dropped.
		labels.clear();
		if (saved != null) {
			for (String path : saved) {
				addImage(path);
			}
		}
		render();
	}

	/** 离开界面时释放缩略图 */
	public void pause() {
		paused = true;
		// Redraws with paused set, so the new child views carry no bitmaps.
		render();
	}

	/** 回到界面时重新显示缩略图，期间被删掉的文件不再保留 */
	public void resume() {
		paused = false;
		// Local files deleted while the screen was away are dropped; uploaded labels are kept
		// without any file check.
		List<String> kept = new ArrayList<String>();
		for (String path : labels) {
			if (sentKey(path) != null || new File(path).exists()) {
				kept.add(path);
			}
		}
		labels.clear();
		labels.addAll(kept);
		render();
	}

	/**
	 * 拍照、相册或大图浏览返回的结果（按请求码区分）；取消或其它请求码不改变图片。
	 */
	public void onPickResult(int requestCode, int resultCode, Intent data) {
		// A cancel leaves the labels untouched and skips the redraw.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			// If the camera wrote no file, addImage's existence check rejects the path.
			addImage(currentPhotoPath);
		} else if (requestCode == REQUEST_GALLERY && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra("extra_output_photo_path_selected");
			if (paths != null) {
				for (String path : paths) {
					addImage(path);
				}
			}
		} else if (requestCode == REQUEST_VIEWER && data != null) {
			ArrayList<String> left = data.getStringArrayListExtra(ImageShowActivity.EXTRA_KEYS);
			if (left != null) {
				// The viewer returns the labels that survived deletion; retainAll keeps their
				// original order, so [a,b,c] with [a,c] returned becomes [a,c].
				labels.retainAll(left);
			}
		}
		render();
	}

	private void addImage(String path) {
		// Example: with eight images, a second label already present is refused as a duplicate,
		// and after one new path is accepted, every further path fails the size check.
		if (path != null && labels.size() < MAX_IMAGES && !labels.contains(path)
				&& (sentKey(path) != null || new File(path).exists())) {
			labels.add(path);
		}
	}

	private void showSourceDialog() {
		// Showing the dialog and receiving the result both need an Activity; with any other
		// context, tapping does nothing.
		if (!(getContext() instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) getContext();
		int[] types = { R.string.take_photo, R.string.gallery };
		new MoaSelectDialog(activity, R.string.photo, types, new MoaSelectDialog.OnItemSelectListener() {
			@Override
			public void onItemSelected(int item, String name) {
				if (item == 0) {
					// The name carries a timestamp, and the parent directories are created so the
					// camera has somewhere to write.
					File file = new File(StoragePaths.PICTURE_DIR, "IMG_" + System.currentTimeMillis() + ".jpg");
					file.getParentFile().mkdirs();
					currentPhotoPath = file.getAbsolutePath();
					PhoneUtils.takePhoto(activity, REQUEST_CAMERA, file);
				} else if (item == 1) {
					// Asks only for the slots left, for example 9 - 4 = 5 when four images are
					// shown.
					IntentLauncher.PhotoPickerNavigator.openMultiPhotoPicker(activity, MAX_IMAGES - labels.size(),
							MAX_IMAGES, 0, new ArrayList<String>(), REQUEST_GALLERY);
				}
			}
		}).show();
	}

	private void openViewer(int index) {
		if (!(getContext() instanceof Activity)) {
			return;
		}
		Intent intent = new Intent(getContext(), ImageShowActivity.class);
		intent.putExtra("select_pos", index);
		intent.putExtra("delete_btn_visible", true);
		intent.putExtra("save_btn_visible", false);
		// The viewer gets every label so it can page through them and return the survivors for
		// REQUEST_VIEWER.
		intent.putStringArrayListExtra(ImageShowActivity.EXTRA_KEYS, new ArrayList<String>(labels));
		((Activity) getContext()).startActivityForResult(intent, REQUEST_VIEWER);
	}

	private void render() {
		// Rebuilds from scratch, so any change to labels shows up only after this runs.
		removeAllViews();
		// 60 dp in pixels, for example 180 px at density 3.
		int size = (int) (getResources().getDisplayMetrics().density * 60);
		for (int i = 0; i < labels.size(); i++) {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (!paused && sentKey(labels.get(i)) != null) {
				new ImageLoader(false).loadImage(PictureInfo.newImageSmall(labels.get(i), true), iv);
			} else if (!paused) {
				iv.setImageBitmap(thumbnail(labels.get(i), size));
			}
			// Each render makes fresh listeners, so the captured index always matches the current
			// labels.
			final int index = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openViewer(index);
				}
			});
			addView(iv, new LayoutParams(size, size));
		}
		// The add button appears only while there is room.
		if (labels.size() < MAX_IMAGES) {
			addView(addButton, new LayoutParams(size, size));
		}
	}

	private static Bitmap thumbnail(String path, int size) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the bounds. The sample size doubles while halving it again
		// still leaves either side at least size. For 4000x3000 at 180 it stops at 16, since
		// 4000/32 = 125 and 3000/32 = 93, so the decoded image is 250x187.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		while (size > 0 && (o.outWidth / (sample * 2) >= size || o.outHeight / (sample * 2) >= size)) {
			sample *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		// If the file cannot be decoded, the bounds are not positive, the sample stays 1, and this
		// returns null, which leaves the view empty.
		return BitmapFactory.decodeFile(path, o);
	}
}
