/*
 * Lets the user write or edit a communication record for a customer, optionally tied to a sales
 * entry, with up to nine attached pictures. Intent extras choose the mode. An edit id loads the
 * stored record on a worker thread and fills the form on the UI thread; without one, a new record
 * is built on save. Pictures from the camera or a gallery picker are compressed into cache, get a
 * thumbnail registered with the image worker, and are kept in pictureItems, which
 * refreshPhotoLayout redraws into the picture grid. Saving registers a one-shot result callback
 * before handing the record to ComRecordService, and the screen closes only on a success status.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImPictureOrFile;
import com.garsadex.pocket.IM.activity.transform.ImFileConverter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.legwork.dao.ComRecordDao;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.KeyboardAwareFrameLayout;
import com.garsadex.pocket.login.activity.KeyboardListenLinearLayout;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser.TransTypePicture;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.BitmapUtils.CompResult;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.NetworkHelper;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.service.FileNetResult;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.filenet.service.FileNetStatus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the click listener for the title bar and both photo buttons, and as the keyboard
 * listener of the root layout.
 */
public class CreateComunicateActivity extends BaseUmengStatisActivity implements View.OnClickListener,
		KeyboardAwareFrameLayout.OnKeyboardStateChangedListener {

	/**
	 * Records where a picture came from; pictures loaded from a stored record are marked CAMERA as
	 * well.
	 */
	private enum PictureSource {
		CAMERA, GALLERY
	};

	/**
	 * One attached picture: the picture metadata that is saved, plus the camera path and
	 * compressed cache path when known.
	 */
	private class PictureItem {
		String originalPath;
		String localPath;
		TransTypePicture picture;
		PictureSource source;

		/**
		 * Matches on file key when both items have a picture and the other's key is non-null, else
		 * on originalPath when the other has one, else on identity. For example, two camera items
		 * with key "k" are equal even if their paths differ. processCapturedPhoto relies on this
		 * through contains().
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof PictureItem) {
				PictureItem pictureItem = (PictureItem) o;
				boolean x = (pictureItem.picture != null && picture != null && pictureItem.picture
						.getFileKey() != null) ? pictureItem.picture.getFileKey().equals(picture.getFileKey())
						: pictureItem.originalPath != null ? pictureItem.originalPath.equals(originalPath)
								: super.equals(o);
				return x;
			}
			return super.equals(o);
		}
	};

	private ImageButton getPhotoButton;
	private TitleBar titleBar;
	private EditText contentEditText;
	private FlexiblePictureLayout photoLayout;
	private ImageButton takePhotoButton;
	private ImageView dividerLine;
	/**
	 * Spacing of 7 dp converted to pixels for the current screen density.
	 */
	private int imageSpacing;
	/**
	 * Stays -1 when no edit id was passed, which means create mode.
	 */
	private int editRecordId;
	/**
	 * Null in create mode, and also until the background load finishes. onClick and
	 * hasUnsavedChanges use null to choose between create and edit.
	 */
	private ComRecord editRecord;
	/**
	 * Changed only on the UI thread; the gallery thread builds its own list and appends it through
	 * runOnUiThread.
	 */
	private List<PictureItem> pictureItems;
	private long customerId;
	private Gson gson;
	private ExecutorService executor;
	private boolean isSales;

	private long salesId;

	private MoaAlertDialog abortDialog;
	private KeyboardListenLinearLayout rootView;

	/**
	 * Starts at 0, so the first reported state always passes the unchanged-state check.
	 */
	private int lastKeyboardState;
	/**
	 * Window position of the divider line, cached once for the keyboard-shown layout; a y of 0
	 * means it has not been measured yet.
	 */
	private int[] showLineLocation = new int[2];
	private int[] hideLineLocation = new int[2];

	private boolean pendingFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		resultEnabled = false;
		super.onCreate(savedInstanceState);
		inflateContent = false;
		setContentView(R.layout.activity_create_comunicate);
		imageSpacing = DensityUtils.dpToPx(getResources(), 7);
		// The pool must exist before readIntentExtras, which submits the record load to it.
		executor = Executors.newCachedThreadPool();
		initTitleBar();
		initViews();
		initData();
		initListeners();
		// Runs after initData so gson and pictureItems are ready when loadRecordForEdit is called
		// back.
		readIntentExtras();
		if (isSales) {
			AndroidUtils.applyEnterAnimation(this);
		}
		// Runs before an edit load completes; loadRecordForEdit later replaces the title again.
		updateTitleForMode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Interrupts a record load that is still pending; loadRecordForEdit also returns early
			// once the activity is finishing.
			executor.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getPageName() {
		return getString(R.string.umengpage_create_comunicate);
	}

	/**
	 * The left Cancel and right Complete texts deliver clicks to onClick under view_title_left and
	 * view_title_right.
	 */
	public void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.new_comunicate_record, this,
				TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class,
				R.string.task_complete);
	}

	public void initViews() {
		contentEditText = (EditText) findViewById(R.id.edit_input);
		photoLayout = (FlexiblePictureLayout) findViewById(R.id.gl_photo_container);
		photoLayout.setImageWorker(imageWorker);
		takePhotoButton = (ImageButton) findViewById(R.id.imgbtn_take_photo);
		getPhotoButton = (ImageButton) findViewById(R.id.imgbtn_get_photo);
		dividerLine = (ImageView) findViewById(R.id.img_line);
		rootView = (KeyboardListenLinearLayout) findViewById(R.id.root_view);
		rootView.setOnKeyboardStateChangedListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Applied on every finish, including after a successful save or a confirmed abort, while
		// the enter animation is used only in sales mode.
		AndroidUtils.applyExitAnimation(this);
	}

	public void initData() {
		pictureItems = new ArrayList<PictureItem>();
		gson = new Gson();
	}

	public void initListeners() {
		photoLayout.setOnPictureClicListener(new FlexiblePictureLayout.OnPictureClickListener() {
			@Override
			public void onClick(int position, String thumbnail, List<String> pictures) {
				// Passes the same path list the grid was filled from, so position lines up. The
				// viewer's result comes back under request code 111.
				IntentLauncher.CommonNavigator.openImageShowForResult(CreateComunicateActivity.this,
						getPicturePaths(), false, true, position, 111);
			}
		});
		takePhotoButton.setOnClickListener(this);
		getPhotoButton.setOnClickListener(this);
		contentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void readIntentExtras() {
		Intent intent = getIntent();
		// Every extra defaults to -1 or false when absent.
		editRecordId = intent.getIntExtra("key_edit", -1);
		customerId = intent.getLongExtra("key_customer", -1);
		isSales = intent.getBooleanExtra("key_is_sales", false);
		salesId = intent.getLongExtra("key_sales_id", -1);
		if (editRecordId != -1) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					ComRecordDao dao;
					try {
						dao = new ComRecordDao();
						// If the query throws SQLException, editRecord stays null and the screen
						// keeps behaving as in create mode.
						editRecord = dao.queryById(editRecordId);
						// The form is filled on the UI thread because the query runs on the
						// executor.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadRecordForEdit();
							}
						});
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void updateTitleForMode() {
		// Outside sales mode the title set by initTitleBar is kept.
		if (isSales) {
			titleBar.setCenterTextResource(R.string.add_comunicate_record_2);
			contentEditText.setHint(R.string.input_comunicate_record);
		}
	}

	public void loadRecordForEdit() {
		if (isFinishing())
			return;
		if (isSales) {
			titleBar.setCenterTextResource(R.string.edit_comunicate_record_2);
		} else {
			titleBar.setCenterTextResource(R.string.edit_comunicate_record);
		}
		contentEditText.setText(editRecord.getContent());
		// Puts the cursor after the loaded text.
		contentEditText.setSelection(contentEditText.length());
		if (pictureItems == null) {
			pictureItems = new ArrayList<PictureItem>();
		}
		List<Attachment> attachments = editRecord.getAttachments();
		for (Attachment attachment : attachments) {
			String key = attachment.attachInfo == null ? null : new String(attachment.attachInfo);
			// Only attachments whose info bytes spell "picture" become items; buildAttachments
			// writes that same marker.
			if ("picture".equals(key)) {
				PictureItem pictureItem = new PictureItem();
				pictureItem.source = PictureSource.CAMERA;
				pictureItem.picture = new TransTypePicture();
				String picStr = new String(attachment.attachValue);
				try {
					TransTypePicture pic = gson.fromJson(picStr, TransTypePicture.class);
					// A value that parses to null or throws is skipped, so one bad attachment does
					// not stop the others from loading.
					if (pic == null) {
						continue;
					}
					pictureItem.picture = gson.fromJson(picStr, TransTypePicture.class);
				} catch (Exception e) {
					continue;
				}
				pictureItems.add(pictureItem);
			}
		}
		refreshPhotoLayout();
	}

	/**
	 * Counts every item, including any without picture metadata.
	 */
	public int getPictureCount() {
		return pictureItems.size();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left: {
				if (hasUnsavedChanges()) {
					confirmAbort();
				} else {
					// 如果软键盘还在，先手动隐藏
					KeyboardUtils.hideKeyboard(CreateComunicateActivity.this);
					finish();
				}
			}
				break;
			case R.id.view_title_right: {
				// Saving needs at least one non-whitespace character.
				if (contentEditText.getText().toString().trim().length() <= 0) {
					showToastRes(isSales ? R.string.input_record_alert2 : R.string.input_record_alert);
					return;
				}
				// 保存
				if (editRecord == null) {
					createRecord();
				} else {
					updateRecord();
				}
			}
				break;
			case R.id.imgbtn_take_photo: {
				// Nine pictures is the cap; the gallery picker gets the same cap through 9 -
				// getPictureCount().
				if (getPictureCount() < 9) {
					KeyboardUtils.hideKeyboard(CreateComunicateActivity.this);
					takePhoto();
				} else {
					showToast(getResources()
							.getString(R.string.select_n_photos_at_most, 9));
				}
			}
				break;
			case R.id.imgbtn_get_photo: {
				pickPhotoFromGallery();
			}
				break;
		}
	}

	private void confirmAbort() {
		// The dialog is built once on first use and then reused; its message depends on whether a
		// record was loaded at that moment.
		if (editRecord == null) {
			if (abortDialog == null) {
				MoaAlertDialog.Builder moaAlertBuilder = new MoaAlertDialog.Builder(this);
				moaAlertBuilder.setMessage(getString(R.string.note_abort_creating_note)).setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Yes closes without saving; No only relies on the dialog's own handling.
						finish();
					}
				}).setNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}).setPositiveText(getResources().getString(R.string.yes)).setNegativeText(getResources().getString(R.string.no));
				abortDialog = moaAlertBuilder.create();
			}
			if (!abortDialog.isShowing()) {
				abortDialog.show();
			}
		} else {
			if (abortDialog == null) {
				MoaAlertDialog.Builder moaAlertBuilder = new MoaAlertDialog.Builder(this);
				moaAlertBuilder.setMessage(getString(R.string.note_abort_edot_comunicate)).setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).setNegativeListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).setPositiveText(getResources().getString(R.string.yes)).setNegativeText(getResources().getString(R.string.no));
				abortDialog = moaAlertBuilder.create();
			}
			if (!abortDialog.isShowing()) {
				abortDialog.show();
			}
		}
	}

	public boolean hasUnsavedChanges() {
		if (editRecord == null) {
			// In create mode any non-blank text or any picture counts as a change.
			return contentEditText.getText().toString().trim().length() > 0 || CollectionUtils.isNotEmpty(pictureItems);
		} else {
			boolean willScrap = false;
			// Compares the untrimmed text with the stored content, so whitespace edits also count.
			if (!contentEditText.getText().toString().equals(editRecord.getContent())) {
				willScrap = true;
			} else {
				List<String> oldKeys = new ArrayList<String>();
				List<Attachment> oldAttachments = editRecord.getAttachments();
				// Every attachment is read as a picture here, whatever its info marker; values
				// that fail to parse are skipped.
				for (Attachment oldAttachment : oldAttachments) {
					String oldAttStr = new String(oldAttachment.attachValue);
					try {
						TransTypePicture pic = gson.fromJson(oldAttStr, TransTypePicture.class);
						if (pic != null) {
							oldKeys.add(pic.getFileKey());
						}
					} catch (Exception e) {
						continue;
					}
				}
				List<String> newKeys = new ArrayList<String>();
				for (PictureItem pictureItem : pictureItems) {
					if (pictureItem.picture != null) {
						newKeys.add(pictureItem.picture.getFileKey());
					}
				}
				// Keys are compared as multisets. Old [a,b] and new [b,a] gives no change. Old
				// [a,b] and new [a,c] leaves [b] removed. Old [a,a] and new [a,b] removes nothing
				// but adds [b]. Both of the last two count as changes.
				if (oldKeys.size() != newKeys.size()) {
					willScrap = true;
				} else {
					List<String> removedKeys = new ArrayList<String>();
					removedKeys.addAll(oldKeys);
					removedKeys.removeAll(newKeys);
					if (removedKeys.size() > 0) {
						willScrap = true;
					} else {
						List<String> addedKeys = new ArrayList<String>();
						addedKeys.addAll(newKeys);
						addedKeys.removeAll(oldKeys);
						willScrap = addedKeys.size() > 0;
					}
				}
			}
			return willScrap;
		}
	}

	public ComRecord buildRecord() {
		Contact contact = MoaApplication.getInstance().getCurrentContact();
		ComRecord comRecord = new ComRecord();
		comRecord.setCreatedTime(System.currentTimeMillis());
		// Falls back to "0" as the creator when no current contact is set.
		comRecord.setCreatedBy(contact == null ? "0" : (contact.getServerId() + ""));
		comRecord.setAttachments(buildAttachments());
		if (isSales) {
			comRecord.setSalesId(salesId);
			comRecord.setCustomerId(customerId);
		} else {
			comRecord.setCustomerId(customerId);
		}
		// New records store trimmed text, while updateRecord stores the text as typed.
		comRecord.setContent(contentEditText.getText().toString().trim());
		return comRecord;
	}

	public List<Attachment> buildAttachments() {
		ArrayList<Attachment> atts = new ArrayList<Attachment>();
		try {
			for (int i = 0; i < pictureItems.size(); i++) {
				PictureItem item = pictureItems.get(i);
				Attachment att = new Attachment();
				// Each picture becomes one attachment with the same fixed type, name and "picture"
				// info marker.
				att.attachType = 10000;
				att.attachValue = ImFileConverter.toPictureOrFile(item.picture).toString().getBytes();
				att.attachInfo = "picture".getBytes();
				att.attachSize = item.picture.getSize();
				att.attachName = "com_record_attachment";
				atts.add(att);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return atts;
	}

	public void registerSaveCallback() {
		final FileNetRequest request = new FileNetRequest();
		// The request only carries the COM_RECORD type, which identifies the callback to the
		// service.
		request.type = FileNetRequest.FileSendType.COM_RECORD;
		FileNetService.getInstance().registerCallback(request, new FileSendCallback() {
			@Override
			public void onResult(Object result) {
				// Removing itself on the first result makes this a one-shot listener per save.
				FileNetService.getInstance().removeCallback(request, this);
				if (isFinishing() || isActivityDestroyed())
					return;
				dismissProgressDialog();
				Log.i("CreateComunicate", "register callback:" + (result == null ? "null" : result.toString()));
				// Results of any other type only close the progress dialog.
				if (result != null && result instanceof FileNetResult.FileNetResultItem) {
					FileNetResult.FileNetResultItem item = (FileNetResult.FileNetResultItem) result;
					if (item.status == FileNetStatus.SUCCESS) {
						finish();
					} else {
						showToastRes(R.string.error_commit_failed);
					}
				}
			}
		});
	}

	public void createRecord() {
		// Registered before the submit so the service's result already has a listener.
		registerSaveCallback();
		showProgressDialogRes(null, R.string.commiting);
		ComRecordService.addRecord(buildRecord());
	}

	public void updateRecord() {
		registerSaveCallback();
		showProgressDialogRes(null, R.string.commiting);
		// Edits the loaded record in place and sends it back through the service.
		editRecord.setContent(contentEditText.getText().toString());
		editRecord.setAttachments(buildAttachments());
		ComRecordService.updateRecord(editRecord);
	}

	public ArrayList<String> getPicturePaths() {
		ArrayList<String> pictures = new ArrayList<String>();
		if (pictureItems != null) {
			for (PictureItem pictureItem : pictureItems) {
				if (pictureItem.picture == null) {
					continue;
				}
				// The string form identifies a picture across the viewer, removeDeletedPictures
				// and refreshPhotoLayout; empty strings are left out.
				String url = ImFileConverter.toPictureOrFile(pictureItem.picture).toString();
				if (!TextUtils.isEmpty(url)) {
					pictures.add(url);
				}
			}
		}
		return pictures;
	}

	public void takePhoto() {
		System.gc();
		// Without mounted external storage the camera is not started.
		if (!NetworkHelper.isSdCardMounted()) {
			showToastRes(R.string.sdcard_unmounted);
			return;
		}
		super.takePhoto();
	}

	private void pickPhotoFromGallery() {
		IntentLauncher.PhotoPickerNavigator.openCompressPicker(this, (9 - getPictureCount()), false,
				null, null, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Request code 3 is treated as the camera result, read from photoPath.
				case 3: {
					AppLogger.info("CreateComunicate", "拍照结束开始处理图片:" + photoPath);
					processCapturedPhoto();
				}
					break;
				case 100: {
					processGalleryResult(data);
				}
					break;
				case 111: {
					removeDeletedPictures(data);
				}
					break;
			}
		}
	}

	private void showPictureTooLargeError() {
		showToastRes(R.string.error_picture_too_large);
	}

	public void removeDeletedPictures(Intent data) {
		if (data != null) {
			List<String> deleteImagePaths = data.getStringArrayListExtra("delete_image");
			Iterator<PictureItem> iterator = pictureItems.iterator();
			while (iterator.hasNext()) {
				PictureItem item = iterator.next();
				if (item.picture != null) {
					ImPictureOrFile pictureOrFile = ImFileConverter.toPictureOrFile(item.picture);
					// Items are removed when their string form is in the viewer's "delete_image"
					// list; items without a picture are kept.
					if (pictureOrFile != null && deleteImagePaths.contains(pictureOrFile.toString())) {
						iterator.remove();
					}
				}
			}
			refreshPhotoLayout();
		}
	}

	private void processCapturedPhoto() {
		// A null result means compression failed, and nothing is added.
		CompResult result = BitmapUtils.standarCompressToCache(photoPath);
		if (result == null) {
			showPictureTooLargeError();
		} else {
			long picSize = result.fileSize;
			String fileKey = result.fileKey;
			String file = result.file.getAbsolutePath();
			// The thumbnail is made from the compressed file, not from the camera original.
			CompResult thumResult = BitmapUtils.compressThumbToCache(result.file.getAbsolutePath(), result);
			if (thumResult == null) {
				showPictureTooLargeError();
				return;
			}
			// Registers the thumbnail under the file key so the grid can find it by that key.
			imageWorker.addImagePath(PictureInfo.Type.IMAGE.name(), fileKey, thumResult.file.getAbsolutePath());
			TransTypePicture transTypePicture = new TransTypePicture();
			transTypePicture.setFileKey(fileKey);
			transTypePicture.setHeight(result.imageSize.height);
			transTypePicture.setSize(picSize);
			transTypePicture.setWidth(result.imageSize.width);
			PictureItem item = new PictureItem();
			item.picture = transTypePicture;
			item.originalPath = photoPath;
			item.localPath = file;
			item.source = PictureSource.CAMERA;
			// A photo whose file key or path matches an existing item is not added twice.
			if (!pictureItems.contains(item)) {
				pictureItems.add(item);
			}
			refreshPhotoLayout();

			File picture = new File(photoPath);
			// The camera original is deleted once the compressed copy exists in cache.
			picture.delete();

			new Thread("NoteNewActivity") {
				@Override
				public void run() {
					super.run();
					System.gc();
				}
			}.start();
		}
	}

	private void processGalleryResult(final Intent intent) {
		if (intent != null) {
			// Compression runs off the UI thread; the finished items are handed back through
			// runOnUiThread.
			Thread th = new Thread() {
				@Override
				public void run() {
					super.run();
					ArrayList<CompResult> compResults = intent.getParcelableArrayListExtra("extra_photo_comp_result");
					int qualitystr = intent.getIntExtra("extra_photo_quality", 0);
					// A missing or empty result list shows a failure toast and adds nothing.
					if (!CollectionUtils.isNotEmpty(compResults)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("图片添加失败!");
							}
						});
						return;
					}
					final ArrayList<PictureItem> newItems = new ArrayList<PictureItem>();
					for (CompResult result : compResults) {
						if (result == null) {
							continue;
						}
						TransTypePicture transTypePicture = new TransTypePicture();
						String fileKey = result.fileKey;
						String file = result.file.getAbsolutePath();
						// Results whose compressed file is missing, or whose thumbnail fails, are
						// skipped silently.
						if (TextUtils.isEmpty(file) || !result.file.exists()) {
							continue;
						}
						CompResult thumResult = BitmapUtils.compressThumbToCache(result.file.getAbsolutePath(),
								result);
						if (thumResult == null) {
							continue;
						}
						imageWorker.addImagePath(PictureInfo.Type.IMAGE.name(), fileKey, thumResult.file.getAbsolutePath());
						transTypePicture.setFileKey(fileKey);
						transTypePicture.setHeight(result.imageSize.height);
						transTypePicture.setWidth(result.imageSize.width);
						transTypePicture.setSize(result.fileSize);
						// Stores the picker's quality value, 0 when absent, on each picture.
						transTypePicture.flag = qualitystr;
						PictureItem item = new PictureItem();
						item.localPath = file;
						item.picture = transTypePicture;
						item.source = PictureSource.GALLERY;
						newItems.add(item);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pictureItems.addAll(newItems);
							refreshPhotoLayout();
						}
					});
					System.gc();
				}
			};
			th.start();
		}
	}

	public void refreshPhotoLayout() {
		AppLogger.info("CreateComunicate", "bindBitmapToImageView");
		// Rebuilds the whole grid from pictureItems on each call, so it must run after every
		// change to the list.
		photoLayout.removeAll();
		for (int i = 0; i < pictureItems.size(); i++) {
			PictureItem item = pictureItems.get(i);
			if (item.picture == null) {
				continue;
			}
			ImPictureOrFile picOrFile = ImFileConverter.toPictureOrFile(item.picture);
			// Each cell gets the file key for its thumbnail and the string form that
			// getPicturePaths also produces.
			photoLayout.add(picOrFile.fileKey, picOrFile.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// post runs the focus and keyboard request on the UI thread after a 200 ms delay.
		contentEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				contentEditText.requestFocus();
				KeyboardUtils.showKeyboard(CreateComunicateActivity.this, contentEditText);
			}
		}, 200);
	}

	@Override
	public void onKeyboardStateChanged(int state) {
		// Ignores calls before the grid has a height and repeated reports of the same state.
		if ((photoLayout.getHeight() == 0) || (lastKeyboardState == state)) {
			return;
		}
		// -3: keyboard shown
		if (state == -3) {
			AppLogger.info("CreateComunicate", "KEYBOARD_STATE_SHOW");
			if (showLineLocation[1] == 0) {
				dividerLine.getLocationInWindow(showLineLocation);
			}
			final int[] editTextLocation = new int[2];
			contentEditText.getLocationInWindow(editTextLocation);
			Log.i("CreateComunicate", "line top:" + showLineLocation[1] + " editText top:"
					+ editTextLocation[1] + " editText Height:" + contentEditText.getHeight()
					+ " glPhotoContainer:" + photoLayout.getHeight() + " glPhotoContainer bottom:"
					+ photoLayout.getBottom());
			// Fills the space from the field's top to the divider, minus the grid and a 27 dp
			// margin. For example, divider at 1200, grid 300, field top 200, 27 dp as 54 px gives
			// 1200 - 300 - 200 - 54 = 646.
			final int minHeight = showLineLocation[1] - photoLayout.getHeight() - editTextLocation[1]
					- DensityUtils.dpToPx(getResources(), 27);

			// The new minimum height is applied 200 ms later, then the root is laid out again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					contentEditText.setMinHeight(minHeight);
					Log.i("CreateComunicate", "KEYBOARD_STATE_SHOW setMinHeight:" + minHeight);
					rootView.requestLayout();
				}
			}, 200);
		} else {
			// Uses its own cached divider position, measured once while the keyboard is hidden.
			if (hideLineLocation[1] == 0) {
				dividerLine.getLocationInWindow(hideLineLocation);
			}
			final int[] editTextLocation = new int[2];
			contentEditText.getLocationInWindow(editTextLocation);
			Log.i("CreateComunicate", "line top:" + hideLineLocation[1] + " editText top:"
					+ editTextLocation[1] + " editText Height:" + contentEditText.getHeight()
					+ " glPhotoContainer:" + photoLayout.getHeight() + " glPhotoContainer bottom:"
					+ photoLayout.getBottom());
			final int minHeight = hideLineLocation[1] - photoLayout.getHeight() - editTextLocation[1]
					- DensityUtils.dpToPx(getResources(), 27);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					contentEditText.setMinHeight(minHeight);
					Log.i("CreateComunicate", "KEYBOARD_STATE_SHOW setMinHeight:" + minHeight);
					rootView.requestLayout();
				}
			}, 200);
		}
		// Stored after scheduling, so the next call with the same state is skipped.
		lastKeyboardState = state;
	}

}
