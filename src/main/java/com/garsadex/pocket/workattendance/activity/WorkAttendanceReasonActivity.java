/*
 * Shows the details of one attendance sign-on or sign-off exception: the sign time, the reason
 * text, the location, photo attachments and, when the record is not the viewer's own, the signer's
 * contact card. It takes one of two paths. When a supplementary-sign record arrives in the intent,
 * it renders from intent data at once. Otherwise it asks the server for the detail and renders
 * when the callback returns. Both paths end in bindData, which builds one WrkAttAttachment list
 * and hands it to showAttachments. Tapping the location opens a map, fetching the standard
 * position first when it is not yet known.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.protobuf.PB_WaUserType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.net.AttendanceDetailRequest;
import com.garsadex.pocket.workattendance.net.GetExtraStatDetailRsp;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.AttendanceDetailResult;
import com.garsadex.pocket.workattendance.pojo.WaGetStdPosition;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.pojo.WrkAttAttachment;
import com.garsadex.pocket.workattendance.wedgit.BindPhoneHintView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the title bar, the retry text, the contact avatar and the
 * location text; onClick dispatches on view id.
 */
public class WorkAttendanceReasonActivity extends BaseFragmentActivity implements View.OnClickListener {

	public final String tag = WorkAttendanceReasonActivity.class.getSimpleName();

	private Contact contact;
	/**
	 * Like pid and date, this is -1 when the intent lacks the extra; it is sent as-is in the
	 * detail request.
	 */
	private long serverId;
	private long pid;
	private long date;
	/**
	 * 0 means sign-on and any other value sign-off; it selects the title, the time label, the
	 * request type and the map sign type.
	 */
	private int workType;
	/**
	 * Replaced by the intent value, which may be null, then by any location attachment as
	 * "longitude,latitude,address"; an empty or null value makes the location tap do nothing.
	 */
	private String address = "";

	private TitleBar titleBar;
	private TextView reasonContentView;
	private TextView reasonLocationView;
	private TextView reasonOtherTimeView;
	private TextView reasonTimeView;
	private View otherPersonView;
	private ImageView itemHead;
	private TextView itemName;
	private TextView itemDetail;
	private ImageLoader imageFetcher;
	private TextView tryLoadView;
	private View contentLayout3;
	private LinearLayout attachContent;
	private LayoutInflater inflater;

	private boolean hidePhoto;
	/**
	 * 0 maps to CREATE_USER in the request, anything else to NORMAL_USER.
	 */
	private int userType = 0;
	private boolean isOverTime;// 是否是加班拍照
	private boolean isExtra;// 是否是加班
	private int wrkIndex;// 加班的顺序
	/**
	 * Once known it holds "latitude,longitude,address"; while empty, a location tap first fetches
	 * the standard position.
	 */
	private String originalAddress = "";
	private boolean isFromRecord = false;
	/**
	 * -1 means the intent supplied no bound type, so the invalid-binding title is not used.
	 */
	private int boundType = -1;// 绑定类型

	private BindPhoneHintView bindPhoneHint;

