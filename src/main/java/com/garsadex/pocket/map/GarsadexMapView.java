/*
 * A MapView with helpers that move the camera, drop markers carrying a caller object, and frame a
 * set of points. setMapRegion computes a bounding box and a zoom, then passes them to moveCamera.
 * addMarker and showInfoWindow attach the caller's object to the marker, so click handlers can get
 * it back.
 */
package com.garsadex.pocket.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garsadex.pocket.utils.FragmentUtils;

import java.util.List;

/**
 * 带常用操作的地图：移动镜头、加标记、显示信息窗、按一组点调整范围
 */
public class GarsadexMapView extends MapView {

	public GarsadexMapView(Context context) {
		super(context);
	}

	public GarsadexMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void moveCamera(LatLng target, boolean animate, float zoom) {
		// Tilt and bearing are both 0, so the camera looks straight down with north up.
		CameraPosition position = new CameraPosition(target, zoom, 0, 0);
		if (animate) {
			// Animated moves take 300 ms and pass no completion callback.
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(position), 300, null);
		} else {
			getMap().moveCamera(CameraUpdateFactory.newCameraPosition(position));
		}
	}

	public Marker addMarker(LatLng position, int iconRes, Object object) {
		// Anchor (0.5, 1) puts the bottom centre of the icon on the point, so a pin's tip marks
		// the spot.
		MarkerOptions options = new MarkerOptions().position(position).anchor(0.5f, 1f);
		Bitmap bitmap = FragmentUtils.decodeBitmap(getResources(), iconRes);
		// When the resource can't be decoded, the marker keeps the map's default icon.
		if (bitmap != null) {
			options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		}
		Marker marker = getMap().addMarker(options);
		marker.setObject(object);
		return marker;
	}

	/**
	 * 在 position 处放一个带标题的标记并显示它的信息窗
	 */
	public Marker showInfoWindow(LatLng position, String title, Object object) {
		Marker marker = getMap().addMarker(new MarkerOptions().position(position).title(title).anchor(0.5f, 1f));
		marker.setObject(object);
		marker.showInfoWindow();
		return marker;
	}

	/**
	 * 镜头移到这组点的中心，缩放到能容下它们
	 */
	public void setMapRegion(List<LatLng> points) {
		if (points == null || points.isEmpty()) {
			return;
		}
		// Starts from the opposite extremes so the first point sets all four bounds.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (LatLng p : points) {
			minLat = Math.min(minLat, p.latitude);
			maxLat = Math.max(maxLat, p.latitude);
			minLon = Math.min(minLon, p.longitude);
			maxLon = Math.max(maxLon, p.longitude);
		}
		double span = Math.max(maxLat - minLat, maxLon - minLon);
		float zoom = 17f;
		// A single point, or identical points, gives span 0 and keeps zoom 17. Example: a span of
		// 0.05 degrees gives log2(7200) ≈ 12.8, floor 12, minus 1 is 11; results are clamped to
		// 3..17.
		if (span > 0) {
			// 每级缩放范围减半；以 360 度为 0 级，留一级余量
			zoom = (float) Math.max(3, Math.min(17, Math.floor(Math.log(360.0 / span) / Math.log(2)) - 1));
		}
		// The centre is the middle of the bounding box, not the average of the points.
		moveCamera(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2), false, zoom);
	}
}
