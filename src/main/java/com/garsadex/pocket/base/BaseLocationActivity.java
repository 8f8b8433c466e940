/*
 * Wraps AMapLocationManager for a screen. startLocation picks continuous locating every 2000 ms or
 * a single fix according to locateMode. Each result is posted to the main thread, copied into a
 * LocationAddress and handed, with its accuracy, to the callback from setLocationCallback. The
 * manager is fetched lazily, so initLocation need not come first. The callback field is read when
 * a result arrives, so it may be set or replaced after startLocation.
 */
package com.garsadex.pocket.base;

import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.workattendance.location.LocationAddress;

/**
 * 需要定位的界面基类：initLocation后用startLocation开始定位，结果在界面线程交给setLocationCallback设置的回调；
 * 定位模式1为连续定位（每个位置都交给回调，直到stopLocation；外勤签到页要先后几个位置），其它为单次定位
 * （定位结束后可用restartLocation再定位）
 */
public class BaseLocationActivity extends BaseFragmentActivity {

	/** 连续定位的间隔（毫秒） */
	private static final long CONTINUOUS_INTERVAL = 2000L;

	public interface LocationCallback {
		/**
		 * @param radius 定位精度半径（米）
		 */
		void locationCallback(LocationInfo info, LocationAddress address, double radius);
	}

	private AMapLocationManager locationManager;

	private LocationCallback locationCallback;

	private int locateMode = 1;

	protected void setLocateMode(int mode) {
		this.locateMode = mode;
	}

	protected void initLocation() {
		locationManager = AMapLocationManager.getInstance(this);
	}

	protected void setLocationCallback(LocationCallback callback) {
		this.locationCallback = callback;
	}

	protected void startLocation() {
		// Fetching the manager here lets startLocation work even when initLocation was never
		// called.
		if (locationManager == null) {
			initLocation();
		}
		AMapLocationManager.LocationCallback result = new AMapLocationManager.LocationCallback() {

			@Override
			public void onLocationResult(final LocationInfo info) {
				// Results are re-posted to the UI thread so the callback can touch views, whatever
				// thread the manager reports on.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						deliver(info);
					}
				});
			}
		};
		if (locateMode == 1) {
			locationManager.locateContinuously(CONTINUOUS_INTERVAL, true, result);
		} else {
			locationManager.locateOnce(true, result);
		}
	}

	protected void stopLocation() {
		if (locationManager != null) {
			locationManager.stopLocation();
		}
	}

	protected void restartLocation() {
		// Any running request is stopped before a new one is issued with the current locateMode,
		// so a change made through setLocateMode takes effect here.
		stopLocation();
		startLocation();
	}

	private void deliver(LocationInfo info) {
		// A result is dropped if the screen is gone, no callback is set or the fix is null; a
		// callback set later does not receive it.
		if (isActivityDestroyed() || locationCallback == null || info == null) {
			return;
		}
		LocationAddress address = new LocationAddress();
		address.address = info.address;
		address.province = info.fullAddress;
		address.city = info.addressWithoutProvince;
		address.district = info.addressWithoutCity;
		locationCallback.locationCallback(info, address, info.accuracy);
	}
}
