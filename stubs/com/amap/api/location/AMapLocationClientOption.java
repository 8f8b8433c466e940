// Stand-in for the AMap location SDK's AMapLocationClientOption (com.amap.api.location): the
// options of one location run. Only the members the app calls.
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	private boolean needAddress = true;
	private boolean onceLocation;
	private boolean wifiActiveScan;
	private boolean mockEnable;
	private boolean locationCacheEnable = true;
	private long interval = 2000L;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		this.locationMode = mode;
		return this;
	}

	public AMapLocationMode getLocationMode() {
		return locationMode;
	}

	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		return this;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}

	public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
		this.onceLocation = onceLocation;
		return this;
	}

	public boolean isOnceLocation() {
		return onceLocation;
	}

	public AMapLocationClientOption setWifiActiveScan(boolean wifiActiveScan) {
		this.wifiActiveScan = wifiActiveScan;
		return this;
	}

	public AMapLocationClientOption setMockEnable(boolean mockEnable) {
		this.mockEnable = mockEnable;
		return this;
	}

	public boolean isMockEnable() {
		return mockEnable;
	}

	/**
	 * Ignored here; the SDK may answer from its cache when enabled.
	 */
	public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
		this.locationCacheEnable = enable;
		return this;
	}

	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
