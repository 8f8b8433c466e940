/*
 * Plots customers as markers on an AMap view and opens a customer's full page from a marker's info
 * window. onCreate sets up the map, then loads either the viewable customers (from_type 1) or the
 * user's own customers through filterCustomers; both callbacks end in show, which accepts either
 * result shape. Each marker carries its CustomerLineVo so the info window listener can recover the
 * row. The lifecycle overrides forward each event to the MapView, as the map SDK requires.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.net.CustomerListResponse;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.List;

/**
 * 客户地图模式: 有位置的客户在地图上各一个标记, 点击标记的信息窗进入客户主页. from_type 为0时是我的客户,
 * 为1时是我可以查看的客户.
 */
public class CustomerMapModelActivity extends Activity {

    private MapView mapView;
    private AMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customer_map_model_title);
        mapView = new MapView(this);
        // The MapView must receive the activity's saved state in onCreate before getMap is used;
        // onResume, onPause and onDestroy below continue this forwarding.
        mapView.onCreate(savedInstanceState);
        setContentView(mapView);
        map = mapView.getMap();
        map.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The row was attached with setObject in show, so every marker added here carries
                // a CustomerLineVo.
                CustomerLineVo vo = (CustomerLineVo) marker.getObject();
                IntentLauncher.CustomerNavigator.openCustomerInfoFull(CustomerMapModelActivity.this, vo.serverId, false, vo);
            }
        });
        // Any from_type other than 1, including a missing extra, loads the user's own customers.
        if (getIntent().getIntExtra("from_type", 0) == 1) {
            CustomerService.loadViewableCustomers(0, Integer.MAX_VALUE, new DataCallback() {
                @Override
                public <T> void onResult(DataResult<T> result) {
                    show(result);
                }
            }, false);
        } else {
            CustomerService.filterCustomers(0, null, Integer.MAX_VALUE, new CustomerLabelDoc(), CustomerSortType.DEFAULT,
                    null, new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            show(result);
                        }
                    });
        }
    }

    private void show(final ResultCallback.CallbackResult<?> result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || result.isError || result.data == null) {
                    return;
                }
                // Markers from an earlier result are removed first, so a second callback does not
                // duplicate them.
                map.clear();
                // 我的客户来的是 CustomerListResponse, 我可以查看的客户(loadViewableCustomers)来的是客户行的列表
                @SuppressWarnings("unchecked")
                List<CustomerLineVo> customers = result.data instanceof List ? (List<CustomerLineVo>) result.data
                        : ((CustomerListResponse) result.data).customers;
                for (CustomerLineVo vo : customers) {
                    // Rows with no location, or not flagged as located, get no marker; they are in
                    // the result but invisible on the map.
                    if (vo.location == null || !vo.isLocated) {
                        continue;
                    }
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(vo.location.lat, vo.location.lon)).title(vo.name));
                    marker.setObject(vo);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
