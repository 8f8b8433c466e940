/*
 * Shows pending requests to join the company and lets an administrator accept or reject each one.
 * onCreate builds the title bar and list, then loadData calls refreshList, which asks
 * JoinApplyService to sync the requests. On success, the list is refilled on the UI thread and the
 * title shows the count. On error, the error is shown and the empty view becomes a tap-to-retry
 * target. Accepting or rejecting sends the status update, records the id in handledApplyIds and
 * removes the row at once, without waiting for the server's answer.
 */
package com.garsadex.pocket.roster.activity.joincompany;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.notify.activity.NoLineClickSpan;
import com.garsadex.pocket.notify.activity.SpanClickListener;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.callback.ApplyCallback;
import com.garsadex.pocket.roster.pojo.Apply;
import com.garsadex.pocket.roster.pojo.ApplyStatus;
import com.garsadex.pocket.roster.service.JoinApplyService;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理员接收申请界面
 */
public class AdminApprovalActivity extends BaseFragmentActivity {

	/** 企业申请列表 */
	private List<Apply> applies = new ArrayList<Apply>();
	private ListView listView;
	private TextView emptyView;
	private ApplyAdapter adapter;
	private TitleBar titleBar;
	private JoinApplyService applyService = new JoinApplyService();

	/*
	 * 存放已经处理过的申请项目id
	 */
	private List<Long> handledApplyIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_approval);
		initTitleBar();
		initUI();
		loadData();
	}

	private void initUI() {
		listView = (ListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(R.id.txt_null_fresh);
		adapter = new ApplyAdapter();
		handledApplyIds = new ArrayList<Long>();
		listView.setAdapter(adapter);
	}

	/**
	 * 初始化标题栏，左侧按钮关闭界面
	 */
	public void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.member_apply, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the left view's id is handled. Clicks on other title views do nothing here.
				switch (v.getId()) {
				case R.id.view_title_left:
					finish();
					break;
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
	}

	/**
	 * Caches each row's views, so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView phoneView;
		Button acceptButton;
		Button rejectButton;

		FrameLayout sectionsFrame;
		TextView sectionsText;
		ImageView lineView;
	}

	private class ApplyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ApplyAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the activity's applies list directly, so every change to that list is followed
			// by notifyDataSetChanged.
			return applies.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so layout parameters on the row's root element in
				// the XML are not applied.
				view = inflater.inflate(R.layout.item_admin_approval, null);
				holder.nameView = ((TextView) view.findViewById(R.id.apply_name));
				holder.phoneView = ((TextView) view.findViewById(R.id.apply_cellphone));
				holder.acceptButton = ((Button) view.findViewById(R.id.apply_accept));
				holder.rejectButton = ((Button) view.findViewById(R.id.apply_reject));
				holder.sectionsFrame = (FrameLayout) view.findViewById(R.id.frame_sections);
				holder.sectionsText = (TextView) view.findViewById(R.id.txt_sections);
				holder.lineView = (ImageView) view.findViewById(R.id.img_line);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Recycled rows are reset here, and the section header is always hidden.
			holder.sectionsFrame.setVisibility(View.GONE);
			final Apply apply = applies.get(position);
			holder.nameView.setText(apply.username);

			// The whole phone number becomes one clickable span that dials it. The
			// LinkMovementMethod set below is what lets the TextView pass those clicks to the
			// span.
			SpannableStringBuilder ssb = new SpannableStringBuilder(apply.phone);
			final SpanClickListener clickListener = new SpanClickListener() {

				@Override
				public void onSpanClick(View view, String content, Object exDate) {
					PhoneUtils.dial(AdminApprovalActivity.this, apply.phone);
				}
			};
			final NoLineClickSpan cs = new NoLineClickSpan(clickListener, apply.phone, -1, Color.parseColor("#73b9ff"));
			ssb.setSpan(cs, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Only the last row hides its divider. The else branch brings the divider back when a
			// recycled view that was last is reused for another row.
			if (position == getCount() - 1) {
				holder.lineView.setVisibility(View.INVISIBLE);
			} else {
				holder.lineView.setVisibility(View.VISIBLE);
			}

			holder.phoneView.setText(ssb);
			holder.phoneView.setMovementMethod(LinkMovementMethod.getInstance());

			holder.acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (apply != null) {
						// Without a network, nothing is sent and the row stays in the list.
						if (!NetChangeReciver.isNetworkAvailable()) {
							showCenterToastRes(R.string.network_is_not_currently_available);
						} else {
							ApplyCallback.Params params = new ApplyCallback.Params();
							params.applyId = apply.applyId;
							// In the callback params, 1 marks acceptance and -1 marks rejection.
							// The service itself receives the matching ApplyStatus constant.
							params.status = 1;
							ApplyCallback callback = new ApplyCallback(AdminApprovalActivity.this);
							callback.params = params;
							applyService.updateApplyStatus(apply.applyId, ApplyStatus.ACCEPT, callback);
							
							// The row is removed as soon as the request is sent. Handling of the
							// server's reply is left to ApplyCallback.
							handledApplyIds.add(apply.applyId);
							applies.remove(apply);
							// The title shows how many requests remain. For example, three
							// requests with one accepted shows (2). When none are left, the count
							// is dropped.
							if (applies.size() > 0) {
								titleBar.setCenterLabel(getString(R.string.member_apply) + "(" + applies.size() + ")");
							} else {
								titleBar.setCenterLabel(getString(R.string.member_apply));
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
			});

			holder.rejectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (apply != null) {
						// Rejection first shows a confirm dialog naming the applicant. Its
						// listener then runs the same network check, request and row removal as
						// accept.
						DialogHelper.showConfirmDialog(AdminApprovalActivity.this, getString(R.string.sure_to_reject_person, apply.username),
								getString(R.string.yes), getString(R.string.no), new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										if (!NetChangeReciver.isNetworkAvailable()) {
											showCenterToastRes(R.string.network_is_not_currently_available);
										} else {
											ApplyCallback.Params params = new ApplyCallback.Params();
											params.applyId = apply.applyId;
											params.status = -1;
											ApplyCallback callback = new ApplyCallback(AdminApprovalActivity.this);
											callback.params = params;
											
											applyService.updateApplyStatus(apply.applyId, ApplyStatus.REJECT, callback);
											handledApplyIds.add(apply.applyId);
											applies.remove(apply);
											if (applies.size() > 0) {
												titleBar.setCenterLabel(getString(R.string.member_apply) + "(" + applies.size() + ")");
											} else {
												titleBar.setCenterLabel(getString(R.string.member_apply));
											}
											adapter.notifyDataSetChanged();
										}
									}
								});
					}
				}
			});

			return view;
		}
	}

	private void loadApplies() {
		applyService.syncJoinApplies(new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				hideLoading();
				if (result != null) {
					if (result.isError) { // 申请列表获取失败，显示可点击刷新的提示
						new ErrorHandler().showError(AdminApprovalActivity.this, result.errorCode);
						// View changes are posted with runOnUiThread so they run on the main
						// thread, whichever thread delivers the result.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressUtils.dismissProgress();;
								emptyView.setVisibility(View.VISIBLE);
								// Tapping the empty view retries through refreshList.
								emptyView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										refreshList();
									}
								});
							}
						});
					} else {
						// The refresh time is recorded only when the sync succeeds.
						DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
						// Unchecked cast: the result's list is treated as Apply items.
						final List<Apply> list = (List<Apply>) result.list;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ProgressUtils.dismissProgress();;
								// Clears and refills the same list object the adapter reads
								// instead of replacing the reference.
								applies.clear();
								applies.addAll(list);
								// Unlike the click handlers, this always shows the count,
								// including (0) when the list comes back empty.
								titleBar.setCenterLabel(getString(R.string.member_apply) + "(" + applies.size() + ")");
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
	}

	public void refreshList() {
		// The progress dialog shows, and the empty view hides, only when nothing is listed yet. A
		// refresh while rows are showing reloads without either.
		if (!CollectionUtils.isNotEmpty(applies)) {
			ProgressUtils.showProgress(AdminApprovalActivity.this, 0);
			emptyView.setVisibility(View.GONE);
		}
		loadApplies();
	}

	private void loadData() {
		refreshList();
	}

	private void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

}
