/*
 * Shows an AMap map that centres on the user's position and loads markers for whatever area the
 * camera settles on. onCreate wires the map's listeners and its location layer. When the map
 * activates that layer, a one-shot fix is requested through AMapLocationManager; a valid fix is
 * pushed to the layer and the camera animates to it, and failures are retried up to five times
 * before the screen gives up. Every camera move updates shared fields and is debounced through a
 * Handler, so loadMapArea runs only after 500 ms with no movement. Subclasses receive the bounds
 * there and answer with showMarkers, whose markers carry a CrmMarkerVo used to build info windows.
 */
package com.garsadex.pocket.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_MapPostion;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.AlertDialogHelper;

import java.util.List;

/**
 * Abstract map screen built on an AMap MapView. Subclasses supply the layout, the map view id, the
 * info window and the area loader. The activity is also the map's LocationSource: fixes from
 * AMapLocationManager are pushed into the map's location layer.
 */
public abstract class CrmMapActivity extends BaseImageCacheActivity implements AMap.InfoWindowAdapter,
		AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener, AMap.OnMapClickListener,
		AMap.OnMarkerClickListener, LocationSource {
	private MapView mapView;
	private AMap map;
	/**
	 * Counts failed fixes since the last resetAndLocate; the sixth failure in a row stops locating
	 * and shows a message.
	 */
	private int retryCount = 0;
	/**
	 * Newest camera position seen; the debounce runnable reads it when it finally fires, so only
	 * the latest position is loaded.
	 */
	private CameraPosition lastCameraPosition;
	/**
	 * Fetched lazily on the first bounds request and reused after that.
	 */
	private Projection projection;
	/**
	 * Marker whose info window was last opened by a click, kept so a tap on empty map can close
	 * it.
	 */
	private Marker selectedMarker;
	/**
	 * Zoom used when animating to the user; starts at 11, then follows every camera change, so a
	 * re-centre keeps the user's current zoom.
	 */
	private float zoomLevel = 11.0f;
	/**
	 * True while a debounce runnable is posted; it stops a second one from being queued.
	 */
	private boolean cameraChangePending = false;
	private long lastCameraChangeTime;
	private Handler handler = new Handler();

	/**
	 * Set only from a valid fix; while it is null, refreshLocation starts a new location attempt
	 * instead of moving the camera.
	 */
	protected LatLng userLatLng;
	/**
	 * Supplied by the map in activate and cleared in onDestroy, after which applyLocation only
	 * logs.
	 */
	private LocationSource.OnLocationChangedListener locationListener;
	private AMapLocationManager locationHelper;
	private AMapLocationManager.LocationCallback locationCallback = new AMapLocationManager.LocationCallback() {

		@Override
		public void onLocationResult(LocationInfo locationInfo) {
			// Results that arrive after the screen is gone are dropped.
			if (!CollectionUtils.isAlive(CrmMapActivity.this)) {
				return;
			}
			// A fix at exactly 0,0 counts as a failure even when it is flagged valid.
			boolean positionValid = locationInfo != null && locationInfo.valid
					&& (locationInfo.longitude != 0.0 || locationInfo.latitude != 0.0);
			if (positionValid) {
				// Each attempt is one-shot, and locating is stopped on the first good fix.
				stopLocating();
				userLatLng = new LatLng(locationInfo.latitude, locationInfo.longitude);
				if (locationInfo.rawLocation != null) {
					applyLocation(locationInfo.rawLocation);
				} else {
					AppLogger.log("CrmMapActivity", "locationPointInfo.aMapLocation == null");
				}
				animateToUserLocation();
			} else {
				// Example: failures one to five each call startLocating again; the sixth makes
				// retryCount 6, shows the message and stops.
				retryCount++;
				if (retryCount > 5) {
					if (locationInfo == null) {
						showToastRes(R.string.error_location);
					} else {
						// For a failed result, the message shown is whatever its address field
						// holds.
						showToast(locationInfo.address);
					}
					stopLocating();
					// Starts a bounds load for the current camera, so markers still appear without
					// a fix.
					refreshCameraState();
				} else {
					startLocating();
				}
			}
		}
	};

	protected abstract int getLayoutId();

	protected abstract int getMapViewId();

	protected abstract View createInfoWindow(CrmMarkerVo locateVo);

	protected abstract void onMarkerInfoClicked(Marker marker);

	protected abstract void initViews();

	/**
	 * Called from the debounce runnable with the visible bounds, and only when the zoom is above
	 * 2.
	 */
	protected abstract void loadMapArea(PB_MapPostion mapSouthWest, PB_MapPostion mapNorthEast);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		mapView = (MapView) findViewById(getMapViewId());
		// With no map view in the layout, all map and location setup is skipped, but
		// initViews still runs.
		if (mapView != null) {
			// Created before initMap so that startLocating has a helper when the map calls
			// activate; with a null helper it does nothing.
			initLocationHelper();
			initMap(savedInstanceState);
			// Runs after the map is set up and only when the layout has a map view.
			checkGpsEnabled();
		}
		initViews();
	}

	private void initMap(Bundle savedInstanceState) {
		mapView.onCreate(savedInstanceState);// 此方法必须根据Activity的生命周期重写
		map = mapView.getMap();
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setInfoWindowAdapter(this);
		map.setOnMapClickListener(this);
		// 设置定位监听
		map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		Bitmap bitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.icon_location_tag);
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		map.setMyLocationStyle(myLocationStyle);
		// Makes this activity the map's location source, so the map calls activate and deactivate
		// on it.
		map.setLocationSource(this);
		map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		// 隐藏缩放按钮
		map.getUiSettings().setZoomControlsEnabled(false);

		map.getUiSettings().setRotateGesturesEnabled(false);
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Kept so applyLocation can hand fixes to the map's location layer.
		locationListener = listener;
		refreshLocation();
	}

	private void checkGpsEnabled() {
		if (isFinishing())
			return;

		// Subclasses that return no key, as the default does, never see the GPS prompt.
		String key = getLocationKey();
		if (TextUtils.isEmpty(key))
			return;

		SharePreferenceUtil sp = MoaApplication.getInstance().getPreferences();
		// The flag is saved before GPS is checked, so the prompt appears at most once per key even
		// if GPS stays off.
		boolean logged = sp.getBoolean(key);
		if (!logged) {
			sp.saveBoolean(key, true);
			if (!AndroidUtils.isGpsEnabled(this)) {
				promptOpenGps();
			}
		}
	}

	private void promptOpenGps() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The dialog gets an intent for the system location settings screen; its action listener
		// adds nothing.
		AlertDialogHelper.showAlert(this, getString(R.string.gps_hint), "", intent,
				new AlertDialogHelper.DialogActionListener() {

			@Override
			public void onAction() {
			}
		});
	}

	/**
	 * With no fix yet, restarts locating with a fresh retry count; otherwise re-centres only when
	 * LatLngUtils says the camera target is not already the user's position.
	 */
	protected void refreshLocation() {
		if (userLatLng == null) {
			resetAndLocate();
		} else if (map != null) {
			CameraPosition position = map.getCameraPosition();
			if (position == null || !LatLngUtils.isSameLocation(userLatLng, position.target)) {
				animateToUserLocation();
			}
		}
	}

	private void resetAndLocate() {
		retryCount = 0;
		startLocating();
	}

	@Override
	public void deactivate() {
	}

	private void animateToUserLocation() {
		// Bearing and tilt stay 0 and the stored zoomLevel is used; the camera changes of this 300
		// ms animation go through onCameraChange and reload markers for the new area.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(userLatLng, zoomLevel, 0, 0)), 300,
				new AMap.CancelableCallback() {

					@Override
					public void onFinish() {
					}

					@Override
					public void onCancel() {
						AppLogger.log("CrmMapActivity", "CancelableCallback onCancel ");
					}
				});
	}

	private void applyLocation(AMapLocation mapLocation) {
		if (mapLocation != null && locationListener != null) {
			// Accuracy is overwritten with 1 before the fix reaches the map's location layer.
			mapLocation.setAccuracy(1.0f);
			locationListener.onLocationChanged(mapLocation);
		} else {
			AppLogger.log("CrmMapActivity", "mapLocation == null || mListener == null");
		}
	}

	private void refreshCameraState() {
		CameraPosition camera = map.getCameraPosition();
		if (camera != null) {
			scheduleCameraUpdate(camera);
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		scheduleCameraUpdate(position);
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		scheduleCameraUpdate(position);
	}

	/**
	 * Records the newest position and time on every call but posts at most one runnable; e.g.
	 * moves at 0, 200 and 450 ms post once at 0, the runnable fires at 500, sees the last move 50
	 * ms ago and reposts for 450 ms, and loads the bounds at 950 ms.
	 */
	private void scheduleCameraUpdate(CameraPosition position) {
		zoomLevel = position.zoom;
		lastCameraPosition = position;
		lastCameraChangeTime = System.currentTimeMillis();
		if (!cameraChangePending) {
			postCameraUpdate(500);
			cameraChangePending = true;
		}
	}

	private void postCameraUpdate(long delay) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				long latest = System.currentTimeMillis() - lastCameraChangeTime;
				if (latest < 500) {
					postCameraUpdate(500 - latest);
				} else {
					// Cleared before loading so the next camera change posts a fresh runnable.
					cameraChangePending = false;
					requestMarkersInBounds(lastCameraPosition);
				}
			}

		}, delay);
	}

	private void requestMarkersInBounds(CameraPosition position) {
		// The runnable may fire after the screen is finishing or destroyed; isMapReleased turns
		// true once onDestroy nulls the helper.
		if (isFinishing() || isMapReleased()) {
			return;
		}

		if (projection == null) {
			projection = map.getProjection();
		}
		// At zoom 2 or lower the map is cleared instead of loaded; e.g. zoom 2.0 removes every
		// marker.
		if (position.zoom > 2) {
			// Bounds come from the projection for the given target and zoom, not from the view as
			// currently drawn.
			LatLngBounds bs = projection.getMapBounds(position.target, position.zoom);
			PB_MapPostion mapSouthWest = new PB_MapPostion();
			mapSouthWest.lat = bs.northeast.latitude;
			mapSouthWest.lon = bs.southwest.longitude;

			PB_MapPostion mapNorthEast = new PB_MapPostion();
			mapNorthEast.lat = bs.southwest.latitude;
			mapNorthEast.lon = bs.northeast.longitude;
			loadMapArea(mapSouthWest, mapNorthEast);
		} else {
			clearMarkers();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only markers that carry a CrmMarkerVo open an info window and become selected; returning
		// true marks every marker click as handled here.
		Object object = marker.getObject();
		if (object != null && object instanceof CrmMarkerVo) {
			marker.showInfoWindow();
			selectedMarker = marker;
		}
		return true;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Subclasses build the whole window from the marker's CrmMarkerVo; any other marker gets
		// null.
		Object object = marker.getObject();
		if (object instanceof CrmMarkerVo) {
			return createInfoWindow((CrmMarkerVo) object);
		} else {
			return null;
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Any exception from the check or the hide is logged at info level and dropped, so a map
		// tap cannot crash the screen.
		try {
			if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
				// 也有出现错误,模拟人的点击直接关闭地图框
				selectedMarker.hideInfoWindow();
			}
		} catch (Exception e) {
			Log.i("CrmMapActivity", "关闭地图框", e);
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * The default null turns off the one-time GPS prompt; subclasses return a preference key to
	 * turn it on.
	 */
	protected String getLocationKey() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null)
			mapView.onPause();
		// Locating is stopped on every pause; refreshLocation starts it again when no fix is held.
		stopLocating();
	}

	/**
	 * 界面销毁后，定位与地图都已释放
	 */
	protected boolean isMapReleased() {
		return locationHelper == null;
	}

	@Override
	protected void onDestroy() {
		if (mapView != null)
			mapView.onDestroy();
		// Nulling the helper is what makes isMapReleased true, so a pending debounce runnable
		// returns before it touches the destroyed map.
		locationHelper = null;
		locationListener = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	/**
	 * Replaces all markers: the map is cleared first, so a null or empty list leaves an empty map.
	 */
	protected void showMarkers(List<CrmMarkerVo> infos) {
		clearMarkers();
		if (infos == null || infos.isEmpty()) {
			return;
		}

		for (CrmMarkerVo info : infos) {
			addMarker(info.latLng, R.drawable.v2__public__map_model, info);
		}
	}

	public void addMarker(LatLng location, int resId, CrmMarkerVo markerObj) {
		// Pixel size from dimension resources is placed in the options' out fields for
		// FragmentUtils.decodeBitmap; if decoding gives null, no marker is added.
		int iconWidth = getResources().getDimensionPixelSize(R.dimen.location_drawable_width);
		int iconHeight = getResources().getDimensionPixelSize(R.dimen.location_drawable_height);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outWidth = iconWidth;
		opts.outHeight = iconHeight;
		Bitmap bitmap = FragmentUtils.decodeBitmap(getResources(), resId, opts);
		if (bitmap != null) {
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
			// create a new marker
			MarkerOptions mt = new MarkerOptions().icon(icon).anchor(0.5f, 1f).position(location).title(" ").snippet(" ")
					.setInfoWindowOffset(0, 3);
			Marker marker = map.addMarker(mt);

			if (marker != null) {
				// The CrmMarkerVo set here is what onMarkerClick and getInfoWindow look for.
				marker.setObject(markerObj);
			}
		}
	}

	private void clearMarkers() {
		map.clear(true);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		onMarkerInfoClicked(marker);
	}

	private void initLocationHelper() {
		locationHelper = AMapLocationManager.getInstance(this);
		locationHelper.startService(this);
	}

	/**
	 * Does nothing once onDestroy has nulled the helper.
	 */
	public void stopLocating() {
		// 停止定位服务
		if (locationHelper != null) {
			locationHelper.stopService();
			locationHelper.setCallback(null);
		}
	}

	public void startLocating() {
		if (locationHelper != null) {
			// The service is restarted before each one-shot request, because a fix, giving up or a
			// pause stops it.
			locationHelper.restartService(this);
			locationHelper.locateOnce(false, locationCallback);
		}
	}

}
