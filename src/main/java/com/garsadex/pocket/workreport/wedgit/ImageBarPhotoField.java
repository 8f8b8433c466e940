/*
 * Photo attachment field for a form that adds images from the camera or the gallery. Tapping the
 * add button opens a chooser between the two sources. openImageViewer, reached through
 * ImageBarClickListener, shows every held image in a full-screen viewer. Added images are held in
 * proveImages as ImageBarItemView items, and other screens identify each one by its hash code, in
 * list order. The camera, gallery and viewer are started for a result with request codes 123, 456
 * and 789, and the camera's target path is kept in currentPhotoPath.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.workflow.base.BaseCustomField;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片字段控件：可拍照或从相册选择图片，已添加的图片以 ImageBarItemView 展示。
 * @see ProvePhotoField
 */

public class ImageBarPhotoField extends BaseCustomField {
	protected ImageView addButton;

	protected LinearLayout imageLayout;

	/**
	 * Images already added; their order is the order of hash codes handed to the viewer and
	 * returned by getProvePicturePathList.
	 */
	protected List<ImageBarItemView> proveImages;

	/**
	 * Upper bound on images; openGallery subtracts the current count from it to get how many more
	 * may be picked.
	 */
	public int maxImageCount;

	/**
	 * Absolute path of the file the camera was last asked to write, set by takePhoto just before
	 * the camera is launched.
	 */
	protected String currentPhotoPath;

	protected int selectMode;

	protected FragmentActivity activity;

	/**
	 * Passes null for both base constructor arguments; activity and the image list are not set
	 * here.
	 */
	protected ImageBarPhotoField() {
		super(null, null);
	}

	@Override
	protected void parseAttributes(AttributeSet attrs) {

	}

	@Override
	protected int getContentView() {
		return R.layout.view_photofield;
	}

	@Override
	protected void bindViews() {
		this.addButton = ((ImageView) this.rootView.findViewById(R.id.workflow_apply_add_prove));
		this.imageLayout = ((LinearLayout) this.rootView.findViewById(R.id.prove_image_layout));
		this.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageBarPhotoField.this.showPhotoSourceDialog();
			}
		});
	}

	public List<ImageBarItemView> getProveImageList() {
		return this.proveImages;
	}

	/**
	 * Despite the name, collects each item's hash code rather than a file path, in list order; an
	 * empty list gives an empty result.
	 */
	protected List<String> getProvePicturePathList() {
		List<String> proveImageList = new ArrayList<String>();
		for (ImageBarItemView proveImageView : proveImages) {
			proveImageList.add(proveImageView.getProveImageHashCode());
		}
		return proveImageList;
	}

	/**
	 * Starts ImageShowActivity with every image hash code and the given index as select_pos, the
	 * delete button shown and the save button hidden; e.g. item 2 with five images sends
	 * select_pos 2 and all five codes, under request code 789.
	 */
	protected void openImageViewer(int item) {
		Intent intent = new Intent(activity, ImageShowActivity.class);
		intent.putExtra("select_pos", item);
		intent.putExtra("delete_btn_visible", true);
		intent.putExtra("save_btn_visible", false);
		ArrayList<String> hashCodeList = new ArrayList<String>();
		for (int i = 0, count = proveImages.size(); i < count; i++) {
			ImageBarItemView proveImage = proveImages.get(i);
			hashCodeList.add(proveImage.getProveImageHashCode());

		}
		intent.putStringArrayListExtra("hashcode", hashCodeList);

		activity.startActivityForResult(intent, 789);
		AndroidUtils.applyEnterAnimation(activity);
	}

	/**
	 * Item 0 takes a photo, item 1 opens the gallery, and any other index does nothing.
	 */
	protected void showPhotoSourceDialog() {
		int pictureSelectTypes[] = {R.string.take_photo, R.string.gallery};
		MoaSelectDialog dialog = new MoaSelectDialog(activity, R.string.photo, pictureSelectTypes,
				new MoaSelectDialog.OnItemSelectListener() {
					@Override
					public void onItemSelected(int item, String name) {
						switch (item) {
							case 0:// 照相
								takePhoto();
								break;
							case 1:
								openGallery();
								break;
							default:
								break;
						}
					}
				});
		dialog.show();
	}

	/**
	 * The picker is told how many more images fit, e.g. maxImageCount 9 with 3 held lets 6 be
	 * picked; it starts with no preselected images and answers with request code 456.
	 */
	public void openGallery() {
		IntentLauncher.PhotoPickerNavigator.openMultiPhotoPicker(activity, maxImageCount - proveImages.size(),
				maxImageCount, selectMode, new ArrayList(), 456);
	}

	/**
	 * Names the file IMG_ plus the current millis, with no extension, in the picture directory,
	 * then records its path and launches the camera with request code 123.
	 */
	public void takePhoto() {
		File takePhotoFile = new File(StoragePaths.PICTURE_DIR, "IMG_" + System.currentTimeMillis());
		// A fresh name will rarely exist, so this mostly makes sure the picture directory exists;
		// mkdirs does nothing harmful when it already does.
		if (!takePhotoFile.exists()) {
			takePhotoFile.getParentFile().mkdirs();
		}
		currentPhotoPath = takePhotoFile.getAbsolutePath();
		PhoneUtils.takePhoto(activity, 123, takePhotoFile);
	}

}
