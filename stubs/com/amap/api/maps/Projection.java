// Stand-in for AMap 3D map SDK's Projection (com.amap.api.maps): the visible bounds of a camera,
// from the Web Mercator scale (256-pixel tiles) and the map view's size.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class Projection {

	private final int width;
	private final int height;

	Projection(int width, int height) {
		this.width = width > 0 ? width : 1080;
		this.height = height > 0 ? height : 1920;
	}

	public LatLngBounds getMapBounds(LatLng center, float zoom) {
		double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, zoom));
		double halfLon = degreesPerPixel * width / 2;
		double halfLat = degreesPerPixel * height / 2 * Math.cos(Math.toRadians(center.latitude));
		return new LatLngBounds(new LatLng(center.latitude - halfLat, center.longitude - halfLon),
				new LatLng(center.latitude + halfLat, center.longitude + halfLon));
	}
}
