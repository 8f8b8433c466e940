/*
 * Shows one customer and the customers near it, both on an AMap map and in a paged list. onCreate
 * reads the extras and builds the title bar, views and map. Once the map reports it has loaded,
 * onMapLoaded starts the customer-detail load and the first page of nearby customers.
 * Nearby-customer requests run on a single-thread executor, and their results are applied on the
 * UI thread to customerList, which feeds both the adapter and the markers. Picking a radius
 * reloads from offset 0, while pulling up asks for the next page.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.CustomerIntentHelper;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.GarsadexMapView;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for the title bar, list rows, map events, markers and pull-to-refresh. The
 * fields are declared at the end of the class.
 */
public class CustomerNearlyActivity extends BaseImageCacheActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, PullToRefreshBase.OnRefreshListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearly_customer);
        // Registration here is paired with the guarded unregister in onDestroy.
        EventBus.getDefault().register(this);
        readIntentExtras();
        initTitleBar();
        initViews();
        // Must come after initViews, because initMap uses the mapView it finds.
        initMap(savedInstanceState);
        handler = new Handler();
        customerList = new ArrayList<CustomerLineVo>();
        // The adapter is given this same list instance, so later clear/addAll calls followed by
        // notifyDataSetChanged update the rows in place.
        adapter = new CustomerLineAdapter(this, customerList);
        markerInfoMap = new HashMap<MarkerInfo, Marker>();
        listView.setAdapter(adapter);
        // Only pull-up paging is offered; pull-down refresh stays off.
        pullListView.setPullRefreshEnabled(false);
        pullListView.setPullLoadEnabled(true);
        pullListView.setOnRefreshListener(this);
        // Runs the nearby-customer request tasks one at a time, in the order they are submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Customer customer) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (executor != null) {
            // After shutdown, loadNearbyCustomers returns early through its isShutdown check.
            executor.shutdown();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras fall back to -1.
        customerSid = intent.getLongExtra("customer_sid", -1);

        double lat = intent.getDoubleExtra("position.lat", -1);
        double lon = intent.getDoubleExtra("position.lon", -1);
        Log.i("CustomerNearlyActivity", "lat:" + lat + " lon:" + lon);
        // -1 marks a missing coordinate, so a real latitude or longitude of exactly -1 also leaves
        // location null.
        if (lat != -1 && lon != -1) {
            location = new LatLng(lat, lon);
        }
    }

    public void initViews() {
        mapView = (GarsadexMapView) findViewById(R.id.bmapsView);
        pullListView = (PullListView) findViewById(R.id.pull);
        listView = pullListView.getRefreshableView();
        listView.setOnItemClickListener(this);
        noDataText = (TextView) findViewById(R.id.txt_no_data);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        maskView = findViewById(R.id.view_mask);
        maskView.setVisibility(View.GONE);

        int popupWidth = DensityUtils.dpToPx(getResources(), 200);
        // Builds a two-entry menu: index 0 is the 5 km label and index 1 is the 10 km label.
        radiusPopup = new ActionPopupMenu(this, new String[]{getResources().getString(R.string.nearly_customer_km, "5"), getResources().getString(R.string.nearly_customer_km, "10")}, 1, popupWidth);
        radiusPopup.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int pos, String menu) {
                radiusPopup.dismiss();
                // Position 0 maps to 5000 metres, and any other position maps to 10000.
                int newSearchRadius = 0;
                String titleStr = null;
                if (pos == 0) {
                    newSearchRadius = 5000;
                    titleStr = getString(R.string.nearly_customer_km, "5");
                    titleBar.setCenterLabel(titleStr);
                } else {
                    newSearchRadius = 10000;
                    titleStr = getString(R.string.nearly_customer_km, "10");
                    titleBar.setCenterLabel(titleStr);
                }
                // Choosing the radius already in use changes only the title. For example, with the
                // default 5000, tapping "5 km" triggers no reload.
                if (searchRadius != newSearchRadius) {
                    searchRadius = newSearchRadius;
                    // Paging is re-enabled because an earlier load may have turned it off after a
                    // short or empty page.
                    pullListView.setPullLoadEnabled(true);
                    customerList.clear();
                    adapter.notifyDataSetChanged();
                    loadNearbyCustomers(0);
                }
            }
        });
    }

    public void initMap(Bundle savedInstanceState) {
        // The saved state is forwarded to the map view before the map is fetched and its listeners
        // are attached.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMarkerClickListener(this);
        // Nothing is fetched until this listener fires onMapLoaded.
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMapClickListener(this);
    }

    public void loadCustomerDetail() {
        CustomerService.getCustomerDetail(customerSid, new DataCallback() {
            @Override
            public <T> void onResult(final DataResult<T> result) {
                // The callback may not run on the UI thread, so the views and customerDetail are
                // touched only inside this Runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This callback may arrive more than once. A local-cache result is always
                        // applied, while a later result is applied only when result.cacheOnly is
                        // false. A null detail shows the mask.
                        if (result.source == ResultSource.LOCALE) {
                            //来自缓存
                            customerDetail = (CustomerDetailVo) result.data;
                            if (customerDetail != null) {
                                maskView.setVisibility(View.GONE);
                                drawCustomerMarker();
                            } else {
                                maskView.setVisibility(View.VISIBLE);
                            }
                        } else if (result.source != DataCallback.ResultSource.LOCALE && !result.cacheOnly) {
                            customerDetail = (CustomerDetailVo) result.data;
                            if (customerDetail != null) {
                                maskView.setVisibility(View.GONE);
                                drawCustomerMarker();
                            } else {
                                maskView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }, true);
    }

    public void drawCustomerMarker() {
        // Needs both the intent coordinate and the loaded detail. It is called from both
        // loadCustomerDetail and addCustomerMarkers, so it still draws whichever of the two loads
        // finishes last. The marker is placed at the intent location, not at the location in the
        // detail.
        if (location != null && customerDetail != null) {
            // Centres the map on the customer at zoom level 17.
            mapView.moveCamera(location, false, 17.0F);
            MarkerInfo info = createMarkerInfo(false, customerDetail.sid, customerDetail.name, location);
            // With clickable false, a tap on this marker never opens the customer page.
            info.clickable = false;
            mapView.addMarker(location, R.drawable.ico_cur_customer, info);

            // The info-window marker carries a copy marked selected and not clickable, so
            // onMarkerClick does nothing when it is tapped.
            MarkerInfo selectedStuInfo = info.copy();
            selectedStuInfo.selected = true;
            selectedStuInfo.clickable = false;
            // Kept so that a later marker tap or a map tap can destroy this info window.
            selectedMarker = mapView.showInfoWindow(info.position, info.name, selectedStuInfo);
        }
    }

    /**
     * Every info built here starts out clickable. Callers turn that off for the customer's own
     * marker.
     */
    public MarkerInfo createMarkerInfo(boolean selected, long customerId, String customerName, LatLng location) {
        MarkerInfo markerInfo = new MarkerInfo();
        markerInfo.selected = selected;
        markerInfo.customerId = customerId;
        markerInfo.name = customerName;
        markerInfo.position = location;
        markerInfo.clickable = true;
        return markerInfo;
    }

    public void initTitleBar() {
        // Passes this as the listener, so taps on the back button, the right button and the centre
        // label all reach onClick.
        titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.workday_unconfig);
        // The initial label matches the default searchRadius of 5000.
        String titleStr = getString(R.string.nearly_customer_km, "5");
        titleBar.setCenterLabel(titleStr);
        titleBar.setCenterClickable(true);
        TextView titleText = (TextView) titleBar.getCenterView();
        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_near_choosed, 0);
        titleText.setCompoundDrawablePadding(DensityUtils.dpToPx(getResources(), 8));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right://查找周边客户
                // The right button opens the customer screen built by CustomerIntentHelper.
                IntentLauncher.startWithSourceInfo(this, CustomerIntentHelper.createIntent(this));
                break;
            case R.id.view_title_center:
                // The centre label opens the radius popup below the title.
                radiusPopup.showAsDropDown(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
    }

    public void loadNearbyCustomers(final long offset) {
        // Once onDestroy has shut the executor down, calls are ignored here rather than handed to
        // execute, which would reject them.
        if (executor.isShutdown())
            return;
        // Shows the spinner only for a first-page load into an empty list. A radius change clears
        // the list first, so it shows the spinner.
        if (offset == 0 && !CollectionUtils.isNotEmpty(customerList)) {
            progressBar.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Requests pages of 20 rows. The offset is narrowed to int for the service call.
                CustomerService.getNearbyCustomers(searchRadius, customerSid, 20, (int) offset, new ResultCallback() {
                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ends the pull-up indicator for both success and error.
                                pullListView.onPullUpRefreshComplete();
                                if (result.isError) {
                                    showCenterToast(new ErrorHandler().getErrorMessage(CustomerNearlyActivity.this, result.errorCode));
                                    // A first-page failure replaces the list area with a retry
                                    // text whose tap reloads from offset 0. A later-page failure
                                    // only hides the spinner and keeps the rows already loaded.
                                    if (offset <= 0) {
                                        progressBar.setVisibility(View.GONE);
                                        noDataText.setText(R.string.touch_the_screen_to_retry);
                                        noDataText.setVisibility(View.VISIBLE);
                                        noDataText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadNearbyCustomers(0);
                                            }
                                        });
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    List<CustomerLineVo> customerLineVos = (List<CustomerLineVo>) result.data;
                                    AppLogger.log("CustomerNearlyActivity", "加载附近的客户:" + customerLineVos);
                                    // A first page replaces everything. aMap.clear also removes
                                    // the customer's own marker and info window, which
                                    // addCustomerMarkers redraws.
                                    if (offset <= 0) {
                                        aMap.clear();
                                        customerList.clear();
                                    }
                                    for (CustomerLineVo customerLineVo : customerLineVos) {
                                        // Each item's location is passed to correctLocation before
                                        // the items reach the list or the markers.
                                        CustomerMapUtils.correctLocation(customerLineVo.location);
                                    }
                                    customerList.addAll(customerLineVos);
                                    adapter.notifyDataSetChanged();
                                    addCustomerMarkers(customerLineVos, offset);
                                    // Shows the no-customer text when no rows exist even after
                                    // this page is added.
                                    if (!CollectionUtils.isNotEmpty(customerList)) {
                                        noDataText.setVisibility(View.VISIBLE);
                                        noDataText.setText(R.string.near_none_customer);
                                    }
                                    // Paging stays on only above 10 rows. For example, a first
                                    // page of 8 rows turns it off, while 20 rows keep it on. The
                                    // else branch below turns it off after any empty page.
                                    pullListView.setPullLoadEnabled(customerList.size() > 10);
                                    if (CollectionUtils.isNotEmpty(customerLineVos)) {

                                    } else {
                                        pullListView.setPullLoadEnabled(false);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });

    }

    public void addCustomerMarkers(List<CustomerLineVo> customerLineVos, long offset) {
        // Customers without a location stay in the list but get no marker.
        for (CustomerLineVo customerLineVo : customerLineVos) {
            if (customerLineVo.location != null) {
                LatLng location = new LatLng(customerLineVo.location.lat, customerLineVo.location.lon);
                MarkerInfo info = createMarkerInfo(false, customerLineVo.serverId, customerLineVo.name, location);
                Marker marker = mapView.addMarker(location, R.drawable.customer_location, info);
                if (marker != null) {
                    markerInfoMap.put(info, marker);
                }
            }
        }
        // Only first pages follow aMap.clear, so only they need the customer's own marker redrawn.
        if (offset <= 0) {
            drawCustomerMarker();
        }
        // On a first page, fits the map to every listed customer plus the intent location. Later
        // pages leave the view unchanged.
        if (offset <= 0 && CollectionUtils.isNotEmpty(customerList)) {
            List<LatLng> locationList = new ArrayList<LatLng>();
            for (CustomerLineVo customerLineVo : customerList) {
                if (customerLineVo.location != null) {
                    locationList.add(new LatLng(customerLineVo.location.lat, customerLineVo.location.lon));
                }
            }
            if (location != null) {
                locationList.add(location);
            }
            mapView.setMapRegion(locationList);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (CollectionUtils.isNotEmpty(customerList)) {
            // The offset is the id of the last row, not a row count. For example, if the last of
            // 20 rows has id 537, the call is loadNearbyCustomers(537). An id of 0 or less is
            // handled as a first page.
            long offset = customerList.get(customerList.size() - 1).id;
            loadNearbyCustomers(offset);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.i("CustomerNearlyActivity", "onMarkerClick:" + marker);
        Object object = marker.getObject();
        if (object instanceof MarkerInfo) {
            MarkerInfo info = (MarkerInfo) object;
            if (!info.selected) {
                if (selectedMarker != null) {
                    selectedMarker.destroy();
                }
                info = info.copy();
                info.selected = true;
                selectedMarker = mapView.showInfoWindow(info.position, info.name, info);
            } else if (info.clickable) {
                //点击客户
                IntentLauncher.CustomerNavigator.openCustomerInfo(CustomerNearlyActivity.this, info.customerId, false);
            }
        }
        // Returning false leaves the map's own default marker handling in place.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against customerList before it is used.
        if (CollectionUtils.isValidIndex(customerList, position)) {
            CustomerLineVo customerLineVo = customerList.get(position);
            IntentLauncher.CustomerNavigator.openCustomerInfo(CustomerNearlyActivity.this, customerLineVo.serverId, false);
        }
    }

    @Override
    public void onMapLoaded() {
        AppLogger.log("CustomerNearlyActivity", "onMapLoaded");
        // Both loads start together, and either result may arrive first.
        loadCustomerDetail();
        loadNearbyCustomers(0);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Log.i("CustomerNearlyActivity", "onMapClick:");
        // Any exception from destroying the info window is logged and swallowed, so the tap
        // handler does not throw.
        try {
            if (selectedMarker != null) {
                selectedMarker.destroy();
                selectedMarker = null;
            }
        } catch (Exception e) {
            Log.i("CustomerNearlyActivity", "关闭地图框", e);
        }
    }

    /**
     * Uses the detail's location first, then the intent location, and returns null if neither is
     * set.
     */
    public LatLng getSearchCenter() {
        if (customerDetail != null) {
            MapPosition position = customerDetail.location;
            if (position != null) {
                return new LatLng(position.lat, position.lon);
            } else if (location != null) {
                return location;
            }
        } else if (location != null) {
            return location;
        }
        return null;
    }

    private class CustomerLineAdapter extends BaseListAdapter<CustomerLineVo> {

        public CustomerLineAdapter(Context context, List<CustomerLineVo> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_nearly_customer, parent, false);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_customer_name);
                holder.addressText = (TextView) convertView.findViewById(R.id.txt_customer_addr);
                holder.distanceText = (TextView) convertView.findViewById(R.id.txt_customer_distance);
                holder.followText = (TextView) convertView.findViewById(R.id.txt_is_follow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CustomerLineVo item = items.get(position);
            holder.nameText.setText(item.name);
            holder.addressText.setText(item.location != null
                    ? CustomerMapUtils.formatAddress(item.location.mapaddr, getString(R.string.sign_city)) : "");
            holder.followText.setVisibility(item.followed ? View.VISIBLE : View.GONE);

            double distance;
            String distanceStr;
            // Recomputed each time a row is bound, so rows pick up a detail that loads later once
            // the list is redrawn.
            LatLng searchCenter = getSearchCenter();
            if (item.location != null) {
                if (searchCenter != null) {
                    LatLng customerPos = new LatLng(item.location.lat, item.location.lon);
                    // The distance is truncated to whole metres. Values above 1000 are shown in km
                    // with one decimal: 2345.6 becomes 2345, then 2.345, shown with one decimal.
                    // Exactly 1000 stays in metres.
                    distance = (int) CustomerMapUtils.calculateDistance(customerPos, searchCenter);
                    if (distance > 1000) {
                        distance = distance / 1000;
                        distanceStr = DistanceFormatter.formatDecimal(distance, 1) + context.getString(R.string.km);
                    } else {
                        distanceStr = DistanceFormatter.formatDecimal(distance, 0) + context.getString(R.string.m);
                    }
                    holder.distanceText.setText(getString(R.string.distance) + distanceStr);
                    holder.distanceText.setVisibility(View.VISIBLE);
                } else {
                    holder.distanceText.setVisibility(View.GONE);
                }
            } else {
                holder.distanceText.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView nameText;
            TextView addressText;
            TextView distanceText;
            TextView followText;
        }
    }

    /**
     * Attached to each marker. selected tells an info-window copy from a plain marker, and
     * clickable controls whether a selected tap opens the customer page.
     */
    public class MarkerInfo {
        public long customerId;
        public String name;
        public LatLng position;
        public boolean selected;
        public boolean clickable;

        /**
         * A shallow copy: the copy shares the same position object.
         */
        public MarkerInfo copy() {
            MarkerInfo newInstance = new MarkerInfo();
            newInstance.name = this.name;
            newInstance.selected = this.selected;
            newInstance.customerId = this.customerId;
            newInstance.position = this.position;
            newInstance.clickable = clickable;
            return newInstance;
        }
    }

    private long customerSid;
    /**
     * Set from the intent extras only when both coordinates were supplied.
     */
    private LatLng location;
    /**
     * The one info-window marker currently shown, or null after a map tap.
     */
    public Marker selectedMarker;
    private TitleBar titleBar;
    private GarsadexMapView mapView;
    private PullListView pullListView;
    private ListView listView;
    private AMap aMap;
    private Handler handler;
    private TextView noDataText;
    private ProgressBar progressBar;
    /**
     * Backing list shared by the adapter, the markers and the paging offset.
     */
    private List<CustomerLineVo> customerList;
    private CustomerLineAdapter adapter;
    /**
     * Set by loadCustomerDetail. It can stay null, in which case the mask is shown.
     */
    private CustomerDetailVo customerDetail;
    private HashMap<MarkerInfo, Marker> markerInfoMap;
    private ActionPopupMenu radiusPopup;
    /**
     * Radius in metres, starting at 5000 to match the initial title.
     */
    private int searchRadius = 5000;
    private View maskView;
    private ExecutorService executor;
    private boolean loading = false;
}
