/*
 * A base activity for a paged list of attendance detail rows fetched through getExtraStatDetails.
 * Subclasses supply the row layout, the title, the row binding and the query keys for both kinds
 * of load. onCreate reads the intent, builds the title and list, and starts with loadMoreData,
 * which appends pages and treats fewer than 30 rows as the end; pull-down calls refreshData, which
 * replaces every row. The isRefreshing and isLoadingMore flags keep each kind of load to one
 * request at a time. Tapping an avatar opens that person's detail, and a clickable span opens the
 * sign-on or sign-off reason screen for its row.
 */
package com.garsadex.pocket.workattendance.activity.overtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.notify.activity.NoLineClickSpan;
import com.garsadex.pocket.notify.activity.SpanClickListener;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceReasonActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceRecordActivity;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.net.GetExtraStatDetailRsp;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.StatQueryRequest;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public abstract class WorkAttendanceOverTimeBaseActivity extends BaseFragmentActivity implements View.OnClickListener,
		SpanClickListener {

	private TitleBar titleBar;
	private PullListView pullListView;
	private CusListView listView;
	private View titleContainer;
	private TextView tryLoadView;
	protected ContactAdapter adapter;
	protected ImageLoader imageLoader;

	/**
	 * Each flag is set when its request starts and cleared in its UI-thread result handler.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private long serverId;
	private long date;
	
	/**
	 * Contains the intent's gid only when it is positive, otherwise stays empty; sent with every
	 * query.
	 */
	private List<Long> groupIds = new ArrayList<Long>();
	
	/**
	 * isExtra, originalAddress and moreAddressList are not used for loading; they are only
	 * forwarded to the reason screen in onSpanClick.
	 */
	private boolean isExtra;
	private String originalAddress;
	private ArrayList<WaPosition> moreAddressList;
	private int wrkNum;
	/**
	 * Filled from the boolean extra stored under WorkAttendanceRecordActivity.extraDeleted; it
	 * goes into every query and is forwarded under that same key.
	 */
	protected boolean isTwice =false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_attendance_overtime_sign);
		// The loader has to exist before onResume and any row binding use it.
		initImageLoader();
		// Must run before initViews, because the title is formatted with wrkNum, and before the
		// first load, which needs serverId, date and groupIds.
		readIntent();
		initViews();
		initListeners();
		showLoading(R.string.load_now);
		loadMoreData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the loader's paused state on each resume.
		imageLoader.setPauseWork(false);
	}

	protected void readIntent() {
		wrkNum = getIntent().getIntExtra("wrk_num", 0);
		serverId = getIntent().getLongExtra("serverid", -1);
		date = getIntent().getLongExtra("date", -1);
		originalAddress = getIntent().getStringExtra("original_address");
		isExtra = getIntent().getBooleanExtra("is_extra", false);
		moreAddressList = getIntent().getParcelableArrayListExtra("more_address_list");
		long groupId = getIntent().getLongExtra("gid", -1);
		if (groupId > 0) {
			groupIds.add(groupId);
		}
		isTwice = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
	}

	@SuppressLint("ResourceAsColor")
	private void initViews() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.manager, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);

		pullListView = (PullListView) findViewById(R.id.pull);
		listView = (CusListView) pullListView.getRefreshableView();
		titleContainer = findViewById(R.id.title_container);
		tryLoadView = (TextView) findViewById(R.id.try_load);
		// The subclass's title string resource is formatted with wrkNum as its argument.
		titleBar.setCenterLabel(getString(getTitleResId(), wrkNum));

		adapter = new ContactAdapter(this);
		titleContainer.setBackgroundColor(getResources().getColor(R.color.white));
		listView.setAdapter(adapter);
	}

	private void initListeners() {
		// Both pull directions start enabled, but scroll loading is off, so more pages load only
		// on pull-up.
		pullListView.setPullLoadEnabled(true);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setScrollLoadEnabled(false);
		pullListView.refreshLastUpdateTime();
		tryLoadView.setOnClickListener(this);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMoreData();
			}
		});
	}

	protected void initImageLoader() {
		imageLoader = new ImageLoaderBuilder(this).build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		// The retry view is shown only after a failed load with no rows; tapping it repeats the
		// same load-more path with the loading indicator.
		case R.id.try_load:
			showLoading(R.string.load_now);
			loadMoreData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Replaces all rows with the refresh result. It is guarded by isRefreshing, and a pull-down
	 * while a load-more is pending is ended without sending a request.
	 */
	public void refreshData(){
		// Only the pull-down animation is ended here; isRefreshing is left false, so a later pull
		// can still refresh.
		if(isLoadingMore){
			pullListView.onPullDownRefreshComplete();
			return;
		}
		if(!isRefreshing){
			isRefreshing = true;
			StatQueryRequest request = getRefreshParams();
			// Both keys come from the subclass's getRefreshParams.
			AttendanceRecordUtils.getExtraStatDetails(serverId, date,groupIds,  request.signKey, request.notSignKey,isTwice,
					new ResultCallback(){
				@Override
				public <T> void onResult(final CallbackResult<T> result) {
					// A result arriving after the activity is finishing is dropped before any view
					// is touched.
					if (WorkAttendanceOverTimeBaseActivity.this == null || WorkAttendanceOverTimeBaseActivity.this.isFinishing()) {
						return;
					}
					WorkAttendanceOverTimeBaseActivity.this.runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							pullListView.refreshLastUpdateTime();
							// Pull-down is re-enabled and its indicator completed whether or not
							// the request failed.
							pullListView.setPullRefreshEnabled(true);
							if (result.isError) {
								Toast.makeText(WorkAttendanceOverTimeBaseActivity.this, R.string.data_error,
										Toast.LENGTH_SHORT).show();
							} else {
								ArrayList<GetExtraStatDetailRsp> data = (ArrayList<GetExtraStatDetailRsp>) result.data;
								adapter.setItems(data);
								adapter.notifyDataSetChanged();
							}

							pullListView.onPullDownRefreshComplete();
							isRefreshing = false;
						}
					});
				
				}
			});
		}
		
	}

	public void loadMoreData() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			StatQueryRequest request = getLoadMoreParams();
			AttendanceRecordUtils.getExtraStatDetails(serverId, date,groupIds,  request.signKey, request.notSignKey,isTwice,
					new ResultCallback() {

						@Override
						public <T> void onResult(final CallbackResult<T> result) {
							// Results that arrive after finish or destroy are dropped, so no views
							// are touched.
							if (WorkAttendanceOverTimeBaseActivity.this.isFinishing() || isActivityDestroyed()) {
								return;
							}
							WorkAttendanceOverTimeBaseActivity.this.runOnUiThread(new Runnable() {
								@SuppressWarnings("unchecked")
								@Override
								public void run() {
									// Runs for both outcomes, so the first-load dialog and the
									// pull-up indicator always end.
									dismissLoadingDialog();
									pullListView.onPullUpRefreshComplete();
									if (result.isError) {
										// The retry view replaces the list only when nothing has
										// been loaded yet; with rows already shown, an error only
										// shows a toast.
										if (adapter.getCount() == 0) {
											tryLoadView.setVisibility(View.VISIBLE);
											tryLoadView.setText(R.string.touch_the_screen_to_retry);
											tryLoadView.setEnabled(true);
											pullListView.setVisibility(View.GONE);
										}
										Toast.makeText(WorkAttendanceOverTimeBaseActivity.this, R.string.data_error,
												Toast.LENGTH_SHORT).show();
									} else {
										ArrayList<GetExtraStatDetailRsp> data = (ArrayList<GetExtraStatDetailRsp>) result.data;
										// A success hides and disables the retry view and shows
										// the list again, which undoes a previous failed first
										// load.
										tryLoadView.setEnabled(false);
										pullListView.setVisibility(View.VISIBLE);
										tryLoadView.setVisibility(View.GONE);
										adapter.addItems(data);
										adapter.notifyDataSetChanged();
										// 当传回的数据小于预期时，认为没有更多数据了
										if (data.size() < 30) {
											// For example, a page of 30 rows keeps pull-up and
											// scroll loading on, while a page of 12 turns both
											// off.
											pullListView.setPullLoadEnabled(false);
											pullListView.setScrollLoadEnabled(false);
										}
									}
									// Cleared after success or error, so a failed page can be
									// retried.
									isLoadingMore = false;
								}
							});
						}
					});
		}
	}

	/**
	 * Keeps rows in arrival order: addItems appends for load-more, setItems replaces everything
	 * for refresh, and neither adds anything for a null list, though setItems still clears.
	 */
	public class ContactAdapter extends BaseAdapter {
		private List<GetExtraStatDetailRsp> items = new ArrayList<GetExtraStatDetailRsp>();
		private LayoutInflater inflater;

		public ContactAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void addItems(List<GetExtraStatDetailRsp> items) {
			if (items != null) {
				this.items.addAll(items);
			}
		}

		public void setItems(List<GetExtraStatDetailRsp> items) {
			this.items.clear();
			if (items != null) {
				this.items.addAll(items);
			}
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public List<GetExtraStatDetailRsp> getItems() {
			// Returns the live backing list itself.
			return items;
		}

		@Override
		public Object getItem(int location) {
			return items.get(location);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View-holder reuse: the subclass's bindItemView finds the child views once per
			// inflated row, and recycled rows reuse the holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(getItemLayoutId(), null);
				bindItemView(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Contact contact = items.get(position).contact;
			// The shared contact fields are bound first, then the subclass binds its own columns
			// on the same holder.
			bindContact(holder, contact);
			bindItemData(holder, items.get(position));
			// Replaces the server-id tag that bindContact set with the Contact itself, so the
			// listener below finds a Contact; a row whose contact is null gets a null tag and
			// opens person detail with -1.
			holder.avatarView.setTag(adapter.getItems().get(position).contact);
			holder.avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Object o = v.getTag();
					if(o != null && o instanceof Contact){
						Contact contact = (Contact)o;
						IntentLauncher.startPersonDetail(WorkAttendanceOverTimeBaseActivity.this, contact.getServerId());
					}else{
						IntentLauncher.startPersonDetail(WorkAttendanceOverTimeBaseActivity.this, -1);
					}
					
				}
			});
			return convertView;
		}
	}

	/**
	 * The subclass's bindItemView fills these fields; bindContact uses the avatar, name and
	 * department views.
	 */
	public static class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView departmentView;
		public TextView timeView;
		public TextView statusView;
		public TextView reasonView;
	}

	@Override
	public void onSpanClick(View view, String text, Object object) {
		Object tag = view.getTag();
		// The clicked view's tag must be an Integer: 0 selects the sign-on bound type and time,
		// any other value the sign-off ones. A span built with a null object, as in
		// createLinkText, fails this check and opens nothing.
		if(object != null && object instanceof GetExtraStatDetailRsp && tag != null && tag instanceof Integer){
			GetExtraStatDetailRsp rsp = (GetExtraStatDetailRsp)object;
			Intent intent = new Intent(WorkAttendanceOverTimeBaseActivity.this, WorkAttendanceReasonActivity.class);
			intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, isTwice);
			intent.putExtra("serverid", serverId);
			intent.putExtra("pid", rsp.pid);
			if((Integer)tag == 0){
				intent.putExtra("bound_type", rsp.signOnBoundType);
			}else{
				intent.putExtra("bound_type", rsp.signOffBoundType);
			}
			// The date extra carries the sign time from the same side that the tag chose.
			intent.putExtra("date", (Integer)tag == 0? rsp.signOnTime: rsp.signOffTime);
			intent.putExtra("contact", rsp.contact);
			intent.putExtra("original_address", originalAddress);
			// wrk_extra is always true from this screen, and worktype repeats the tag value, 0 for
			// sign-on.
			intent.putExtra("wrk_extra", true);
			intent.putExtra("worktype", (Integer)tag);
			intent.putExtra("is_extra", isExtra);
			intent.putParcelableArrayListExtra("more_address_list", moreAddressList);
			startActivity(intent);
		}
	}
	
	/**
	 * The span covers the whole string and carries rsp as its object, so a click on it can reach
	 * the row-specific branch of onSpanClick.
	 */
	public SpannableString createClickableText(String s,GetExtraStatDetailRsp rsp){
		SpannableString ss = new SpannableString(s);
		ss.setSpan(new NoLineClickSpan(this, s, rsp, getResources().getColor(R.color.public_link_text_color)), 0, s.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	/**
	 * colorId is a color resource id, resolved here, and the span carries no row object.
	 */
	public SpannableString createLinkText(String s,int colorId){
		SpannableString ss = new SpannableString(s);
		ss.setSpan(new NoLineClickSpan(this, s, null, getResources().getColor(colorId)), 0, s.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	public void bindContact(ViewHolder holder,Contact contact){
		if(holder != null){
			// A null contact shows the rounded default avatar and clears the name and department,
			// because recycled row views would otherwise keep the previous row's text.
			if(contact != null){
				PictureInfo info = PictureInfo.newContactSmall(contact.getThumbLabel());
				imageLoader.loadImage(info, contact.name, holder.avatarView);
				// In getView this tag is then replaced by the Contact object before the click
				// listener reads it.
				holder.avatarView.setTag(contact.getServerId());
				holder.nameView.setText(contact.name);
				holder.departmentView.setText(AttendanceTimeUtils.getDepartmentText(contact));
			}else{
				Bitmap bm = BitmapUtils.decodeResource(this.getResources(), R.drawable.ic_user_default);
				holder.avatarView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bm));
				holder.departmentView.setText("");
				holder.nameView.setText("");
			}
			
		}
	}
	
	/**
	 * bindItemView is called once per newly inflated row view, and bindItemData on every getView
	 * call for that row's data.
	 */
	public abstract void bindItemView(ViewHolder holder,View convertView);
	public abstract void bindItemData(ViewHolder holder,GetExtraStatDetailRsp item);
	/**
	 * These supply the signed and not-signed keys sent by refreshData and loadMoreData
	 * respectively.
	 */
	public abstract StatQueryRequest getRefreshParams();
	public abstract StatQueryRequest getLoadMoreParams();
	/**
	 * The layout id is inflated for each new row, and the title resource must be a format string
	 * that takes wrkNum.
	 */
	public abstract int getItemLayoutId();
	public abstract int getTitleResId();

}
