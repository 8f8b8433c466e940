/*
 * Shows a pull-to-refresh list of attendance sign records, each row with the person, the sign
 * time, a status tag, the location and any picture or text attachments. Subclasses load data in
 * initAndLoadFirstPage and in the pull hooks, and feed pages to the inner adapter through setItems
 * or appendItems. The adapter keeps the full set and a displayed subset. Its filter narrows the
 * subset by category, and buildFilterOptions counts the same categories for a picker. Row binding
 * reads listType and lateCheckEnabled to choose the text, and tapping a row opens the person
 * screen, the map or a picture preview.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.SelectFilterEntity;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReasonListActivity extends BaseFragmentActivity implements View.OnClickListener {
	/** 列表类型：1、2、9 为签到，5、6、10 为签退 */
	protected int listType;

	private final String TAG = BaseReasonListActivity.class.getSimpleName();
	protected ImageLoader avatarFetcher;
	protected ImageLoader pictureFetcher;
	protected TitleBar titleBar;
	protected PullListView pullListView;
	protected CusListView listView;
	protected AttendanceAdapter adapter;
	protected TextView emptyView;
	protected TextView retryView;

	/**
	 * Request code for the picture preview started from setPreviewListener.
	 */
	protected final int requestCode = 15;
	protected int lateCheckEnabled = 0; // 非 0 时计算迟到早退

	/**
	 * Sent unchanged to the location screen when a location row is tapped; it stays empty unless a
	 * subclass sets it.
	 */
	protected String attendanceDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_outside_list);
		// The layout must be set first, because the subclass's init is expected to call initViews,
		// which looks up views in it.
		initAndLoadFirstPage();
	}

	/**
	 * This class never calls initViews, so a subclass has to call it here. The adapter, pull
	 * listener and image loaders only exist after that call, and onResume and onPause dereference
	 * pictureFetcher.
	 */
	protected abstract void initAndLoadFirstPage();

	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_deviation, this,
				ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class,
				R.drawable.time_switch);
	}

	protected void showEmptyView() {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	protected void hideEmptyView() {
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}

	protected void showRetry(View.OnClickListener listener) {
		if (retryView != null) {
			retryView.setVisibility(View.VISIBLE);
			retryView.setOnClickListener(listener);
		}
	}

	protected void hideRetry() {
		if (retryView != null) {
			retryView.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the title bar, the empty and retry views, the pull list with its adapter, and the two
	 * image loaders. The empty view starts hidden, and subclasses toggle it through showEmptyView
	 * and hideEmptyView.
	 */
	protected void initViews() {
		initTitleBar();

		emptyView = (TextView) findViewById(R.id.tv_no_data);
		retryView = (TextView) findViewById(R.id.try_load);
		hideEmptyView();

		// 拉伸列表
		pullListView = (PullListView) findViewById(R.id.pull);
		listView = (CusListView) pullListView.getRefreshableView();
		adapter = new AttendanceAdapter(this);
		listView.setAdapter(adapter);
		// Pull down and pull up are both on, while scroll loading is off, so a new page only loads
		// when the user pulls up.
		pullListView.setPullLoadEnabled(true);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setScrollLoadEnabled(false);

		pullListView.initLoadingState();
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				onPullDown();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				onPullUp();
			}
		});

		// Avatars use a plain loader that is never paused. Attachment pictures use a second loader
		// bound to this activity, which shows a default image while loading and pauses with the
		// activity.
		avatarFetcher = new ImageLoaderBuilder(this).build();
		avatarFetcher.setPauseWork(false);
		ImageLoaderBuilder builder = new ImageLoaderBuilder(this, true);
		builder.bindActivity(this);
		pictureFetcher = builder.build();
		pictureFetcher.setLoadingImage(R.drawable.default_image);
		pictureFetcher.setImageFadeIn(false);
	}

	/**
	 * No-op hooks that subclasses override to reload or fetch the next page. They are called from
	 * the pull listener set in initViews.
	 */
	protected void onPullDown() {

	};

	protected void onPullUp() {

	};

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes picture loading that onPause suspended.
		pictureFetcher.setPauseWork(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops picture decoding while the activity is not in front.
		pictureFetcher.setPauseWork(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Caches the row's child views. It is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	protected class ViewHolder {
		View picturesContainer;
		ImageView headView;
		TextView nameView;
		TextView deptView;
		TextView locationView;
		ImageView picture1View;
		ImageView picture2View;
		ImageView picture3View;
		TextView contentView;
		TextView timeView;
		TextView tagView;
	}

	/**
	 * Called after the filter has published its results and notified the adapter.
	 */
	protected interface FilterCallback {
		void onFilterDone();
	}

	protected class AttendanceAdapter extends BaseAdapter {

		/**
		 * displayedList backs getCount, getItem and getView. allResponses keeps every loaded
		 * record, and both the filter and buildFilterOptions read from it.
		 */
		private List<WorkAttendanceSumSignResponse> displayedList = new ArrayList<WorkAttendanceSumSignResponse>();
		private List<WorkAttendanceSumSignResponse> allResponses = new ArrayList<WorkAttendanceSumSignResponse>();

		private LayoutInflater inflater;
		/**
		 * Only passed on to the location screen when a location row is tapped.
		 */
		private ArrayList<WaPosition> positions;
		private AttendanceFilter filter;

		public AttendanceAdapter(Context context) {

			inflater = LayoutInflater.from(context);
		}

		public ArrayList<WaPosition> getPositions() {
			return positions;
		}

		public void setPositions(ArrayList<WaPosition> positions) {
			this.positions = positions;
		}

		/**
		 * Creates the filter lazily and reuses one instance, so a callback set on it stays in
		 * place for later filtering.
		 */
		public AttendanceFilter getSearchFilter() {

			if (filter == null) {
				filter = new AttendanceFilter();
			}

			return filter;
		}

		/**
		 * Adds the page to both lists, and a null page is ignored. The adapter is not notified
		 * here, so the caller must call notifyDataSetChanged.
		 */
		public void appendItems(List<WorkAttendanceSumSignResponse> datas) {
			if (datas != null) {
				displayedList.addAll(datas);
				allResponses.addAll(datas);
			}

		}

		/**
		 * Replaces both lists with the same records, or empties them on null. As with appendItems,
		 * the caller refreshes the list view.
		 */
		public void setItems(List<WorkAttendanceSumSignResponse> datas) {
			displayedList.clear();
			allResponses.clear();
			if (datas != null) {
				displayedList.addAll(datas);
				allResponses.addAll(datas);
			}
		}

		@Override
		public int getCount() {
			return displayedList == null ? 0 : displayedList.size();
		}

		public List<WorkAttendanceSumSignResponse> getDisplayItems() {
			return displayedList;
		}

		@Override
		public Object getItem(int arg0) {
			return displayedList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as the item id.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflates without a parent, and the holder created here is reused whenever the
				// row is recycled.
				convertView = inflater.inflate(R.layout.view_outside_item, null);
				holder.picturesContainer = convertView.findViewById(R.id.fl_pictures_container);
				holder.headView = (ImageView) convertView.findViewById(R.id.iv_author_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_author_name);
				holder.deptView = (TextView) convertView.findViewById(R.id.tv_author_dept);
				holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
				holder.picture1View = (ImageView) convertView.findViewById(R.id.picture_1);
				holder.picture2View = (ImageView) convertView.findViewById(R.id.picture_2);
				holder.picture3View = (ImageView) convertView.findViewById(R.id.picture_3);
				holder.contentView = (TextView) convertView.findViewById(R.id.tv_text_content);
				holder.timeView = (TextView) convertView.findViewById(R.id.reason_time_tv);
				holder.tagView = (TextView) convertView.findViewById(R.id.tv_tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both binders fully rewrite every view they touch, because a recycled row still shows
			// the previous record.
			bindHeader(holder, displayedList.get(position));
			bindContent(holder, displayedList.get(position));

			return convertView;
		}

		/**
		 * 绑定头部
		 * 
		 * @param holder
		 * @param response
		 */
		private void bindHeader(ViewHolder holder, final WorkAttendanceSumSignResponse response) {

			if (holder == null || response == null) {
				return;
			}

			// When the record has a contact, the avatar key is the JSON of a small contact picture
			// info.
			if (response.contact != null) {
				avatarFetcher = new ImageLoaderBuilder(BaseReasonListActivity.this).build();
				avatarFetcher.setPauseWork(false);
				PictureInfo info = PictureInfo.newContactSmall(response.contact.getThumbLabel());
				String key = new Gson().toJson(info);

				// The header's click listener reads this tag to open the person detail screen.
				holder.headView.setTag(response.contact.serverId);
				// A deleted contact shows the default avatar, the none label and an empty
				// department, but keeps its serverId tag.
				if (response.contact.isDelete == IsDelete.YES) {
					avatarFetcher.showDefaultAvatar(holder.headView);
					holder.deptView.setText("");
					holder.nameView.setText(R.string.none);
				} else {
					avatarFetcher.loadImage(key, response.contact.name, holder.headView);
					holder.nameView.setText(response.contact.name);

					holder.deptView.setText(AttendanceTimeUtils.getDepartmentText(response.contact));
				}

			} else {
				holder.deptView.setText("");
				holder.nameView.setText(R.string.none);
				avatarFetcher.showDefaultAvatar(holder.headView);
				// With no contact, the tag is -1L, so a tap still opens the person screen, with
				// that id.
				holder.headView.setTag(-1L);
			}

			setOpenRecordListener(holder.headView);
		}

		/**
		 * 绑定内容
		 * 
		 * @param holder
		 * @param response
		 */
		private void bindContent(ViewHolder holder, WorkAttendanceSumSignResponse response) {
			if (holder == null || response == null) {
				return;
			}

			StringBuilder sb = new StringBuilder();

			// Builds the time text from listType. Types 1 and 5 can show a late or early duration
			// when stdTime is set and lateCheckEnabled is non-zero. For example, with type 1 and
			// signTime after stdTime, the text is the late label followed by formatDuration of
			// signTime minus the normalized stdTime. Every other case shows the sign-on or
			// sign-off label, a space and the formatted signTime, and unknown types leave the text
			// empty.
			switch (listType) {
			case 1:
				if (response.stdTime != 0 && response.signTime > response.stdTime && lateCheckEnabled != 0) {// 迟到
					sb.append(getString(R.string.sign_late));
					// 时间差
					sb.append(AttendanceTimeUtils.formatDuration(response.signTime - AttendanceTimeUtils.normalizeTime(response.stdTime), BaseReasonListActivity.this));
				} else {
					sb.append(getString(R.string.sign_on_workattendance));
					sb.append(" ");
					sb.append(DateUtils.formatTime(response.signTime));
				}
				break;
			case 2:
				sb.append(getString(R.string.sign_on_workattendance));
				sb.append(" ");
				sb.append(DateUtils.formatTime(response.signTime));
				break;
			case 5:
				// Mirrors case 1 for signing off: leaving early means signTime is before stdTime,
				// and the duration is stdTime minus the normalized signTime.
				if (response.stdTime != 0 && response.signTime < response.stdTime && lateCheckEnabled != 0) {// 早退
					sb.append(getString(R.string.leave_early));
					sb.append(AttendanceTimeUtils.formatDuration(response.stdTime - AttendanceTimeUtils.normalizeTime(response.signTime), BaseReasonListActivity.this));
				} else {
					sb.append(getString(R.string.sign_off_workattendance));
					sb.append(" ");
					sb.append(DateUtils.formatTime(response.signTime));
				}
				break;
			case 6:
				sb.append(getString(R.string.sign_off_workattendance));
				sb.append(" ");
				sb.append(DateUtils.formatTime(response.signTime));

				break;
			case 9:
				sb.append(getString(R.string.sign_on_workattendance));
				sb.append(" ");
				sb.append(DateUtils.formatTime(response.signTime));
				break;
			case 10:
				sb.append(getString(R.string.sign_off_workattendance));
				sb.append(" ");
				sb.append(DateUtils.formatTime(response.signTime));
				break;
			default:
				break;
			}

			holder.timeView.setText(sb.toString());

			// Hides every optional part first, so the steps below only turn on what this record
			// has.
			holder.locationView.setVisibility(View.GONE);
			holder.picture1View.setVisibility(View.GONE);
			holder.picture2View.setVisibility(View.GONE);
			holder.picture3View.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.GONE);
			holder.picturesContainer.setVisibility(View.GONE);

			// Only types 9 and 10 show the tag. An out-of-range record is checked first, then an
			// on-time one, and anything else is shown as late for type 9 or early for type 10.
			if (listType == 9 || listType == 10) {
				holder.tagView.setVisibility(View.VISIBLE);
				if (response.rangeType != null && response.rangeType == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {// 地点
					holder.tagView.setText("   " + getString(R.string.out_of_range) + "   ");
					holder.tagView.setBackgroundResource(R.drawable.v2_wrkatt_tag_bg1);
					holder.tagView.setTextColor(getResources().getColor(R.color.workflow_666666));
					// The record is captured so the asynchronous address lookup can store its
					// result on it for later binds. The tag view's text is not updated by that
					// lookup.
					final WorkAttendanceSumSignResponse signSimple = response;
					// A single space stands in for the address until one is known, and a stored
					// "null" string counts as missing.
					String address = " ";
					if (!TextUtils.isEmpty(response.address) && !response.address.equals("null")) {
						address = response.address;
					} else {
						AddressResolver resolver = new AddressResolver(response.latitude, response.longitude);
						resolver.resolveAddress(BaseReasonListActivity.this, new AddressResolver.AddressListener() {

							@Override
							public void onResolved(String mAddress) {
								signSimple.address = mAddress;
							}
						});
					}

					// The tag holds "lat,lng,address", the same format that bindLocation puts on
					// the location view.
					String locStr = response.latitude + "," + response.longitude + "," + address;
					holder.tagView.setTag(locStr);
				} else if (response.timeType != null && response.timeType == PB_WaSignTimeType.WA_TIME_ON) {
					holder.tagView.setText("   " + getString(R.string.sign_on_time) + "   ");
					holder.tagView.setOnClickListener(null);
					holder.tagView.setBackgroundResource(R.drawable.v2_wrkatt_tag_bg1);
					holder.tagView.setTextColor(getResources().getColor(R.color.workflow_666666));
				} else {
					if (listType == 9) {
						String timeStr = AttendanceTimeUtils.formatDuration(response.signTime - AttendanceTimeUtils.normalizeTime(response.stdTime), BaseReasonListActivity.this);
						holder.tagView.setText("   " + getString(R.string.sign_late) + timeStr + "   ");
					} else {
						String timeStr = AttendanceTimeUtils.formatDuration(response.stdTime - AttendanceTimeUtils.normalizeTime(response.signTime), BaseReasonListActivity.this);
						holder.tagView.setText("   " + getString(R.string.leave_early) + timeStr + "   ");
					}

					holder.tagView.setOnClickListener(null);
					holder.tagView.setBackgroundResource(R.drawable.v2_wrkatt_tag_bg1);
					holder.tagView.setTextColor(getResources().getColor(R.color.workflow_666666));
				}
			} else {
				holder.tagView.setVisibility(View.GONE);
			}

			// Types 2 and 6 never show the location line; the others always do, even without a
			// location attachment.
			if (listType == 1 || listType == 5 || listType == 9 || listType == 10) {
				bindLocation(holder.locationView, response);
			}

			// With no attachments, the method returns here, and the pictures and text set hidden
			// above stay hidden.
			if (response.attachments == null || response.attachments.size() == 0) {
				return;
			}

			// The hash list is rebuilt on each bind, so showPictures counts pictures from zero
			// again for the recycled row.
			if (response.pictureHashes != null) {
				response.pictureHashes.clear();
			} else {
				response.pictureHashes = new ArrayList<String>();
			}

			for (PB_Attachment attachment : response.attachments) {
				// Attachments missing the type info or the value are skipped rather than failing
				// the whole row.
				if (attachment == null || attachment.typeinfo == null || attachment.value == null) {
					continue;
				}

				// Both byte payloads are decoded with the platform's default charset.
				String typeinfo = new String(attachment.typeinfo.toByteArray());
				String value = new String(attachment.value.toByteArray());
				Gson gson = new Gson();
				// Type 10000 is only handled when its type info is "picture". The JSON value is
				// copied into a picture-or-file object, whose string form is the key that is
				// collected and later passed to the preview.
				if (attachment.type.intValue() == 10000) {// 图片
					if (typeinfo.equals("picture")) {
						try {
							TransTypeJsonParser.TransTypePicture pic = gson.fromJson(value, TransTypeJsonParser.TransTypePicture.class);
							if (pic != null) {
								ImJsonParser.ImPictureOrFile imPictureOrFile = new ImJsonParser.ImPictureOrFile();
								imPictureOrFile.height = pic.height;
								imPictureOrFile.width = pic.width;
								imPictureOrFile.size = pic.size;
								imPictureOrFile.fileKey = pic.fileKey;
								// A duplicate key is ignored, so showPictures never sees the same
								// list size twice.
								if (!response.pictureHashes.contains(imPictureOrFile.toString())) {
									response.pictureHashes.add(imPictureOrFile.toString());
									// This is called once per new picture key, with the list size
									// after adding it. The first picture goes to slot 1
									// (index 0), the second to slot 2 (index 1), the third to slot 3
									// (index 2). A fourth matches no branch and shows nothing.
									showPictures(response.pictureHashes, holder, pic);
								}
							}
						} catch (Exception e) {
							// A malformed picture is logged and skipped, and the other attachments
							// still bind.
							AppLogger.log(TAG, "picture attachment parse failed: " + e);

						}
					}

				} else if (attachment.type.intValue() == 10001) {// 文字描述
					// A text attachment makes the content line visible with its text. Any parse
					// failure is dropped silently and leaves the line hidden.
					if (typeinfo.equals("text")) {
						try {
							TransTypeJsonParser.TransTypeText text = gson.fromJson(value, TransTypeJsonParser.TransTypeText.class);
							holder.contentView.setVisibility(View.VISIBLE);
							holder.contentView.setText(text.getText());
						} catch (Exception e) {

						}
					} else if (typeinfo.equals("location")) {
						try {
							// A location attachment binds the same location line again. This
							// matters only for types 2 and 6, which skipped bindLocation above.
							bindLocation(holder.locationView, response);
						} catch (Exception e) {

						}
					}
				}
			}
		}

		/**
		 * Shows the stored address at once. When none is stored, it shows a single space and
		 * starts a reverse lookup from latitude and longitude.
		 */
		private void bindLocation(final TextView view, final WorkAttendanceSumSignResponse response) {
			if (response == null) {
				return;
			}
			view.setVisibility(View.VISIBLE);
			String address = " ";
			if (!TextUtils.isEmpty(response.address) && !response.address.equals("null")) {
				address = response.address;
			} else {
				AddressResolver resolver = new AddressResolver(response.latitude, response.longitude);
				resolver.resolveAddress(BaseReasonListActivity.this, new AddressResolver.AddressListener() {

					@Override
					public void onResolved(String mAddress) {
						// The result only replaces the text if the view's tag still equals this
						// record's "lat,lng, " placeholder. If the row was recycled for another
						// record, the tag differs and only the record's address is stored for its
						// next bind.
						if ((response.latitude + "," + response.longitude + ", ").equals(view.getTag())) {
							view.setText(mAddress);
						}
						response.address = mAddress;

					}
				});
			}
			view.setText(address);
			// Sets the tag before any lookup result can arrive, so the check above compares
			// against this row's current record.
			String locStr = response.latitude + "," + response.longitude + "," + address;
			view.setTag(locStr);
			// The map click listener reads this same tag when the line is tapped.
			setMapListener(view);
		}

		/**
		 * The list size decides the slot: one key fills picture 1, two keys picture 2, and three
		 * keys picture 3. An empty list shows a toast and hides the whole picture area.
		 */
		public void showPictures(ArrayList<String> hashCodes, ViewHolder holder, TransTypeJsonParser.TransTypePicture pic) {
			if (holder == null) {
				return;
			}

			if (hashCodes == null || hashCodes.size() == 0) {
				Toast.makeText(BaseReasonListActivity.this, R.string.pic_load_fail, Toast.LENGTH_SHORT).show();
				holder.picturesContainer.setVisibility(View.GONE);
				return;
			}

			holder.picturesContainer.setVisibility(View.VISIBLE);
			if (hashCodes.size() == 1) {
				holder.picture1View.setVisibility(View.VISIBLE);
				loadPicture(pic, holder.picture1View);
				setPreviewListener(holder.picture1View, hashCodes, 0);
			} else if (hashCodes.size() == 2) {
				holder.picture2View.setVisibility(View.VISIBLE);
				loadPicture(pic, holder.picture2View);
				setPreviewListener(holder.picture2View, hashCodes, 1);
			} else if (hashCodes.size() == 3) {
				holder.picture3View.setVisibility(View.VISIBLE);
				loadPicture(pic, holder.picture3View);
				setPreviewListener(holder.picture3View, hashCodes, 2);
			}
		}

		private void loadPicture(final TransTypeJsonParser.TransTypePicture pic, final ImageView view) {
			if (pic == null || view == null) {
				return;
			}

			Gson gson = new Gson();
			// The picture JSON is wrapped in a small image info, and that info's JSON is the cache
			// key given to the picture loader.
			PictureInfo info = PictureInfo.newImageSmall(gson.toJson(pic), true);
			pictureFetcher.loadImage(gson.toJson(info), view);
		}

		private void setOpenRecordListener(ImageView headView) {
			headView.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Reads the tag set in bindHeader: the contact's serverId, or -1L when the
					// record has no contact.
					Long serverId = (Long) view.getTag();
					if (serverId == null) {
						AppLogger.log(TAG, "serverId is null");
						return;
					} else {
						IntentLauncher.startPersonDetail(BaseReasonListActivity.this, serverId);
					}

				}
			});
		}

		private void setMapListener(TextView locView) {
			final TextView view = locView;
			locView.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the tag at tap time rather than bind time, so a row recycled for
					// another record opens the current record's location.
					String locStrTag = (String) view.getTag();
					if (!TextUtils.isEmpty(locStrTag)) {

						MapActivity.MapSignType signType = null;
						// Sign-on types 1, 2 and 9 map to SIGN_ON, and sign-off types 5, 6 and 10
						// map to SIGN_OFF. Any other listType passes null.
						switch (listType) {
						case 1:
						case 2:
						case 9:
							signType = MapActivity.MapSignType.SIGN_ON;
							break;
						case 5:
						case 6:
						case 10:
							signType = MapActivity.MapSignType.SIGN_OFF;
							break;
						}
						IntentLauncher.CommonNavigator.openWorkflowLocation(
								BaseReasonListActivity.this, signType, attendanceDate,
								getPositions(), locStrTag);

					}
				}
			});
		}

		private void setPreviewListener(ImageView picView, ArrayList<String> hashCodes, int position) {
			if (picView == null) {
				return;
			}
			final ArrayList<String> list = hashCodes;
			final int pos = position;
			picView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					Intent intent = new Intent(BaseReasonListActivity.this, ImageShowActivity.class);
					// The preview gets the whole key list and the tapped index, with delete hidden
					// and save shown.
					intent.putExtra("select_pos", pos);
					intent.putStringArrayListExtra("hashcode", list);
					intent.putExtra("delete_btn_visible", false);
					intent.putExtra("save_btn_visible", true);
					startActivityForResult(intent, requestCode);
					AndroidUtils.applyEnterAnimation(BaseReasonListActivity.this);
				}
			});
		}

		/**
		 * Returns four entries in a fixed order with types 0 to 3: all, on time, late or early,
		 * and out of range. The types are the same digits the filter accepts. The third label
		 * reads late only when type equals the ordinal of WA_BEGIN_WORK, and reads early
		 * otherwise.
		 */
		public ArrayList<SelectFilterEntity> buildFilterOptions(int type) {
			ArrayList<SelectFilterEntity> list = new ArrayList<SelectFilterEntity>();
			SelectFilterEntity entity = new SelectFilterEntity();
			entity.name = BaseReasonListActivity.this.getString(R.string.all_second);
			entity.type = 0;
			list.add(entity);

			// 准时
			SelectFilterEntity normalEntity = new SelectFilterEntity();
			normalEntity.name = BaseReasonListActivity.this.getString(R.string.sign_on_time);
			normalEntity.type = 1;
			normalEntity.count = 0;
			list.add(normalEntity);

			// 迟到 早退
			SelectFilterEntity abNormalEntity = new SelectFilterEntity();
			if (type == PB_WaType.WA_BEGIN_WORK.ordinal()) {
				abNormalEntity.name = BaseReasonListActivity.this.getString(R.string.sign_late);
			} else {
				abNormalEntity.name = BaseReasonListActivity.this.getString(R.string.leave_early);
			}

			abNormalEntity.type = 2;
			abNormalEntity.count = 0;
			list.add(abNormalEntity);

			// 范围外
			SelectFilterEntity locationEntity = new SelectFilterEntity();
			locationEntity.name = BaseReasonListActivity.this.getString(R.string.out_of_range);
			locationEntity.type = 3;
			locationEntity.count = 0;
			list.add(locationEntity);

			// Each record lands in exactly one bucket, with out of range taking priority over on
			// time. For example, 5 records with 1 out of range, 3 on time and 1 other give counts
			// 5, 3, 1 and 1. Any record that is neither out of range nor on time counts as late or
			// early.
			if (allResponses != null) {
				entity.count = allResponses.size(); // 全部
				for (int i = 0; i < allResponses.size(); i++) {
					WorkAttendanceSumSignResponse response = allResponses.get(i);
					// 范围外
					if (response.rangeType == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {
						locationEntity.count++;
					} else if (response.timeType == PB_WaSignTimeType.WA_TIME_ON) {// 准时
						normalEntity.count++;
					} else {// 早退或迟到
						abNormalEntity.count++;
					}
				}
			}
			return list;
		}

		/**
		 * Filters on a single category digit, as produced by buildFilterOptions, and publishes the
		 * matching records into displayedList.
		 */
		class AttendanceFilter extends Filter {

			private FilterCallback callback;

			@Override
			protected FilterResults performFiltering(CharSequence keyword) {
				FilterResults results = new FilterResults();
				List<WorkAttendanceSumSignResponse> dataList = new ArrayList<WorkAttendanceSumSignResponse>();

				// Out-of-range records match only keyword "3", even if they are also on time or
				// late. On-time records match "1", and early or late records match "2". For
				// example, keyword "2" keeps 1 of the 5 records above, and only if that one has an
				// early or late time type.
				for (WorkAttendanceSumSignResponse o : allResponses) {
					if (PB_WaSignRangeType.WA_RANGE_TYPE_OUT == o.rangeType) {
						if ("3".contains(keyword)) {
							dataList.add(o);
						}
					} else if ("1".contains(keyword) && o.timeType == PB_WaSignTimeType.WA_TIME_ON) {
						dataList.add(o);
					} else if ("2".contains(keyword) && (o.timeType == PB_WaSignTimeType.WA_TIME_EARLY || o.timeType == PB_WaSignTimeType.WA_TIME_LATE)) {
						dataList.add(o);
					}
				}
				// Keyword "0" overrides the loop and returns every record in its original order.
				if ("0".contains(keyword)) {
					dataList.clear();
					dataList.addAll(allResponses);
				}

				results.values = dataList;
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				try {
					// The displayed list is replaced, not merged, and an empty result leaves the
					// list empty.
					displayedList.clear();

					if (results != null && results.values != null) {
						displayedList.addAll((List<WorkAttendanceSumSignResponse>) results.values);
					}
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The callback runs even if publishing threw, so callers always hear that
				// filtering has finished.
				if (callback != null) {
					callback.onFilterDone();
				}
			}

			public void setCallback(FilterCallback callback) {
				this.callback = callback;
			}

		}

	}
}
