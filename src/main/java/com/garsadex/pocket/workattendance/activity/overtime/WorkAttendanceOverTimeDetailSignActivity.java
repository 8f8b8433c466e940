/*
 * Lists the people who signed for overtime on a day. It supplies the title, row layout, row
 * binding and paging keys to WorkAttendanceOverTimeBaseActivity. Each row shows the sign-on and
 * sign-off times, turning the time into a clickable span when the sign was bound-invalid or out of
 * range. When a sign-off exists, the row also shows the total duration. Paging uses
 * PB_WaExtraStatSignKey with the last item's order_id as the cursor.
 */
package com.garsadex.pocket.workattendance.activity.overtime;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.notify.activity.SpanClickListener;
import com.garsadex.pocket.protobuf.PB_WaExtraStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;
import com.garsadex.pocket.workattendance.net.GetExtraStatDetailRsp;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.StatQueryRequest;

/**
 * 加班的详细信息
 */
public class WorkAttendanceOverTimeDetailSignActivity extends WorkAttendanceOverTimeBaseActivity implements View.OnClickListener, SpanClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getTitleResId() {
		return R.string.over_time_work_num;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.workattendance_overtime_sum_sign_item;
	}

	@Override
	public void bindItemView(ViewHolder holder, View contentView) {
		// A null holder or view makes binding a no-op instead of throwing.
		if (holder == null || contentView == null) {
			return;
		}
		holder.avatarView = (ImageView) contentView.findViewById(R.id.item_head);
		holder.departmentView = (TextView) contentView.findViewById(R.id.item_detail);
		holder.nameView = (TextView) contentView.findViewById(R.id.item_name);
		holder.timeView = (TextView) contentView.findViewById(R.id.item_on);
		holder.statusView = (TextView) contentView.findViewById(R.id.item_off);
		// The statistics_time view is reused here to show the total overtime duration.
		holder.reasonView = (TextView) contentView.findViewById(R.id.statistics_time);

	}

	@Override
	public void bindItemData(ViewHolder holder, GetExtraStatDetailRsp item) {
		if (holder == null || item == null) {
			return;
		}
		String on = getString(R.string.sign_on_workattendance) + " : ";
		// A time of 0 or below counts as not signed and shows the unsigned text in the dotting
		// color.
		if (item.signOnTime > 0) {
			// The text is cleared first because the rest is built with append, and a reused row
			// would otherwise keep its old text.
			holder.timeView.setText("");
			holder.timeView.append(on);
			// -1 is excluded before comparing with the WA_BOUND_INVALID ordinal. A bound-invalid
			// sign takes precedence over an out-of-range one.
			if (item.signOnBoundType != -1 && item.signOnBoundType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {
				String onStr = DateUtils.formatClockTime(item.signOnTime) + " " + getString(R.string.not_use_bindphone);
				holder.timeView.append(createClickableText(onStr, item));
				// Clickable spans only receive taps when the TextView has LinkMovementMethod set.
				holder.timeView.setMovementMethod(LinkMovementMethod.getInstance());
				// Tag 0 marks the sign-on view and tag 1 the sign-off view.
				holder.timeView.setTag(0);
			} else if (item.signOnOutOfRange) {
				String onStr = DateUtils.formatClockTime(item.signOnTime) + " " + getString(R.string.out_of_range);
				holder.timeView.append(createClickableText(onStr, item));
				holder.timeView.setMovementMethod(LinkMovementMethod.getInstance());
				holder.timeView.setTag(0);
			} else {
				// 上班签到没异常
				holder.timeView.append(createLinkText(DateUtils.formatClockTime(item.signOnTime), R.color.gray));
			}
		} else {
			holder.timeView.setText(on);
			holder.timeView.append(createLinkText(getString(R.string.sign_unsign), R.color.public_dotting_color));
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.statusView.getLayoutParams();

		String off = getString(R.string.sign_off_workattendance) + " : ";
		// The total duration row appears only when a sign-off time is present.
		if (item.signOffTime > 0) {
			holder.statusView.setText("");
			holder.statusView.append(off);
			if (item.signOffBoundType != -1 && item.signOffBoundType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {
				String offStr = DateUtils.formatClockTime(item.signOffTime) + " " + getString(R.string.not_use_bindphone);
				holder.statusView.append(createClickableText(offStr, item));
				holder.statusView.setTag(1);
				holder.statusView.setMovementMethod(LinkMovementMethod.getInstance());
			} else if (item.signOffOutOfRange) {
				String offStr = DateUtils.formatClockTime(item.signOffTime) + " " + getString(R.string.out_of_range);
				holder.statusView.append(createClickableText(offStr, item));
				holder.statusView.setTag(1);
				holder.statusView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				// 下班签到没异常
				holder.statusView.append(createLinkText(DateUtils.formatClockTime(item.signOffTime), R.color.gray));
			}

			holder.reasonView.setVisibility(View.VISIBLE);
			// 构造时间差
			long signOnTime = item.signOnTime;
			// Truncates sign-on to the whole minute, e.g. 32,445,300 ms has a remainder of 45,300,
			// giving 32,400,000. Sign-off is not truncated.
			signOnTime = signOnTime - (signOnTime % (60 * 1000));
			holder.reasonView.setText("");
			holder.reasonView.append(getString(R.string.total_num));
			holder.reasonView.append(" : ");
			holder.reasonView.append(createLinkText(AttendanceTimeUtils.formatDuration((item.signOffTime - signOnTime), this), R.color.gray));
			// Margins are in pixels. The margin is 0 when the total line follows and 8 when that
			// line is hidden.
			layoutParams.bottomMargin = 0;
		} else {
			holder.statusView.setText(off);
			holder.statusView.append(createLinkText(getString(R.string.sign_early), R.color.public_dotting_color));
			holder.reasonView.setVisibility(View.GONE);
			layoutParams.bottomMargin = 8;
		}
	}

	@Override
	public StatQueryRequest getLoadMoreParams() {
		// Load-more asks for 30 items after the last loaded order_id. With an empty list order_id
		// is 0, so the first page is fetched.
		StatQueryRequest request = new StatQueryRequest();
		request.signKey = new PB_WaExtraStatSignKey();
		request.signKey.count = 30;
		long orderId = 0;
		if (adapter != null && adapter.getItems() != null && adapter.getItems().size() > 0) {
			orderId = adapter.getItems().get(adapter.getItems().size() - 1).orderId;
		}
		request.signKey.order_id = orderId;
		return request;
	}

	@Override
	public StatQueryRequest getRefreshParams() {
		// Refresh restarts from order_id 0 with a count equal to the rows already loaded, so the
		// list keeps its length. If the adapter is null, count keeps the key's default.
		StatQueryRequest request = new StatQueryRequest();
		request.signKey = new PB_WaExtraStatSignKey();
		if (adapter != null) {
			request.signKey.count = adapter.getItems().size();
		}
		request.signKey.order_id = 0L;
		return request;
	}
}
