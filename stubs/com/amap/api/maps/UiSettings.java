// Stand-in for AMap 3D map SDK's UiSettings (com.amap.api.maps).
package com.amap.api.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean rotateGesturesEnabled = true;

	/**
	 * Only stored: no zoom buttons are drawn here.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}
}
