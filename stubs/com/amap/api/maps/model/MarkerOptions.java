// Stand-in for AMap 3D map SDK's MarkerOptions (com.amap.api.maps.model).
package com.amap.api.maps.model;

public final class MarkerOptions {

	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;
	LatLng position;
	String title;
	String snippet;
	boolean draggable;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	int infoWindowOffsetX;
	int infoWindowOffsetY;

	public MarkerOptions setInfoWindowOffset(int x, int y) {
		this.infoWindowOffsetX = x;
		this.infoWindowOffsetY = y;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
