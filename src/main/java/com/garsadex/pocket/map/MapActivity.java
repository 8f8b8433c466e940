/*
 * Shows one location on an AMap map, or lets the caller pick one; the mode comes from the ordinal
 * "type" extra and whether the screen was started for a result. Locations travel as
 * "longitude,latitude,address" strings. parse turns them into [lat, lon], show draws the marker
 * and stores the string in selected, and confirm returns selected to the caller. In picking mode
 * the device is always located first so the city is known for MapSearchActivity, and a given
 * location then replaces the located one.
 */
package com.garsadex.pocket.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workattendance.pojo.WaPosition;

import java.util.ArrayList;

/**
 * 地图：显示一个位置（"经度,纬度,地址"），或定位后（给了位置时从它起）选取位置返回（location，外勤为 extra_legwork_location，为 "经度,纬度,地址"）
 */
public class MapActivity extends BaseFragmentActivity implements View.OnClickListener {

	/** 打开方式；调用方按序号传递（type），不能改动顺序 */
	public enum MapType {
		SHARE_LOCATION,
		PROCESS_USE,
		LEGWORK_REFRESH,
		WORKFLOW_LOCATION,
		LEGWORK_LOCATION
	}

	/** 考勤签到位置的类型 */
	public enum MapSignType {
		SIGN_ON,
		SIGN_OFF
	}

	static final int REQUEST_SEARCH = 1;

