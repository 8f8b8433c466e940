// Stand-in for AMap 3D map SDK's Marker (com.amap.api.maps.model): a marker placed on the
// stand-in AMap, with its attached object and info-window state.
package com.amap.api.maps.model;

public final class Marker {

	private final MarkerOptions options;
	private final Owner owner;
	private Object object;
	private boolean infoWindowShown;

	/** The map the marker is on; removes it on destroy */
	public interface Owner {
		void removeMarker(Marker marker);
	}

	public Marker(MarkerOptions options, Owner owner) {
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		if (owner != null) {
			owner.removeMarker(this);
		}
	}

	public void destroy() {
		remove();
	}
}
