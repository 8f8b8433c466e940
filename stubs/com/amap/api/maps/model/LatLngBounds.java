// Stand-in for AMap 3D map SDK's LatLngBounds (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