	private MapType type;
	private GarsadexMapView mapView;
	private TextView addressView;
	private Button confirmButton;
	/** 当前选中的位置："经度,纬度,地址" */
	private String selected;
	private String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_garsadex_map);
		int t = getIntent().getIntExtra("type", 0);
		// An out-of-range ordinal falls back to SHARE_LOCATION instead of throwing.
		type = MapType.values()[t >= 0 && t < MapType.values().length ? t : 0];
		// 考勤签到位置的地图标题为考勤地点，其他（共享位置、客户位置、外勤）为位置
		TitleBar titleBar = TitleBar.createTitleWithListener(this, type == MapType.WORKFLOW_LOCATION
				? R.string.workattendance_map_title : R.string.im_attach_location, this,
				ImageButton.class, Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		String title = getIntent().getStringExtra("center_title");
		if (!TextUtils.isEmpty(title)) {
			titleBar.setCenterLabel(title);
		}
		mapView = (GarsadexMapView) findViewById(R.id.map_view);
		// The map view receives the saved state here; its other lifecycle calls are forwarded in
		// onResume, onPause and onDestroy.
		mapView.onCreate(savedInstanceState);
		addressView = (TextView) findViewById(R.id.map_address);
		confirmButton = (Button) findViewById(R.id.map_confirm);
		confirmButton.setOnClickListener(this);
		findViewById(R.id.map_search).setOnClickListener(this);

		String location = getIntent().getStringExtra("location");
		if (type == MapType.WORKFLOW_LOCATION) {
			// 所示为考勤签到位置
			location = longitudeFirst(location);
		}
		// Confirm and search appear only when a result can be returned.
		confirmButton.setVisibility(isPicking() ? View.VISIBLE : View.GONE);
		findViewById(R.id.map_search).setVisibility(isPicking() ? View.VISIBLE : View.GONE);
		// 选点时总先定位（搜索按所在城市），给了位置时再从它起
		if (!isPicking() && parse(location) != null) {
			show(location);
		} else {
			// Reached when picking or when the given location doesn't parse; in picking mode
			// locate shows the given location itself once the fix arrives.
			locate();
		}
		if (type == MapType.WORKFLOW_LOCATION) {
			// These markers sit beside the sign-in marker; show skips clearing the map for this
			// type, so both stay.
			showStandardPositions(getIntent().getStringExtra("workflow_location"));
		}
	}

	/**
	 * 共享位置与流程选点可以选取位置返回
	 */
	boolean isPicking() {
		// A picking type also needs getCallingActivity, which is non-null only when the screen was
		// started with startActivityForResult.
		return (type == MapType.SHARE_LOCATION || type == MapType.PROCESS_USE || type == MapType.LEGWORK_REFRESH)
				&& getCallingActivity() != null;
	}

	/**
	 * "经度,纬度,地址" 解析为 [纬度, 经度]；不合法时为 null
	 */
	public static double[] parse(String location) {
		if (location == null) {
			return null;
		}
		// Limit 3 keeps commas inside the address in the third part. Example: "116.4,39.9,Road A,
		// No. 1" gives [39.9, 116.4].
		String[] parts = location.split(",", 3);
		if (parts.length < 2) {
			return null;
		}
		try {
			return new double[] {Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 考勤的位置有 "纬度,经度,地址"（记录列表、标准位置）与 "经度,纬度,地址"（考勤说明）两种，统一为后者
	 */
	private static String longitudeFirst(String location) {
		double[] p = parse(location);
		// p[1] is the first number in the string. If its absolute value exceeds 90 it can't be a
		// latitude, so the string is already longitude first and is returned unchanged. Example:
		// "39.9,116.4,X" has first value 39.9 and becomes "116.4,39.9,X".
		if (p == null || Math.abs(p[1]) > 90) {
			return location;
		}
		String[] parts = location.split(",", 3);
		return parts[1] + "," + parts[0] + (parts.length == 3 ? "," + parts[2] : "");
	}

	private void show(String location) {
		double[] p = parse(location);
		if (p == null) {
			return;
		}
		// selected is set only after a successful parse, so confirm never returns an unparsable
		// string.
		selected = location;
		String[] parts = location.split(",", 3);
		addressView.setText(parts.length == 3 ? parts[2] : "");
		LatLng latLng = new LatLng(p[0], p[1]);
		// For WORKFLOW_LOCATION the standard-position markers must stay; every other type keeps a
		// single marker.
		if (type != MapType.WORKFLOW_LOCATION) {
			mapView.getMap().clear();
		}
		// The full location string is attached as the marker's object.
		mapView.addMarker(latLng, R.drawable.icon_location_tag, location);
		mapView.moveCamera(latLng, false, 17f);
	}

	/**
	 * 考勤的标准位置（workflow_location）与其他可签到位置（"纬度,经度,地址"）标在签到位置旁
	 */
	private void showStandardPositions(String standard) {
		// These positions carry latitude and longitude as separate fields, so no order conversion
		// is needed.
		ArrayList<WaPosition> more = getIntent().getParcelableArrayListExtra("workflow_more_address");
		if (more != null) {
			for (WaPosition p : more) {
				mapView.addMarker(new LatLng(p.latitude, p.longitude), R.drawable.v2__public__map_model, p);
			}
		}
		// The standard position can come in either order, so it goes through longitudeFirst before
		// parsing.
		double[] std = parse(longitudeFirst(standard));
		if (std != null) {
			mapView.addMarker(new LatLng(std[0], std[1]), R.drawable.v2__public__map_model, standard);
		}
	}

	private void locate() {
		addressView.setText(R.string.sign_locationing);
		AMapLocationManager.getInstance(this).locateOnce(true, new AMapLocationManager.LocationCallback() {
			@Override
			public void onLocationResult(final LocationInfo info) {
				// The result is moved to the UI thread before any view is touched.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						// In picking mode a valid caller-given location wins over the fix, but the
						// fix still supplies the city for search.
						String given = isPicking() ? getIntent().getStringExtra("location") : null;
						if (parse(given) != null) {
							city = info != null && info.valid ? info.city : null;
							show(given);
							return;
						}
						// On failure the address view shows the error text filled into info, or a
						// generic error when there is none.
						if (info == null || !info.valid) {
							addressView.setText(info != null && info.address != null ? info.address
									: getString(R.string.error_location));
							return;
						}
						city = info.city;
						resolve(info.latitude, info.longitude, info.address);
					}
				});
			}
		});
	}

	private void resolve(final double lat, final double lon, String address) {
		if (!TextUtils.isEmpty(address)) {
			// Builds the same "longitude,latitude,address" order that parse expects.
			show(lon + "," + lat + "," + address);
			return;
		}
		// When the fix has no address, reverse geocoding supplies one before the location is
		// shown.
		new AddressResolver(lat, lon).resolveAddress(this, new AddressResolver.AddressListener() {
			@Override
			public void onResolved(String addressStr) {
				show(lon + "," + lat + "," + addressStr);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.map_confirm) {
			if (selected == null) {
				showToastRes(R.string.error_location);
				return;
			}
			Intent data = new Intent();
			// 外勤签到页按 extra_legwork_location 读取选中的位置
			data.putExtra(type == MapType.LEGWORK_REFRESH ? "extra_legwork_location" : "location", selected);
			setResult(RESULT_OK, data);
			finish();
		} else if (id == R.id.map_search) {
			Intent intent = new Intent(this, MapSearchActivity.class);
			// city is null if locating failed or hasn't finished yet.
			intent.putExtra("city_name", city);
			startActivityForResult(intent, REQUEST_SEARCH);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
			// show ignores a null or unparsable result.
			show(data.getStringExtra("location"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused before the activity, the reverse of the order in onResume.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The shared location manager's callback is cleared and locating stopped before the map
		// view is destroyed.
		AMapLocationManager.getInstance(this).setCallback(null);
		AMapLocationManager.getInstance(this).stopLocation();
		mapView.onDestroy();
		super.onDestroy();
	}
}