	/**
	 * Filled only by the requestDetail callback, and before bindData runs, so bindData can convert
	 * it.
	 */
	private List<PB_Attachment> attachments;
	private GetExtraStatDetailRsp extraStatDetail = null;
	/**
	 * When non-null, onCreate skips the network and renders this record with extraDataList.
	 */
	private WorkAttendanceSumSignResponse sumSignResponse = null;
	private ArrayList<WrkAttAttachment> extraDataList = null;// 附件列表
	private ArrayList<WaPosition> morePositions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_attendance_reason);
		// Read before the other extras and passed to loadRecordDetail on every request, retries
		// included.
		isFromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
		// readIntent must run before initViews, because the title choice reads boundType, workType
		// and isOverTime.
		readIntent();
		initViews();
		// 显示历史补签
		if (sumSignResponse != null) {
			try {
				tryLoadView.setVisibility(View.GONE);
				contentLayout3.setVisibility(View.VISIBLE);
				if (sumSignResponse.boundType != null) {
					updateBindPhoneHint(sumSignResponse.boundType.intValue());
				}
				bindData();
				// Runs after bindData, so a non-empty reason here replaces any text attachment
				// that showAttachments already put in the same view.
				if (!TextUtils.isEmpty(sumSignResponse.reason)) {
					reasonContentView.setVisibility(View.VISIBLE);
					reasonContentView.setText(sumSignResponse.reason);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {// 典型拍照异常显示
			// The content view stays as laid out until the callback decides between content and
			// the retry text.
			requestDetail();
		}
	}

	private void readIntent() {
		serverId = getIntent().getLongExtra("serverid", -1L);
		pid = getIntent().getLongExtra("pid", -1L);
		date = getIntent().getLongExtra("date", -1L);
		workType = getIntent().getIntExtra("worktype", 0);
		userType = getIntent().getIntExtra("user_type", 0);
		contact = (Contact) getIntent().getParcelableExtra("contact");
		hidePhoto = getIntent().getBooleanExtra("hide_photo", false);
		// getStringExtra returns null when the extra is absent, so this can replace the
		// empty-string default with null.
		address = getIntent().getStringExtra("address");
		originalAddress = getIntent().getStringExtra("original_address");
		isExtra = getIntent().getBooleanExtra("is_extra", false);
		isOverTime = getIntent().getBooleanExtra("wrk_extra", false);
		wrkIndex = getIntent().getIntExtra("wrk_index", 0);
		boundType = getIntent().getIntExtra("bound_type", -1);
		extraStatDetail = getIntent().getParcelableExtra("wrk_extra_data");
		sumSignResponse = getIntent().getParcelableExtra("wrk_extra_his_data");
		extraDataList = getIntent().getParcelableArrayListExtra("wrk_extra_data_list");
		morePositions = getIntent().getParcelableArrayListExtra("more_address_list");
	}

	private void initViews() {
		AppLogger.info(tag, "look reason UI");
		// Title bar clicks arrive in this activity's onClick.
		titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_deviation, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker);
		// onPause and onResume call this loader, so it must exist before the activity first
		// pauses; bindData may swap in a new one.
		imageFetcher = new ImageLoaderBuilder(this).build();
		imageFetcher.setLoadingImage(R.drawable.default_image);
		imageFetcher.setImageFadeIn(false);

		reasonTimeView = (TextView) findViewById(R.id.reason_time);
		reasonLocationView = (TextView) findViewById(R.id.reason_location);
		reasonContentView = (TextView) findViewById(R.id.reason_content);
		attachContent = (LinearLayout) findViewById(R.id.linear_attach_content);

		otherPersonView = findViewById(R.id.other_person);
		itemHead = (ImageView) findViewById(R.id.item_head);
		itemName = (TextView) findViewById(R.id.item_name);
		itemDetail = (TextView) findViewById(R.id.item_detail);
		reasonOtherTimeView = (TextView) findViewById(R.id.reason_other_time);

		inflater = LayoutInflater.from(this);

		// 绑定类型 失效， 显示异常绑定
		if (boundType != -1 && boundType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {
			titleBar.setCenterTextResource(R.string.sign_unbound);
		}
		else if (workType == 0) {
			titleBar.setCenterTextResource(isOverTime? R.string.morning_signout : R.string.on_exception_reason);
		}
		else {
			titleBar.setCenterTextResource(isOverTime? R.string.noon_signout : R.string.off_exception_reason);
		}
		AppLogger.info(tag, "isExtra:" + isExtra + " isOverTime:" + isOverTime + " index:" + wrkIndex);
		// Kept hidden until bindData decides whether to show the contact card.
		otherPersonView.setVisibility(View.GONE);
		tryLoadView = (TextView) findViewById(R.id.try_load);
		contentLayout3 = findViewById(R.id.content_layout);
		// The retry text runs requestDetail again through onClick.
		tryLoadView.setOnClickListener(this);
		reasonLocationView.setOnClickListener(this);
		itemHead.setOnClickListener(this);
	}

	private void updateBindPhoneHint(int bindType) {
		bindPhoneHint = (BindPhoneHintView) findViewById(R.id.bindPhoneHintView);
		// Compares against the enum ordinal because the server value arrives as a plain integer.
		if (bindType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {// 绑定失效
			bindPhoneHint.setVisibility(View.VISIBLE);
			bindPhoneHint.show();
			bindPhoneHint.refresh();
		} else {
			bindPhoneHint.setVisibility(View.GONE);
		}
	}

	private void bindData() {
		// 是否是自己
		if (pid == MoaApplication.getInstance().getCurrentUserId() && hidePhoto) {
			otherPersonView.setVisibility(View.GONE);
		}
		else {
			otherPersonView.setVisibility(View.VISIBLE);
			reasonTimeView.setVisibility(View.GONE);
			if (contact != null) {
				// Replaces the loader built in initViews; from here on onPause and onResume pause
				// and resume this new instance.
				imageFetcher = new ImageLoaderBuilder(this).build();
				imageFetcher.setPauseWork(false);
				PictureInfo info = PictureInfo.newContactSmall(contact.getThumbLabel());
				// The image key is the JSON form of the PictureInfo, and the contact name is
				// passed alongside it.
				String key = new Gson().toJson(info);
				imageFetcher.loadImage(key, contact.name, itemHead);
				itemName.setText(contact.name);
				itemDetail.setText(AttendanceTimeUtils.getContactLabel(contact));
			}
		}

		// A sign-on or sign-off label followed by two spaces; the formatted date is appended to it
		// in both time views.
		String timeStr = workType == 0? getString(R.string.sign_on_workattendance) + "  " : getString(R.string.sign_off_workattendance) + "  ";

		reasonTimeView.setText(timeStr + DateUtils.formatDate(date));
		reasonOtherTimeView.setText(timeStr + DateUtils.formatDate(date));
		ArrayList<WrkAttAttachment> attachmentList = null;

		// The history path uses the intent's list unchanged. The server path converts each
		// PB_Attachment and drops the ones that convert to null. If neither source is set, the
		// list stays null and nothing is shown.
		if (sumSignResponse != null) {
			attachmentList = extraDataList;
		} else if (attachments != null) {
			attachmentList = new ArrayList<WrkAttAttachment>();
			for (int i = 0; i < attachments.size(); i++) {
				WrkAttAttachment wrkAttAttachment = WrkAttAttachment.fromPbAttachment(attachments.get(i));
				if (wrkAttAttachment != null) {
					attachmentList.add(wrkAttAttachment);
				}
			}
		}
		showAttachments(attachmentList);
	}

	private void showAttachments(ArrayList<WrkAttAttachment> attachments) {
		// Null or empty lists leave the attachment area and the reason and location views
		// untouched.
		if (null == attachments || 0 == attachments.size()) {
			return;
		}
		for (WrkAttAttachment data : attachments) {
			// Entries missing a type or content are skipped silently rather than aborting the
			// loop.
			if (null != data && null != data.type && null != data.content) {
				String type = data.type;
				String content = data.content;
				Gson gson = new Gson();
				// 图片
				if (data.kind == 10000) {
					if (type.equals("picture")) {
						try {
							// A parse failure is swallowed, so one malformed picture does not stop
							// the remaining attachments from showing.
							TransTypeJsonParser.TransTypePicture pictureInfo = gson.fromJson(content, TransTypeJsonParser.TransTypePicture.class);
							addPictureView(pictureInfo);
						} catch (Exception e) {

						}
					}
				}
				// 位置或文本
				else if (data.kind == 10001) {
					if (type.equals("text")) {
						try {
							TransTypeJsonParser.TransTypeText textInfo = gson.fromJson(content, TransTypeJsonParser.TransTypeText.class);
							reasonContentView.setText(textInfo.getText());
							reasonContentView.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					} else if (type.equals("location")) {
						try {
							TransTypeJsonParser.TransTypeLocation locationInfo = gson.fromJson(content, TransTypeJsonParser.TransTypeLocation.class);
							// Made visible before the coordinates are parsed, so a missing or
							// non-numeric longitude or latitude throws into the empty catch and
							// leaves the view visible but without text.
							reasonLocationView.setVisibility(View.VISIBLE);
							double longitude = Double.parseDouble(locationInfo.getLongitude());
							double latitude = Double.parseDouble(locationInfo.getLatitude());
							// A stored address counts only when it is non-empty and not the
							// literal string "null"; otherwise the coordinates are
							// reverse-geocoded and the view text is set when the listener fires.
							if (!TextUtils.isEmpty(locationInfo.getAddress()) && !locationInfo.getAddress().equals("null")) {
								locationInfo.getAddress();
							} else {
								AddressResolver resolver = new AddressResolver(latitude, longitude);

								resolver.resolveAddress(this, new AddressResolver.AddressListener() {

									@Override
									public void onResolved(String address) {
										reasonLocationView.setText(address);
									}
								});
							}
							reasonLocationView.setText(locationInfo.getAddress());
							// Stored as "longitude,latitude,address", for example "116.3,39.9,Main
							// St"; a non-empty value is what lets a tap on the location open the
							// map.
							address = locationInfo.getLongitude() + "," + locationInfo.getLatitude() + "," + locationInfo.getAddress();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	// 抓取详情
	private void requestDetail() {
		// Built fresh on every call, so a retry sends the same fields taken from the intent.
		AttendanceDetailRequest request = new AttendanceDetailRequest();
		request.date = date;
		request.pid = pid;
		request.serverId = serverId;
		request.waType = workType == 0? PB_WaType.WA_BEGIN_WORK : PB_WaType.WA_END_WORK;
		request.userType = userType == 0? PB_WaUserType.CREATE_USER : PB_WaUserType.NORMAL_USER;
		request.wrkIndex = wrkIndex;
		request.isExtra = isExtra;
		// The loading dialog is dismissed inside the callback on both success and error.
		showLoading(R.string.load_now);
		AttendanceRecordUtils.loadRecordDetail(request, isFromRecord, new ResultCallback() {

			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				// Drops the result when the screen is finishing or destroyed, so no views of a
				// dead activity are touched.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				// The callback may arrive off the main thread, so all view work is posted to the
				// UI thread.
				AndroidUtils.runOnUiThread(WorkAttendanceReasonActivity.this, new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						// On failure the content is hidden and the retry text shown; tapping it
						// calls requestDetail again.
						if (result.isError) {
							tryLoadView.setVisibility(View.VISIBLE);
							contentLayout3.setVisibility(View.GONE);
							Toast.makeText(WorkAttendanceReasonActivity.this, R.string.data_load_failed, Toast.LENGTH_LONG).show();
						} else {
							try {
								tryLoadView.setVisibility(View.GONE);
								contentLayout3.setVisibility(View.VISIBLE);
								// A result of another type would throw here; the catch prints it
								// and the content stays empty.
								AttendanceDetailResult detailResult = (AttendanceDetailResult) result.data;
								// Must be assigned before bindData, which converts this list into
								// attachment views.
								attachments = detailResult.attachments;
								if (detailResult.boundType != null) {
									updateBindPhoneHint(detailResult.boundType.intValue());
								}
								bindData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
	}

	// 添加图片view
	public void addPictureView(TransTypeJsonParser.TransTypePicture pictureInfo) {
		// Needs a non-empty file key; otherwise no view is added and a short toast reports the
		// failure.
		if (null != pictureInfo && !TextUtils.isEmpty(pictureInfo.getFileKey())) {
			// Inflated without a parent, so the layout params are set explicitly below.
			View childView = inflater.inflate(R.layout.workattendance_attach_item, null);
			ImageView imageView = (ImageView) childView.findViewById(R.id.img_content);
			ImJsonParser.ImPictureOrFile imInfo = new ImJsonParser.ImPictureOrFile();
			imInfo.height = pictureInfo.height;
			imInfo.width = pictureInfo.width;
			imInfo.size = pictureInfo.size;
			imInfo.fileKey = pictureInfo.fileKey;
			// 设置tag
			childView.setTag(imInfo.toString());
			childView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tapped child's index in attachContent becomes the viewer's start
					// position. Only this method adds children, and each one gets a tag, so the
					// index lines up with the tag list.
					int pos = 0;
					for (int i = 0; i < attachContent.getChildCount(); i++) {
						if (attachContent.getChildAt(i) == v) {
							pos = i;
							break;
						}
					}
					Intent intent = new Intent(WorkAttendanceReasonActivity.this, ImageShowActivity.class);
					intent.putExtra("select_pos", pos);
					intent.putStringArrayListExtra("hashcode", getPictureTags());
					intent.putExtra("delete_btn_visible", false);
					intent.putExtra("save_btn_visible", true);
					startActivity(intent);
					AndroidUtils.applyEnterAnimation(WorkAttendanceReasonActivity.this);
				}
			});

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			childView.setLayoutParams(layoutParams);
			attachContent.addView(childView);

			// Fixes each thumbnail at 80dp, converted to pixels; at density 2.0 this is 160px. The
			// params are changed after addView and take effect at the next layout.
			childView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
			childView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

			// The JSON of the picture info serves as the key for the small-image load.
			String key = new Gson().toJson(pictureInfo);

			PictureInfo info = PictureInfo.newImageSmall(key, false);
			imageFetcher.loadImage(info, imageView);
		} else {
			Toast.makeText(this, R.string.pic_load_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the tags of attachContent's children in child order, skipping null ones; an empty
	 * container gives an empty list.
	 */
	private ArrayList<String> getPictureTags() {
		ArrayList<String> tagList = new ArrayList<String>();
		if (null != attachContent) {
			int count = attachContent.getChildCount();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					String tag = (String) attachContent.getChildAt(i).getTag();
					if (null != tag) {
						tagList.add(tag);
					}
				}
			}
		}
		return tagList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pauses image loading while the screen is not visible; onResume resumes it.
		imageFetcher.setPauseWork(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		imageFetcher.setPauseWork(false);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.try_load:
				requestDetail();
				break;
			// Without a contact the person-detail screen is opened with -1 rather than pid.
			case R.id.item_head:
				// 跳转到 头像详情
				if (null == contact) {
					IntentLauncher.startPersonDetail(this, -1L);
				} else {
					IntentLauncher.startPersonDetail(this, pid);
				}
				break;
			case R.id.reason_location:
				// No location is known yet, so the tap is ignored.
				if (TextUtils.isEmpty(address)) {
					break;
				}
				final MapActivity.MapSignType signType = workType == 0? MapActivity.MapSignType.SIGN_ON : MapActivity.MapSignType.SIGN_OFF;
				// With the standard position already known, the map opens directly with both
				// positions.
				if (!TextUtils.isEmpty(originalAddress)) {
					IntentLauncher.CommonNavigator.openWorkflowLocation(this, signType, originalAddress, morePositions, address);
				} else {
					// Without a stat or history record there is no pid and work type to look up,
					// so the map opens with whatever originalAddress holds.
					if (extraStatDetail == null && sumSignResponse == null) {
						IntentLauncher.CommonNavigator.openWorkflowLocation(this, signType, originalAddress, morePositions, address);
						break;
					}
					long oPid;
					int oWrtType;
					// The stat record takes precedence over the history record as the source of
					// pid and work type.
					if (extraStatDetail != null) {
						oPid = extraStatDetail.pid;
						oWrtType = extraStatDetail.workType;
					} else {
						oPid = sumSignResponse.pid;
						oWrtType = sumSignResponse.workType;
					}
					AttendanceApi.getStdPosition(oPid, oWrtType, new StoreCallback<WaGetStdPosition>() {

						@Override
						public void onSuccess(final WaGetStdPosition position) {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dismissLoadingDialog();
									if (null == position) {
										return;
									}
									// Caches the positions and the standard address, so the next
									// tap goes straight to the map through the branch above.
									morePositions = (ArrayList<WaPosition>) position.positions;
									// Stored as "latitude,longitude,address", built from the
									// standard position's fields.
									originalAddress = position.stdPosition.latitude + "," + position.stdPosition.longitude + "," + position.stdPosition.address;
									IntentLauncher.CommonNavigator.openWorkflowLocation(WorkAttendanceReasonActivity.this, signType, originalAddress, morePositions, address);
								}
							});
						}

						@Override
						public void onError(int errCode, String errDesc) {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dismissLoadingDialog();
								}
							});
						}
					});
				}
				break;
		}
	}
}
