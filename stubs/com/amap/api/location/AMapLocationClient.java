// Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location). A device's
// GPS, Wi-Fi and cell positioning cannot run here: this client reports the point set for the run
// (system property "moa.location" = "latitude,longitude"; default a point in Shenzhen), with its
// address from the stand-in geocoder's table, on the main thread. With once-location off it
// repeats at the option's interval until stopLocation.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;

public class AMapLocationClient {

	public static final String PROPERTY_LOCATION = "moa.location";
	private static final double DEFAULT_LATITUDE = 22.543099;
	private static final double DEFAULT_LONGITUDE = 113.946506;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			AMapLocationListener l = listener;
			AMapLocation location = currentLocation();
			if (option.isOnceLocation()) {
				started = false;
			} else {
				handler.postDelayed(this, Math.max(1000L, option.getInterval()));
			}
			if (l != null) {
				l.onLocationChanged(location);
			}
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		handler.removeCallbacks(tick);
		started = true;
		handler.post(tick);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(tick);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	/**
	 * The point set for the run, with its address when the option asks for one
	 */
	AMapLocation currentLocation() {
		double lat = DEFAULT_LATITUDE;
		double lon = DEFAULT_LONGITUDE;
		String value = System.getProperty(PROPERTY_LOCATION);
		if (value != null) {
			String[] parts = value.split(",");
			try {
				lat = Double.parseDouble(parts[0].trim());
				lon = Double.parseDouble(parts[1].trim());
			} catch (RuntimeException e) {
				AMapLocation failed = new AMapLocation("lbs");
				failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
				failed.setErrorInfo("bad " + PROPERTY_LOCATION + ": " + value);
				failed.setTime(System.currentTimeMillis());
				return failed;
			}
		}
		AMapLocation location = new AMapLocation("lbs");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(30f);
		location.setTime(System.currentTimeMillis());
		location.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
		location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
		if (option.isNeedAddress()) {
			RegeocodeAddress address = GeocodeSearch.lookup(lat, lon, 1000f);
			if (address != null) {
				location.setAddress(address.getFormatAddress());
				location.setProvince(address.getProvince());
				location.setCity(address.getCity());
				location.setDistrict(address.getDistrict());
				location.setStreet(address.getStreet());
				location.setCityCode(address.getCityCode());
				location.setAdCode(address.getAdCode());
			}
		}
		return location;
	}
}
