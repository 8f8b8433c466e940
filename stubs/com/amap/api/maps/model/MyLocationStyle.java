// Stand-in for AMap 3D map SDK's MyLocationStyle (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class MyLocationStyle {

	private BitmapDescriptor icon;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return icon;
	}
}
