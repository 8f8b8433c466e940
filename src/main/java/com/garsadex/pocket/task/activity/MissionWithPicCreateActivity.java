/*
 * Extends task creation with picture attachments. Each picture is kept in two parallel places:
 * photoPocket holds the data, and pictureController drives the grid the user sees. Pictures are
 * added from the camera (request 1004) or the gallery picker (request 1002), and removed through
 * the image viewer (request 1003). Each path updates both places so grid positions match pocket
 * indexes. The pocket and any pending camera path survive instance-state saves. buildTask turns
 * the pocket into attachments.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ImFileConverter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.comparator.IndexComparator;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.photo.PhotoPocket;
import com.garsadex.pocket.photo.PhotoStudio;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.uin.widget.PictureGridController;
import com.garsadex.pocket.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 带图片附件的任务创建界面
 * 
 */
public class MissionWithPicCreateActivity extends MissionBaseCreateActivity
		implements FlexiblePictureLayout.OnPictureClickListener {

	private final String logTag = MissionWithPicCreateActivity.class.getSimpleName();

	/** 已选择的图片 */
	protected PhotoPocket photoPocket;

	/** 图片展示控件 */
	protected FlexiblePictureLayout pictureLayout;

	/** 照片显示控件控制器 */
	protected PictureGridController pictureController;

	/** 拍照工作室对象 */
	protected PhotoStudio photoTaker;

	/** 图片展示的最大数量 */
	private int picCount;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (photoTaker != null) {
			// The camera result arrives in a later callback, so the path PhotoStudio is writing to
			// is kept across recreation of the activity.
			outState.putString("key_photo_taking_MissionWithPicCreateActivity", photoTaker.getPhotoPath());
		}

		if (photoPocket != null) {
			outState.putSerializable("key_photo_pocket_MissionWithPicCreateActivity", photoPocket);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String path = savedInstanceState.getString("key_photo_taking_MissionWithPicCreateActivity");
		// photoTaker is created in initViews; the path is restored only when it already exists.
		if (path != null && photoTaker != null) {
			photoTaker.setPhotoPath(path);
		}

		// 还原图片选择器
		PhotoPocket pP = (PhotoPocket) savedInstanceState.getSerializable("key_photo_pocket_MissionWithPicCreateActivity");
		if (pP != null) {
			photoPocket = pP;
			// The grid is rebuilt from the restored pocket, so displayed pictures match the
			// restored data.
			showPocketPictures();
		}
	}

	/**
	 * 根据photo pocket重新展现图片
	 */
	protected void showPocketPictures() {
		if (pictureController != null && photoPocket != null) {
			// Clearing first stops the grid from showing entries twice when it is rebuilt.
			pictureController.clear();
			List<ImJsonParser.ImPictureOrFile> pofs = ImFileConverter.toPictureOrFiles(photoPocket);
			if (pofs != null && pofs.size() > 0) {
				for (ImJsonParser.ImPictureOrFile pf : pofs) {
					pictureController.addPicture(pf);
				}
			}
		}
	}

	@Override
	protected void initState() {
		super.initState();

		picCount = getResources().getInteger(R.integer.pic_count);
	}

	@Override
	protected void initViews() {
		super.initViews();
		LinearLayout rootFrame = (LinearLayout) findViewById(R.id.ll_content);

		// 图片生成
		pictureLayout = (FlexiblePictureLayout) LayoutInflater.from(this).inflate(R.layout.view_flexible_pic_layout,
				rootFrame, false);
		pictureLayout.setImageWorker(imageWorker);
		pictureLayout.setMaxCount(picCount);

		// 图片区域放在倒数第二个位置
		rootFrame.addView(pictureLayout, rootFrame.getChildCount() - 1);
		pictureLayout.setOnPictureClicListener(this);

		// 控制器
		pictureController = new PictureGridController(pictureLayout, picCount);
		pictureController.clear();

		// 照相对象
		photoTaker = new PhotoStudio(this, imageWorker, true);
	}

	/**
	 * 有图片时，将图片作为附件加入任务
	 */
	@Override
	protected Task buildTask() {
		Task t = super.buildTask();
		if (hasPictures()) {
			t.attachments = buildAttachments();
		}
		return t;
	}

	protected List<Attachment> buildAttachments() {
		List<Attachment> as = new ArrayList<Attachment>();
		for (TransTypeJsonParser.TransTypePicture pi : photoPocket.pictures) {
			Attachment attach = new Attachment();
			// Each attachment holds the picture's file key and size. attachInfo is the bytes of
			// "picture", and attachValue is the bytes of the ImPictureOrFile string form.
			attach.attachType = 10000;
			attach.attachName = pi.getFileKey();
			attach.attachSize = pi.getSize();
			attach.attachInfo = "picture".getBytes();
			ImJsonParser.ImPictureOrFile pof = ImFileConverter.toPictureOrFile(pi);
			attach.attachValue = pof.toString().getBytes();
			as.add(attach);
		}
		return as;
	}

	/**
	 * @return 判断是否存在可上传的图片
	 */
	protected boolean hasPictures() {
		return photoPocket != null && photoPocket.size() > 0;
	}

	@Override
	public void onClick(int position, String clickLabal, List<String> labals) {
		// The two placeholder labels stand for the add tile; tapping one offers the camera or the
		// gallery.
		if ("garsadex_hash_default_img".equals(clickLabal)
				|| "garsadex_hash_add_img".equals(clickLabal)) {
			// 弹出选框消息，照相和从相册中选取
			new MoaSelectDialog(this, R.string.photo, new int[] { R.string.camera, R.string.gallery },
					new MoaSelectDialog.OnItemSelectListener() {
						@Override
						public void onItemSelected(int which, String tag) {
							switch (which) {
								case 0:
									// 拍照
									photoTaker.takePhoto(1004);
									break;
								case 1:
									// 相册选取界面
									IntentLauncher.PhotoPickerNavigator.openCompressPickerWithThumb(
											MissionWithPicCreateActivity.this,
											photoPocket == null ? picCount : picCount - photoPocket.size(), false, null,
											null, true, 1002);
									break;
								default:
									break;
							}
						}
					}).show();
		} else {
			// Placeholder labels are removed so viewer positions line up with the real pictures;
			// deletions come back as request 1003.
			ArrayList<String> labels = new ArrayList<String>(pictureLayout.getLabels());
			labels.remove("garsadex_hash_add_img");
			labels.remove("garsadex_hash_default_img");
			IntentLauncher.CommonNavigator.openImageShowForResult(this, labels, false, true, position,
					1003);
		}
	}

	protected void onPhotosPicked(final Intent data) {
		if (data == null) {
			AppLogger.log(logTag, "data is null");
		} else {

			// 不能点击，防止两个一起点
			pictureLayout.disableClick();
			titleBar.showProgress();
			final int qualityFlag = data.getIntExtra("extra_photo_quality", 0);
			List<BitmapUtils.CompResult> compResList = data.getParcelableArrayListExtra("extra_photo_comp_result");
			if (photoPocket == null) {
				photoPocket = new PhotoPocket();
			}
			for (BitmapUtils.CompResult cResult : compResList) {
				// Null results are skipped. Each kept picture goes into both the pocket and the
				// grid, which keeps their indexes aligned.
				if (cResult != null) {
					TransTypeJsonParser.TransTypePicture tP = TransTypeJsonParser.TransTypePicture.fromCompResult(cResult);
					// A quality extra of 1 sets the picture flag to 1; any other value, including
					// a missing extra, sets it to 0.
					tP.flag = qualityFlag == 1 ? 1 : 0;
					ImJsonParser.ImPictureOrFile pof = ImFileConverter.toPictureOrFile(tP);
					photoPocket.add(pof);
					pictureController.addPicture(pof);
				}
			}

			// 恢复点击
			pictureLayout.enableClick();
			titleBar.hideProgress();
		}
	}

	protected void onPhotoTaken(final Intent data) {
		pictureLayout.disableClick();// 不能点击，防止两个一起点
		titleBar.showProgress();
		// This local pocket shadows the field. handleResult fills it, the grid shows its first
		// picture, and the whole local pocket is then merged into the field.
		final PhotoPocket photoPocket = new PhotoPocket();
		if (photoTaker.handleResult(data, photoPocket, null)) {
			if (photoPocket.pictures != null && photoPocket.pictures.size() > 0) {
				ImJsonParser.ImPictureOrFile pof = ImFileConverter.toPictureOrFile(photoPocket.pictures.get(0));
				pictureController.addPicture(pof);
			}
			if (this.photoPocket == null) {
				this.photoPocket = new PhotoPocket();
			}
			this.photoPocket.addAll(photoPocket);

			pictureLayout.enableClick();
			titleBar.hideProgress();
		} else {
			// On failure the clicks and progress are restored as well, so the grid does not stay
			// locked.
			showToastRes(R.string.fail_to_get_pics);
			pictureLayout.enableClick();
			titleBar.hideProgress();
		}
	}

	protected void onPicturesDeleted(final Intent data) {
		ArrayList<Integer> deleteIndexList = data.getIntegerArrayListExtra("delete_image_index");
		// The indexes are sorted with IndexComparator, and each index is removed from both the
		// grid and the pocket in that same order.
		Collections.sort(deleteIndexList, new IndexComparator());
		for (Integer i : deleteIndexList) {
			pictureController.removeAt(i.intValue());
			if (photoPocket != null) {
				photoPocket.remove(i.intValue());
			} else {
				AppLogger.log(logTag, "Cannot remove photo from photoPocket when photoPocket is null.");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class sees every result first; this class then handles only RESULT_OK replies
		// to its own three request codes.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1002:
					onPhotosPicked(data);
					break;

				case 1003:
					onPicturesDeleted(data);
					break;

				case 1004:
					onPhotoTaken(data);
					break;

				default:
					break;
			}
		}
	}
}
