/*
 * Shows one abnormal sign-in and submits the reason the user types. onCreate reads the time,
 * group, order, address and outside type from the intent and displays them, using the late text
 * when there is no outside type. submit checks the reason, converts any outside type and sends
 * everything through submitReason, then closes the screen on success. displayAddress removes a
 * leading coordinate pair, both for display and for the submitted address.
 */
package com.garsadex.pocket.workattendance.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;

/**
 * 异常签到（迟到、早退、外勤、自动签到迟到）填写原因
 */
public class WorkAttendanceUnNormalActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Values from the intent; the numeric ones are 0 when absent.
	 */
	private long time;
	private long serverId;
	private long orderId;
	private String address;
	/**
	 * Null when the sign-in is not an outside one.
	 */
	private OutsideType outsideType;

	private EditText reasonView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_unnormal);
		TitleBar.createTitleWithListener(this, R.string.wa_unnormal_title, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		time = getIntent().getLongExtra("time", 0);
		serverId = getIntent().getLongExtra("serverid", 0);
		orderId = getIntent().getLongExtra("orderid", 0);
		address = getIntent().getStringExtra("address");
		outsideType = AttendanceTimeUtils.parseOutsideType(getIntent().getStringExtra("out_side"));

		((TextView) findViewById(R.id.wa_unnormal_time)).setText(DateUtils.formatDateTime(time));
		((TextView) findViewById(R.id.wa_unnormal_address)).setText(displayAddress(address));
		TextView typeView = (TextView) findViewById(R.id.wa_unnormal_type);
		// The array is indexed by enum ordinal, so the out_side array must list types in
		// OutsideType's declaration order.
		if (outsideType != null) {
			typeView.setText(getResources().getStringArray(R.array.out_side)[outsideType.ordinal()]);
		} else {
			typeView.setText(R.string.wa_unnormal_late);
		}
		reasonView = (EditText) findViewById(R.id.wa_unnormal_reason);
		findViewById(R.id.wa_unnormal_submit).setOnClickListener(this);
	}

	/**
	 * 地址可以是 "经度,纬度,地址"，只显示地址部分
	 */
	static String displayAddress(String address) {
		// Null becomes an empty string, so setText and submitReason always get a string.
		if (address == null) {
			return "";
		}
		// A limit of 3 splits only at the first two commas, so commas inside the address survive:
		// "116.4,39.9,Road 1, Gate 2" gives parts[2] = "Road 1, Gate 2".
		String[] parts = address.split(",", 3);
		if (parts.length == 3) {
			try {
				// The parses only check that both leading parts are numbers; "A,B,C" is returned
				// whole.
				Double.parseDouble(parts[0]);
				Double.parseDouble(parts[1]);
				return parts[2];
			} catch (NumberFormatException e) {
				return address;
			}
		}
		// Fewer than three parts, for example a plain address with no commas, is returned
		// unchanged.
		return address;
	}

	@Override
	public void onClick(View v) {
		// Any click other than submit comes from the title bar and closes the screen.
		if (v.getId() == R.id.wa_unnormal_submit) {
			submit();
		} else {
			finish();
		}
	}

	private void submit() {
		// Trimming makes a whitespace-only reason count as empty.
		String reason = reasonView.getText().toString().trim();
		if (TextUtils.isEmpty(reason)) {
			showToastRes(R.string.wa_unnormal_reason_empty);
			return;
		}
		// outType stays null for a non-outside sign-in.
		PB_WaOutType outType = outsideType == null ? null : AttendanceTimeUtils.toWaOutType(outsideType);
		// Sends the display address, so a leading coordinate pair is not part of the submitted
		// address.
		AttendanceRecordUtils.submitReason(serverId, orderId, time, reason, outType, displayAddress(address),
				new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						// On failure the screen stays open with the typed reason, so the user can
						// retry.
						if (result.isError) {
							showToastRes(R.string.wa_submit_failed);
							return;
						}
						showToastRes(R.string.wa_unnormal_submit_ok);
						// finish is posted to the UI thread after the success toast.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				});
	}
}
