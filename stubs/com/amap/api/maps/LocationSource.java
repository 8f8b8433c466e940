// Stand-in for AMap 3D map SDK's LocationSource (com.amap.api.maps): the app feeds the map's
// my-location layer.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
