/*
 * Exercises location lookups by hand. Creating the screen starts the shared AMapLocationManager,
 * and each tap on the location button runs a single fix. Every outcome, with elapsed time, network
 * type and GPS state, is appended to a text view. Other buttons open system location, wireless and
 * general settings. On destroy the manager is released and the accumulated text is passed to
 * StatisticsLogger.appendLocation.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.StatisticsLogger;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TestLocation extends BaseFragmentActivity implements View.OnClickListener {
	private Button gpsButton;
	private Button wifiButton;
	private Button gprsButton;
	private Button locationButton;
	private TextView resultView;
	private AMapLocationManager locator;
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_location);
		locator = AMapLocationManager.getInstance(this);
		// The callback is registered before the service starts, so every result reaches
		// locationListener.
		locator.setCallback(locationListener);
		locator.startService(this);
		// Logs the distance between two fixed points as a quick check of calculateDistance.
		Log.e("kwalker","dis:"+ CustomerMapUtils.calculateDistance(new LatLng(31.131105,121.540923),new LatLng(31.129758,121.536420)));
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initViews() {
		gpsButton = (Button) findViewById(R.id.gps);
		wifiButton = (Button) findViewById(R.id.wifi);
		gprsButton = (Button) findViewById(R.id.gprs);
		locationButton = (Button) findViewById(R.id.location);
		resultView = (TextView) findViewById(R.id.time);
		
		gpsButton.setOnClickListener(this);
		wifiButton.setOnClickListener(this);
		gprsButton.setOnClickListener(this);
		locationButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location:
			startLocating();
			break;
		case R.id.gps:
			openGpsSettings();
			break;
		case R.id.wifi:
			openWifiSettings();
			break;
		case R.id.gprs:
			openGprsSettings();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a one-element array holding an object with the string properties id and text.
	 */
	public JsonArray buildSampleJsonArray() {
		JsonArray jsonArray = new JsonArray();
		JsonObject innerObject = new JsonObject();
		innerObject.addProperty("id","1");
		innerObject.addProperty("text","2");
		jsonArray.add(innerObject);
		return jsonArray;
	}
	
	/**
	 * Wraps the map so it can travel as a Serializable Intent extra; the map values must be
	 * serializable too, and here the value is a String.
	 */
	private static class ExtraPayload implements Serializable {
		public Map<String, Object> extras;
	}
	//打开gps
	private void openGpsSettings() {
		Intent intent = new Intent();
		intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ExtraPayload extraPayload = new ExtraPayload();
		Map<String, Object> map = new HashMap<String, Object>();
		JsonArray j = buildSampleJsonArray();
		// Stores the array as its JSON text rather than as the JsonArray object.
		map.put("key",j.toString());
		extraPayload.extras = map;
		intent.putExtra("name", extraPayload);
		PhoneUtils.startActivitySafely(this, intent, true);
	}
	
	private void openWifiSettings() {
		Intent intent = new Intent();
		intent.setAction("android.settings.WIRELESS_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PhoneUtils.startActivitySafely(this, intent, true);
	}
	
	public void openGprsSettings() {
		Intent intent = new Intent();
		intent.setAction("android.settings.SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PhoneUtils.startActivitySafely(this, intent, true);
	}
	
	private void startLocating() {
		showLoading(R.string.sign_locationing);
		if (locator != null) {
			// startTime holds the start moment here; the callback replaces it with the elapsed
			// milliseconds.
			startTime = System.currentTimeMillis();
			locator.startSingleLocation();	
		}
	}
	
	private AMapLocationManager.LocationCallback locationListener = new AMapLocationManager.LocationCallback() {
		@Override
		public void onLocationResult(LocationInfo locationPointInfo) {
			if (isFinishing() || isActivityDestroyed())
				return;
			dismissLoadingDialog();
			// For example, a start of 1000 and a result at 3500 leaves 2500 in startTime, which
			// the text below reports.
			startTime = System.currentTimeMillis() - startTime;
			String text = null;
			// A null result and an invalid result both count as failures. The invalid case also
			// prints coordinates, with the address field shown as the error code.
			if (locationPointInfo == null) {
				AppLogger.log("TestLocation", "location failed locationPointInfo is null");
				text = "\n location failed " + locationStatusText() + startTime + "mis";
				resultView.append(text);
			} else {
				if (!locationPointInfo.valid) {
					AppLogger.log("TestLoc ation", "location failed:" + locationPointInfo.valid + "result:"
							+ locationPointInfo.address);
					text = "\n location failed " + locationStatusText() + startTime + "mis result:" + "lat:"
							+ locationPointInfo.latitude + "lon:" + locationPointInfo.longitude + "address:"
							+ locationPointInfo.fullAddress + "errCode:" + locationPointInfo.address;
					resultView.append(text);
				} else {
					text = "\n location sucess " + locationStatusText() + startTime + "mis result:" + "lat:"
							+ locationPointInfo.latitude + "lon:" + locationPointInfo.longitude + "address:"
							+ locationPointInfo.fullAddress;
					// Adds the distance from the fix to a fixed reference point.
					text += "\ndistance: " + CustomerMapUtils.calculateDistance(new LatLng(locationPointInfo.latitude, locationPointInfo.longitude), new LatLng(22.591638,114.002535));
					resultView.append(text);
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The callback is cleared before the service stops, so no result reaches the destroyed
		// screen.
		releaseLocator();
		try {
			// An IOException is only printed; the screen is already being destroyed.
			StatisticsLogger.appendLocation(this, resultView.getText()
					.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void releaseLocator() {
		if (locator != null) {
			locator.setCallback(null);
			locator.stopService();

			locator = null;
		}
	}
	
	private String locationStatusText() {
		// Builds the prefix added to every result line: the network type and whether GPS is
		// enabled.
		return AndroidUtils.getNetworkType(this) + " gps is open " + AndroidUtils.isGpsEnabled(this) + ":  ";
	}
}
