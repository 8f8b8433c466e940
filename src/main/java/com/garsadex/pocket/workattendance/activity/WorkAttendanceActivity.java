/*
 * Drives the daily sign-in screen from two asynchronous sources: a one-shot location fix requested
 * in onCreate, and the day's attendance data, reloaded on every onResume and after each successful
 * sign. showToday rebuilds the point rows from that data and picks the first enabled, unsigned
 * point as nextPoint. nextPoint alone decides the sign button's state and what sign() sends. After
 * a sign, a late, early or out-of-range result is stored through AttendanceRecordUtils and the
 * matching reason screen is opened. onDestroy detaches the location callback and stops locating.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaSignReq;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaStatus;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.protobuf.PB_WaWifi;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.WifiListHelper;

import java.util.ArrayList;

/**
 * 考勤签到：今天的打卡时间点、当前位置，按顺序签到签退
 */
public class WorkAttendanceActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TextView groupView;
	private TextView locationView;
	private LinearLayout pointsLayout;
	private Button signButton;

	/**
	 * Last loaded day data; null until the first load succeeds.
	 */
	private PB_WaGetDayRsp today;
	/**
	 * Latest fix from locate(); while it is null or invalid, sign() refuses to sign.
	 */
	private LocationInfo location;
	/** 下一个要签的时间点，没有时为 null */
	private PB_WaDateStatus nextPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_attendance);
		TitleBar.createTitleWithListener(this, R.string.wa_sign_title, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		groupView = (TextView) findViewById(R.id.wa_group_name);
		locationView = (TextView) findViewById(R.id.wa_location);
		pointsLayout = (LinearLayout) findViewById(R.id.wa_points);
		signButton = (Button) findViewById(R.id.wa_sign_btn);
		signButton.setOnClickListener(this);
		findViewById(R.id.wa_history_btn).setOnClickListener(this);
		findViewById(R.id.wa_record_btn).setOnClickListener(this);
		findViewById(R.id.wa_setting_btn).setOnClickListener(this);
		locationView.setText(R.string.sign_locationing);
		// Locating starts once here; sign() requests a new fix when the current one is missing or
		// invalid.
		locate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the rows after returning from the reason, history or
		// settings screens.
		loadToday();
	}

	@Override
	protected void onDestroy() {
		// The callback is detached before location is stopped, so the manager no longer calls back
		// into this activity.
		AMapLocationManager.getInstance(this).setCallback(null);
		AMapLocationManager.getInstance(this).stopLocation();
		super.onDestroy();
	}

	private void locate() {
		AMapLocationManager.getInstance(this).locateOnce(true, new AMapLocationManager.LocationCallback() {
			@Override
			public void onLocationResult(final LocationInfo info) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						location = info;
						// location is stored even when invalid. An invalid fix still shows its
						// address if it has one, and otherwise the generic location error.
						if (info != null && info.valid) {
							locationView.setText(info.address);
						} else {
							locationView.setText(info != null && info.address != null ? info.address
									: getString(R.string.error_location));
						}
					}
				});
			}
		});
	}

	private void loadToday() {
		// The day is requested at the server's current time, so the device clock does not decide
		// which day is shown.
		AttendanceApi.loadDay(0L, ServerClock.getServerTime(), new StoreCallback<PB_WaGetDayRsp>() {
			@Override
			public void onSuccess(final PB_WaGetDayRsp data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						today = data;
						showToday();
					}
				});
			}

			@Override
			public void onError(int errorCode, String message) {
				// Only a toast is shown, and today keeps its previous value.
				showToastRes(R.string.data_load_failed);
			}
		});
	}

	private void showToday() {
		// The rows and nextPoint are rebuilt from scratch on every call.
		pointsLayout.removeAllViews();
		nextPoint = null;
		// With no group, meaning a missing or zero server_id, signing is disabled entirely.
		if (today == null || today.server_id == null || today.server_id == 0L) {
			groupView.setText(R.string.no_app_setting);
			signButton.setEnabled(false);
			return;
		}
		groupView.setText(today.group_name);
		if (today.date_status != null) {
			for (PB_WaDateStatus point : today.date_status) {
				// Only enabled points get a row and can become nextPoint.
				if (point.status != PB_WaStatus.WA_ENABLE) {
					continue;
				}
				PB_WaSignRecord sign = AttendanceRecordUtils.findSign(today, point);
				TextView row = new TextView(this);
				row.setPadding(24, 16, 24, 16);
				// A row reads as the on-work or off-work word and the point's late_time if
				// present, followed by either the sign time with its status marks or the unsigned
				// text.
				String label = getString(point.type == PB_WaType.WA_END_WORK ? R.string.off_work : R.string.on_work)
						+ " " + (point.time == null || point.time.late_time == null ? ""
						: DateUtils.formatClockTime(point.time.late_time));
				if (sign != null) {
					label += "  " + getString(R.string.wa_signed_at, DateUtils.formatClockTime(sign.sign_time))
							+ statusLabel(sign);
				} else {
					label += "  " + getString(R.string.sign_unsign);
					// The first unsigned enabled point in list order is the next to sign, even
					// when a later point is already signed.
					if (nextPoint == null) {
						nextPoint = point;
					}
				}
				row.setText(label);
				pointsLayout.addView(row);
			}
		}
		// When every enabled point is signed, the button is disabled and shows the all-signed
		// text; otherwise its text follows the next point's type.
		signButton.setEnabled(nextPoint != null);
		signButton.setText(nextPoint == null ? getString(R.string.wa_all_signed)
				: getString(nextPoint.type == PB_WaType.WA_END_WORK ? R.string.sign_off_workattendance
				: R.string.sign_on_workattendance));
	}

	private String statusLabel(PB_WaSignRecord sign) {
		StringBuilder sb = new StringBuilder();
		// Late and early exclude each other, but out of range can be added to either; e.g. a late
		// sign outside the range gets both marks.
		if (sign.time_type == PB_WaSignTimeType.WA_TIME_LATE) {
			sb.append(" ").append(getString(R.string.sign_late));
		} else if (sign.time_type == PB_WaSignTimeType.WA_TIME_EARLY) {
			sb.append(" ").append(getString(R.string.sign_early));
		}
		if (sign.range_type == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {
			sb.append(" ").append(getString(R.string.out_of_range));
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wa_sign_btn) {
			sign();
		} else if (id == R.id.wa_history_btn) {
			startActivity(new Intent(this, MyAttendanceHistoryActivity.class));
		} else if (id == R.id.wa_record_btn) {
			// The record screen needs a group id, so the tap does nothing before the day data has
			// loaded.
			if (today != null && today.server_id != null) {
				Intent intent = new Intent(this, WorkAttendanceRecordActivity.class);
				intent.putExtra("serverid", today.server_id.longValue());
				intent.putExtra("groupname", today.group_name);
				startActivity(intent);
			}
		} else if (id == R.id.wa_setting_btn) {
			// 管理员管理考勤组，其他人查看
			Intent intent = new Intent(this, WorkAttendanceSettingActivity.class);
			// The privilege is checked at tap time, so the mode follows the current privileges.
			intent.putExtra("action_mode", PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_WORKATD)
					? WorkAttendanceSettingActivity.ActionMode.MANAGER_MODE
					: WorkAttendanceSettingActivity.ActionMode.LOOK_MODE);
			startActivity(intent);
		} else {
			finish();
		}
	}

	private void sign() {
		// Ignores taps before the data loads or once every point is signed.
		if (nextPoint == null || today == null) {
			return;
		}
		// Without a valid fix the sign is refused and a new fix is requested, and the user has to
		// tap again.
		if (location == null || !location.valid) {
			showToastRes(R.string.error_location);
			locate();
			return;
		}
		// The point is captured now because a day reload replaces nextPoint.
		final PB_WaDateStatus point = nextPoint;
		// 连着考勤组的 WIFI 时服务器按它算在范围内
		WifiInfo wifi = connectedWifi();
		// sign_index defaults to 0 when the point has none, and the WIFI is attached only while
		// the device is connected.
		final PB_WaSignReq req = new PB_WaSignReq.Builder().server_id(today.server_id).wa_type(point.type)
				.sign_index(point.index == null ? 0 : point.index).latitude(location.latitude)
				.longitude(location.longitude).address(location.address)
				.wifi(wifi == null ? null : new PB_WaWifi.Builder().ssid(wifi.ssid).bssid(wifi.bssid).build()).build();
		// The button stays disabled while the request runs, so a second tap cannot send the same
		// sign. Only an error re-enables it here; on success, the reload runs showToday, which
		// sets the button again.
		signButton.setEnabled(false);
		AttendanceApi.sign(req, new StoreCallback<WorkAttendanceSumSignResponse>() {
			@Override
			public void onSuccess(final WorkAttendanceSumSignResponse data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToastRes(R.string.wa_sign_ok);
						if (data != null) {
							// handleAbnormal runs before the reload, while today still holds the
							// data the sign was made against.
							handleAbnormal(data, point);
						}
						loadToday();
					}
				});
			}

			@Override
			public void onError(int errorCode, String message) {
				showToastRes(R.string.wa_sign_failed);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						signButton.setEnabled(true);
					}
				});
			}
		});
	}

	/**
	 * 迟到、早退或不在范围内的签到要填原因：不在范围内先选外勤类型，其余直接填原因
	 */
	private void handleAbnormal(WorkAttendanceSumSignResponse sign, PB_WaDateStatus point) {
		// Out of range takes priority when choosing the screen: it opens the outside-work form
		// with type 1, and a time problem alone opens the reason form with type 4.
		boolean outOfRange = sign.rangeType == PB_WaSignRangeType.WA_RANGE_TYPE_OUT;
		boolean timeAbnormal = sign.timeType == PB_WaSignTimeType.WA_TIME_LATE
				|| sign.timeType == PB_WaSignTimeType.WA_TIME_EARLY;
		if (!outOfRange && !timeAbnormal) {
			return;
		}
		// The pending record is stored before the screen opens; the last argument is true when
		// only the range is abnormal.
		WaUnNormalData pending = new WaUnNormalData();
		pending.signPosition = new WaPosition();
		pending.signPosition.serverId = today.server_id;
		pending.signPosition.latitude = sign.latitude;
		pending.signPosition.longitude = sign.longitude;
		pending.signPosition.address = sign.address;
		WaUnNormalData.Record record = new WaUnNormalData.Record();
		record.detail = new WaUnNormalData.Detail();
		record.detail.orderId = sign.orderId;
		record.detail.signTime = sign.signTime;
		record.detail.workType = sign.workType;
		pending.records.add(record);
		AttendanceRecordUtils.saveUnNormal(pending, point.type, sign.signIndex, !timeAbnormal);

		// The signed address is built as longitude,latitude,address, the reverse of the
		// original_address order below.
		String address = sign.longitude + "," + sign.latitude + "," + sign.address;
		Intent intent = new Intent(this, outOfRange ? WorkattendanceOutsideWriteResult.class
				: WorkAttendanceUnNormalActivity.class);
		intent.putExtra("time", sign.signTime);
		intent.putExtra("type", outOfRange ? 1 : 4);
		intent.putExtra("worktype", sign.workType);
		intent.putExtra("orderid", sign.orderId);
		intent.putExtra("serverid", today.server_id.longValue());
		intent.putExtra("address", address);
		intent.putExtra("wrk_index", sign.signIndex);
		intent.putExtra("loc_type", sign.locType);
		if (today.location != null) {
			// 标准位置为 "纬度,经度,地址"
			intent.putExtra("original_address", today.location.latitude + "," + today.location.longitude + ","
					+ today.location.address);
		}
		// The group's more_positions are converted into the list passed to the reason screen.
		intent.putParcelableArrayListExtra("more_address_list", AttendanceRecordUtils.toPositions(today.more_positions));
		// 签到时连着的 WIFI；考勤组设了考勤 WIFI 而没连着其中一个时 wifi_match 为 1（未连接考勤WIFI，列出考勤 WIFI）
		WifiInfo wifi = connectedWifi();
		ArrayList<WifiInfo> groupWifis = AttendanceRecordUtils.toWifis(today.wifis);
		intent.putExtra("wifi_info", (Parcelable) wifi);
		// wifi_match is 1 only when the group has WIFI set and the device is not connected to one
		// of them; e.g. group WIFI [A] while connected to B gives 1, connected to A gives 0, and a
		// group with no WIFI always gives 0.
		intent.putExtra("wifi_match", !groupWifis.isEmpty() && (wifi == null || WifiListHelper.indexOf(groupWifis, wifi) < 0) ? 1 : 0);
		intent.putParcelableArrayListExtra("wifi_match_list", groupWifis);
		startActivity(intent);
	}

	/**
	 * 当前连着的 WIFI，没连时为 null
	 */
	private WifiInfo connectedWifi() {
		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		android.net.wifi.WifiInfo connection = manager == null ? null : manager.getConnectionInfo();
		// A connection without a BSSID counts as not connected.
		if (connection == null || connection.getBSSID() == null) {
			return null;
		}
		WifiInfo wifi = new WifiInfo();
		// Android reports the SSID wrapped in double quotes; they are stripped so the name can be
		// compared with the group's list.
		wifi.ssid = connection.getSSID().replace("\"", "");
		wifi.bssid = connection.getBSSID();
		return wifi;
	}
}
