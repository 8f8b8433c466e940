/*
 * Abstract base for form screens that let the user attach pictures, optionally track location, and
 * then validate and submit or abandon the form. The photoPocket holds the picture data and the
 * pictureGrid shows the same pictures. Photo capture, gallery picking and the image viewer return
 * through onActivityResult using request codes 10101, 10102 and 10100, and each result updates
 * both. A fresh start goes through setupEmptyState. A restore goes through onRestoreState, which
 * also binds the form, and onRestoreComplete then rebuilds the grid from the pocket. Subclasses
 * supply the layout, the form id, initViews and onFormDataReady, which receives the collected
 * request.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ImFileConverter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.annotation.SaveInstance;
import com.garsadex.pocket.common.comparator.IndexComparator;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.validator.ItemValidator;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.photo.PhotoPocket;
import com.garsadex.pocket.photo.PhotoStudio;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.uin.widget.PictureGridController;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.BitmapUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 基础提交类界面
 */
public abstract class BaseSubmitActivity extends BaseActivity implements View.OnClickListener,
		ItemValidator.ItemFormatter, MoaSelectDialog.OnItemSelectListener,
		FlexiblePictureLayout.OnPictureClickListener {

	/**
	 * Returned by getLogTag and used as the tag for every AppLogger call in this class.
	 */
	private static String tag = "BaseSubmitActivity";

	/**
	 * Rebuilt rather than kept as is: both onRestoreState and setupEmptyState create a new
	 * PhotoStudio when isPhotoStudioEnabled is true.
	 */
	@SaveInstance(custom = true)
	private PhotoStudio photoStudio;
	/**
	 * Holds picture data for getAttachments and getPictureFiles. removePhotos removes the same
	 * index from the pocket and the grid, so both must receive pictures in the same order.
	 */
	@SaveInstance
	private PhotoPocket photoPocket;

	/**
	 * Stays null when createPictureLayout returns null, which is the default.
	 */
	private PictureGridController pictureGrid;

	private FlexiblePictureLayout pictureLayout;

	// 定位
	protected AMapLocationManager locationManager;
	/**
	 * Set only by initLocation when needLocation is true, and passed to locateContinuously by
	 * startLocation.
	 */
	private AMapLocationManager.LocationCallback locationCallback;

	/**
	 * Default callback that counts failed fixes. On the sixth failure retryCount reaches 6, which
	 * is greater than 5, so the service is restarted, the count is reset to 0 and location starts
	 * again. A good fix stops location and is forwarded to the activity's onLocationResult.
	 */
	private class LocationCallbackImpl implements AMapLocationManager.LocationCallback {

		private int retryCount = 0;

		@Override
		public void onLocationResult(LocationInfo info) {
			// A fix counts as failed if it is null, is marked invalid, or has both coordinates
			// exactly 0.
			if (info == null || !info.valid || (info.longitude == 0 && info.latitude == 0)) {// 定位失败
				retryCount += 1;
				if (retryCount > 5) {// 重启一下定位服务，然后重新继续定位
					locationManager.restartService(BaseSubmitActivity.this);
					retryCount = 0;
					startLocation();
				}
				if (info != null) {
					Toast.makeText(BaseSubmitActivity.this, info.address, Toast.LENGTH_LONG).show();
				}
			} else {
				handleLocation(info);
			}
		}

		/**
		 * Location is stopped before the fix is forwarded, so the activity receives no further
		 * updates after a success.
		 */
		private void handleLocation(LocationInfo info) {
			stopLocation();
			if (info != null) {
				BaseSubmitActivity.this.onLocationResult(info, true);
			} else {
				BaseSubmitActivity.this.onLocationResult(null, false);
			}
		}
	}

	/**
	 * 在后台执行的任务
	 */
	private List<AsyncTaskHandle> disposables = new ArrayList<AsyncTaskHandle>();

	@Override
	protected String getLogTag() {
		return tag;
	}

	@Override
	protected int getLayoutId() {
		return provideLayoutId();
	}

	/**
	 * Clears the grid and adds each picture from the pocket in order. Does nothing if either the
	 * grid or the pocket is missing.
	 */
	protected void refreshPictures() {
		if (pictureGrid == null || photoPocket == null) {
			return;
		}

		pictureGrid.clear();
		List<ImJsonParser.ImPictureOrFile> pictures = ImFileConverter.toPictureOrFiles(photoPocket);
		if (pictures != null && pictures.size() > 0) {
			for (ImJsonParser.ImPictureOrFile item : pictures) {
				pictureGrid.addPicture(item);
			}
		}
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		return super.parseIntent(intent);
	}

	/**
	 * After a restore the form is bound again and initLocation is called.
	 */
	@Override
	protected void onRestoreState() {
		// Recreates the studio, the layout and grid, the form binding and the location callback.
		// Refreshing the grid waits for onRestoreComplete.
		super.onRestoreState();
		if (isPhotoStudioEnabled()) {
			photoStudio = new PhotoStudio(this, imageWorker, true);
		}
		setupPictureLayout();

		initForm();
		initLocation();
	}

	@Override
	protected void onRestoreComplete() {
		super.onRestoreComplete();
		if (pictureGrid != null) {
			refreshPictures();
		}
	}

	/**
	 * Fresh-start path. Unlike onRestoreState, it does not call initForm.
	 */
	@Override
	protected void setupEmptyState() {
		setupPictureLayout();
		if (isPhotoStudioEnabled()) {
			photoStudio = new PhotoStudio(this, imageWorker, true);
		}
		initLocation();
	}

	private void setupPictureLayout() {
		pictureLayout = createPictureLayout();
		if (pictureLayout != null) {
			pictureLayout.setImageWorker(imageWorker);
			pictureLayout.setOnPictureClicListener(this);
			// Grid capacity and column count come from the overridable getters, which default to 6
			// and 1.
			pictureGrid = new PictureGridController(pictureLayout, getMaxPictureCount(), getPictureColumns());
			pictureGrid.init();
		}
	}

	/**
	 * Only prepares the callback and does not start location; a subclass must call startLocation.
	 * A callback from createLocationCallback takes the place of the default one.
	 */
	protected void initLocation() {
		if (needLocation()) {
			locationCallback = createLocationCallback();
			if (locationCallback == null) {
				locationCallback = new LocationCallbackImpl();
			}
		}
	}

	protected boolean needLocation() {
		return false;
	}

	protected AMapLocationManager.LocationCallback createLocationCallback() {
		return null;
	}

	protected void showConfirmDialog(String text, View.OnClickListener positiveListener) {
		new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE).setMessage(text)
				.setPositiveListener(positiveListener).show();
	}

	@Override
	public void onClick(int clickIndex, String value, List<String> dataSet) {
		// The grid handles the click first and returns true when it has dealt with it. Otherwise
		// the viewer opens at clickIndex, with the two placeholder keys removed.
		if (pictureGrid.onPictureClick(this, value, this)) {
			return;
		}
		List<String> pictures = pictureGrid.getPictureKeys();
		pictures.remove("garsadex_hash_add_img");
		pictures.remove("garsadex_hash_default_img");
		// 10100: 查看图片
		IntentLauncher.CommonNavigator.openImageShowForResult(this,
				pictures != null ? new ArrayList<String>(pictures) : new ArrayList<String>(), false, true,
				clickIndex, 10100);
	}

	@Override
	public void onItemSelected(int which, String value) {
		// Item 0 of the select dialog takes a photo and item 1 picks from the gallery. Other
		// values are ignored.
		switch (which) {
		case 0:
			takeStudioPhoto();
			break;
		case 1:
			pickPhotos();
			break;
		default:
			break;
		}
	}

	/**
	 * 默认打开拍照
	 */
	protected boolean isPhotoStudioEnabled() {
		return true;
	}

	protected boolean canAddPhoto() {
		boolean breakPoint = false;
		// Example: with a maximum of 6 and 6 keys, 6 - 6 = 0 is not above 0, so a toast appears
		// and false is returned. A null grid always allows adding.
		if (pictureGrid != null && getMaxPictureCount() - pictureGrid.getPictureKeys().size() <= 0) {
			breakPoint = true;
			showCenterToast(getResources().getString(R.string.select_n_photos_at_most,
					getMaxPictureCount()));
		}
		return !breakPoint;
	}

	/**
	 * 检查图片数量后启动拍照
	 */
	protected void takeStudioPhoto() {
		if (canAddPhoto()) {
			if (photoStudio != null) {
				// 10101: 拍照
				photoStudio.takePhoto(10101);
			} else {
				AppLogger.log(tag, "photoStudio == null");
			}
		}
	}

	protected void pickPhotos() {
		if (canAddPhoto()) {
			// Asks the picker for only the free slots. With a maximum of 6 and 2 keys, count is 4.
			int count = pictureGrid.getPictureKeys() == null ? getMaxPictureCount()
					: getMaxPictureCount() - pictureGrid.getPictureKeys().size();
			// 10102: 从相册选择
			IntentLauncher.PhotoPickerNavigator.openCompressPickerRules(this, count, false, null, null, true,
					getPhotoQuality(), getCompressRules(), 10102);
		}
	}

	/**
	 * Returns null rather than an empty list when there are no pictures. Each attachment carries
	 * the picture's string form as bytes.
	 */
	protected List<Attachment> getAttachments() {
		List<Attachment> ats = null;
		if (photoPocket != null && photoPocket.size() > 0) {
			ats = new ArrayList<Attachment>();
			for (TransTypeJsonParser.TransTypePicture pic : photoPocket.pictures) {
				Attachment a = new Attachment();
				a.attachType = 10000;
				a.attachName = pic.getFileKey();
				a.attachSize = pic.getSize();
				a.attachInfo = ("picture").getBytes();
				a.attachValue = ImFileConverter.toPictureOrFile(pic).toString().getBytes();
				ats.add(a);
			}
		}
		return ats;
	}

	/**
	 * Also returns null when the pocket is empty.
	 */
	protected List<ImJsonParser.ImPictureOrFile> getPictureFiles() {
		List<ImJsonParser.ImPictureOrFile> pictures = null;
		if (photoPocket != null && photoPocket.size() > 0) {
			pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();
			for (TransTypeJsonParser.TransTypePicture pic : photoPocket.pictures) {
				pictures.add(ImFileConverter.toPictureOrFile(pic));
			}
		}
		return pictures;
	}

	/**
	 * Replaces both the pocket and the grid, adding each item to both in the same order. The grid
	 * must exist, which means createPictureLayout has to return a layout.
	 */
	protected void setPictureFiles(List<ImJsonParser.ImPictureOrFile> pictures) {
		if (photoPocket == null) {
			photoPocket = new PhotoPocket();
		}
		photoPocket.clear();
		pictureGrid.clear();

		if (pictures != null) {
			for (ImJsonParser.ImPictureOrFile item : pictures) {
				pictureGrid.addPicture(item);
				photoPocket.add(item);
			}
		}
	}

	@Override
	protected void onBackClicked() {
		// A filled form asks before leaving through onFormValid, while an empty form closes at
		// once. Reflection errors are only printed, so the screen stays open.
		try {
			boolean fill = FormUtils.isFilled(this, getFormId());
			if (fill) {
				onFormValid();
			} else {
				cancelForm();
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRightClicked() {

		try {

			// canSubmit runs only after FormUtils validation passes, because && short-circuits.
			boolean legal = FormUtils.validate(this, getFormId()) && canSubmit();

			if (legal) {

				submitForm();
			}
		} catch (Exception e) {
			AppLogger.log(tag, Log.getStackTraceString(e));
			showCenterToastRes(R.string.errors_quit_and_retry);
		}
	}

	protected final void submitForm() {
		try {
			// Checks again that the form is filled. If it is not, initViews runs instead of
			// submission.
			boolean fill = FormUtils.isFilled(this, getFormId());
			if (fill) {
				// The request is built from getFormObject, which is null by default, and the form
				// id.
				Object request = FormUtils.collect(this, getFormObject(), getFormId());
				onFormDataReady(request);
			} else {
				initViews();
			}
		} catch (Exception e) {
			AppLogger.log(tag, Log.getStackTraceString(e));
			showCenterToastRes(R.string.errors_quit_and_retry);
		}
	}

	protected boolean canSubmit() {
		return true;
	}

	@Override
	public void finish() {
		// Cancels every background task with interrupt set to true, then stops location before the
		// activity closes.
		if (disposables != null && disposables.size() > 0) {
			for (AsyncTaskHandle task : disposables) {
				task.cancel(true);
			}
		}
		stopLocation();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		onBackClicked();
	}

	@Override
	public void onClick(View v) {
		// Routes the title bar buttons: the right one submits and the left one acts as back.
		switch (v.getId()) {
		case R.id.view_title_right:
			onRightClicked();
			break;
		case R.id.view_title_left:
			onBackClicked();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK go to the superclass unchanged.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Image loading is resumed before any result adds pictures.
		imageWorker.setPauseWork(false);
		switch (requestCode) {
		case 10101:
			handleTakePhotoResult(data);
			break;
		case 10102:
			handlePickPhotoResult(data);
			break;
		case 10100:
			if (data != null) {
				// The viewer returns the deleted keys and their indexes. Only the indexes are used
				// for removal.
				ArrayList<String> keys = data.getStringArrayListExtra("delete_image");
				ArrayList<Integer> indexes = data.getIntegerArrayListExtra("delete_image_index");
				removePhotos(keys, indexes);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void handleTakePhotoResult(Intent data) {
		// Clicks are disabled during processing. Every exit path enables them again and dismisses
		// the loading dialog.
		pictureLayout.disableClick();
		showLoading(R.string.loading);

		PhotoPocket temp = new PhotoPocket();
		boolean noError = photoStudio.handleResult(data, temp, getCompressRules());

		if (!noError) {
			showCenterToastRes(R.string.fail_to_get_pics);
			pictureLayout.enableClick();
			dismissLoadingDialog();
			AppLogger.log(tag, "failed to get pic from taking photo");
			return;
		}
		// Only the first captured picture is added to the grid, while addAll adds all of temp to
		// the pocket.
		TransTypeJsonParser.TransTypePicture pic = temp.pictures.get(0);
		if (pic != null) {
			ImJsonParser.ImPictureOrFile imPictureOrFile = ImFileConverter.toPictureOrFile(pic);
			pictureGrid.addPicture(imPictureOrFile);
		}
		if (photoPocket == null) {
			photoPocket = new PhotoPocket();
		}
		photoPocket.addAll(temp);

		pictureLayout.enableClick();
		dismissLoadingDialog();
	}

	private void handlePickPhotoResult(Intent data) {
		pictureLayout.disableClick();
		showLoading(R.string.loading);

		// A missing extra gives 0. Only a value of 1 sets the picture flag to 1.
		int quality = data.getIntExtra("extra_photo_quality", 0);

		List<BitmapUtils.CompResult> results = data
				.getParcelableArrayListExtra("extra_photo_comp_result");

		if (results == null || results.size() <= 0) {
			pictureLayout.enableClick();
			dismissLoadingDialog();
			showCenterToastRes(R.string.fail_to_get_pics);
			AppLogger.log(tag, "failed to get pic from selecting photos");
			return;
		}
		if (photoPocket == null) {
			photoPocket = new PhotoPocket();
		}

		// Null results are skipped. Each valid result is added to the pocket and then to the grid,
		// so the two stay in the same order.
		for (BitmapUtils.CompResult result : results) {
			if (result != null) {
				TransTypeJsonParser.TransTypePicture pic = TransTypeJsonParser.TransTypePicture.fromCompResult(result);
				pic.flag = quality == 1 ? 1 : 0;
				photoPocket.add(pic);

				ImJsonParser.ImPictureOrFile imPictureOrFile = ImFileConverter.toPictureOrFile(pic);
				pictureGrid.addPicture(imPictureOrFile);
			}
		}

		pictureLayout.enableClick();
		dismissLoadingDialog();
	}

	private void removePhotos(List<String> keys, List<Integer> indexes) {
		// The indexes are sorted with IndexComparator first, so removals happen in a fixed order.
		// Each index is removed from the grid and the pocket together.
		Collections.sort(indexes, new IndexComparator());
		for (Integer index : indexes) {
			pictureGrid.removeAt(index.intValue());
			if (photoPocket != null) {
				photoPocket.remove(index.intValue());
			} else {
				AppLogger.log(tag, "Cannot remove photo from photoPocket when photoPocket is null.");
			}
		}
	}

	/**
	 * Receives the object built by FormUtils.collect in submitForm.
	 */
	protected abstract void onFormDataReady(Object request);

	protected Object getFormObject() {
		return null;
	}

	/**
	 * Back on a filled form: asks before dropping it; yes cancels the form.
	 */
	protected void onFormValid() {
		new MoaAlertDialog.Builder(this).setMessage(getString(R.string.submit_abort_prompt_uincommon))
				.setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
				.setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelForm();
					}
				}).show();
	}

	/**
	 * Goes through finish, so pending tasks are cancelled and location is stopped.
	 */
	protected void cancelForm() {
		finish();
	}

	protected abstract void initViews();

	protected FlexiblePictureLayout createPictureLayout() {
		return null;
	}

	protected int getPictureColumns() {
		return 1;
	}

	protected int getMaxPictureCount() {
		return 6;
	}

	protected abstract int getFormId();

	/**
	 * By default no item gets custom formatting, because null is returned.
	 */
	@Override
	public String formatItem(Object object) {
		return null;
	}

	protected final void initForm() {
		bindForm(getFormId());
	}

	protected final void bindForm(int formId) {
		try {
			FormUtils.bind(this, formId);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds form fields for the given invoker object. Reflection errors are printed and otherwise
	 * ignored.
	 */
	protected final void bindFormField(Object invoker, int formId) {
		try {
			FormUtils.bindField(this, invoker, formId);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	protected void startLocation() {
		// The manager is fetched lazily. The callback is null unless initLocation found
		// needLocation to be true.
		if (locationManager == null) {
			locationManager = AMapLocationManager.getInstance(this);
		}
		locationManager.locateContinuously(2000L, true, locationCallback);
	}

	protected void stopLocation() {
		if (locationManager != null) {
			// The callback is detached before the service stops, so late fixes reach no listener.
			locationManager.setCallback((AMapLocationManager.LocationCallback) null);
			locationManager.stopService();
		}
	}

	/**
	 * Hook for subclasses. The default callback calls it with true and a non-null info after a
	 * good fix.
	 */
	protected void onLocationResult(LocationInfo info, boolean result) {

	}

	protected BitmapUtils.Rules getCompressRules() {
		return null;
	}

	protected int getPhotoQuality() {
		return 0;
	}

	protected abstract Integer provideLayoutId();
}
