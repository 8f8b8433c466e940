/*
 * Lets the user pick a reason from a fixed list for an attendance record made outside its expected
 * place, then passes everything on to WorkAttendanceUnNormalActivity. readIntent copies the
 * caller's extras into fields, initViews fills the list from a string array, and initDialog builds
 * the title bar and picks the hint from locType, wifiMatch, pointType and workType. The right
 * title button, which opens OverOffsetActivity, is shown or hidden again on each resume and on
 * each connectivity broadcast. Tapping a reason forwards the saved extras plus the chosen type and
 * closes this screen.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.map.OverOffsetActivity;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.WifiTextUtils;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.WifiListHelper;

import java.util.ArrayList;

public class WorkattendanceOutsideWriteResult extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private TitleBar dialog;
    private TextView allowHintView;
    private TextView headlineView;
    private ListView listView;
    private OutsideAdapter adapter;

    private String address;
    private long time;
    private long serverId;
    private long orderId;
    private int workType;// workType下班是１,上班是０
    /**
     * Overwritten in readIntent, where a missing "type" extra gives -1, so this 1 is seen only
     * before onCreate.
     */
    private int outsideType = 1;
    /**
     * Also overwritten in readIntent; it becomes null if the caller sent no "original_address".
     */
    private String originalAddress = "";
    private boolean wrkExtra;
    private int wrkIndex; // 签到对应的第几个考勤规则
    private int locType; // 签到对应的考勤规则地点类型
    private WifiInfo wifiInfo; // 考勤用来匹配的wifi
    private int wifiMatch; // wifi是否匹配
    /**
     * Used only to build the headline in showWifiList; onItemClick does not forward it.
     */
    private ArrayList<WifiInfo> wifiMatchList; // 匹配的wifi列表
    /**
     * initDialog tells only the values 0 and 1 apart; updateOverOffsetButton only checks whether
     * it is 1.
     */
    private int pointType;
    /**
     * Not read here; onItemClick forwards it unchanged.
     */
    private ArrayList<WaPosition> moreAddressList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntent must run before initDialog, which branches on locType, wifiMatch and
        // pointType. initViews must also run first, because it looks up the views
        // initDialog writes to.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_outside);
        AndroidUtils.applyEnterAnimation(this);
        readIntent();
        initViews();
        initDialog();
        registerNetReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume so that GPS or network changes made while this screen was in
        // the background, or a return from OverOffsetActivity, are reflected.
        updateOverOffsetButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver that registerNetReceiver added in onCreate.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
    }

    private void initViews() {
        listView = (ListView) findViewById(android.R.id.list);
        allowHintView = (TextView) findViewById(R.id.allow_hint);
        headlineView = (TextView) findViewById(R.id.textViewHeadline);
        adapter = new OutsideAdapter(this);
        // The list rows, in this array's order, decide which OutsideType onItemClick sends, so
        // reordering the array changes the mapping.
        adapter.setItems(getResources().getStringArray(R.array.out_side));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void readIntent() {
        // Absent extras give time and serverId 0, orderId and outsideType -1, the other ints 0,
        // wrkExtra false, and null for the string, Parcelable and list extras.
        time = getIntent().getLongExtra("time", 0);
        outsideType = getIntent().getIntExtra("type", -1);
        address = getIntent().getStringExtra("address");
        workType = getIntent().getIntExtra("worktype", 0);
        serverId = getIntent().getLongExtra("serverid", 0);
        orderId = getIntent().getLongExtra("orderid", -1);
        originalAddress = getIntent().getStringExtra("original_address");
        wrkExtra = getIntent().getBooleanExtra("wrk_extra", false);
        wrkIndex = getIntent().getIntExtra("wrk_index", 0);
        locType = getIntent().getIntExtra("loc_type", 0);
        wifiInfo = getIntent().getParcelableExtra("wifi_info");
        wifiMatch = getIntent().getIntExtra("wifi_match", 0);
        wifiMatchList = getIntent().getParcelableArrayListExtra("wifi_match_list");
        pointType = getIntent().getIntExtra("point_type", 0);
        moreAddressList = getIntent().getParcelableArrayListExtra("more_address_list");
    }

    private void initDialog() {

        // Cancel goes before the separator marker and the correction label after it; clicks on
        // both arrive in onClick.
        dialog = TitleBar.createTitleWithListener(this, R.string.sign_on_outside, this,
                TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class,
                R.string.location_over_offset);

        // Only the first matching branch sets the hint. With locType 0 the hint depends on
        // workType alone, e.g. workType 1 gives off_outside_hint. With locType nonzero, wifiMatch
        // 0 and pointType 0, no branch matches and the hint is left unchanged.
        if (locType == 0) {
            allowHintView.setText(workType != 0 ? R.string.off_outside_hint : R.string.on_outside_hint);
        } else if (wifiMatch != 0 && pointType == 0) {
            allowHintView.setText(R.string.wifi_outside_hint);
            // This is the only case that also shows the headline with the matched wifi names.
            showWifiList();
        } else if (wifiMatch == 0 && pointType == 1) {

            allowHintView.setText(workType != 0 ? R.string.off_outside_hint : R.string.on_outside_hint);
        } else if (wifiMatch != 0 && pointType == 1) {
            allowHintView.setText(workType != 0 ? R.string.off_outside_hint : R.string.on_outside_hint);
        }

        // 放大突出‘位置校正’
        if (dialog.getRightItem(0) instanceof TextView) {
            ((TextView) dialog.getRightItem(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        }
    }

    private void showWifiList() {
        // The headline is built from the helper's getList result rather than from wifiMatchList
        // directly.
        WifiListHelper helper = new WifiListHelper();
        helper.append(wifiMatchList);
        ArrayList<WifiInfo> list = helper.getList();
        headlineView.setVisibility(View.VISIBLE);
        headlineView.setText(getString(R.string.wifi_list, WifiTextUtils.joinWifiNames(list)));
    }

    // 更新 '位置校正'按钮的显示状态
    private void updateOverOffsetButton() {
        // && binds tighter than ||, so the button is hidden when GPS is on and the network is
        // wifi, or when locType is nonzero and pointType is not 1. Example: locType 0, GPS on,
        // mobile data makes both sides false, so the button is shown.
        if (AndroidUtils.isGpsEnabled(this)
                && NetChangeReciver.getNetworkType(this) == NetChangeReciver.NetworkType.NETWORK_WIFI
                || locType != 0 && pointType != 1) {
            dialog.getRightItem(0).setVisibility(View.GONE);
        } else {
            dialog.getRightItem(0).setVisibility(View.VISIBLE);
            // The label and listener are set again each time the button becomes visible.
            dialog.setRightTextResource(0, R.string.location_over_offset);
            dialog.getRightItem(0).setOnClickListener(this);
        }
    }

    private void registerNetReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here until onDestroy, each connectivity broadcast re-runs updateOverOffsetButton.
        registerReceiver(netReceiver, intentFilter);
    }

    private class OutsideAdapter extends BaseAdapter {

        private String[] items = null;
        private Context context;
        private LayoutInflater inflater;

        public OutsideAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        public void setItems(String[] items) {
            // A null array is ignored, so any earlier array stays in place.
            if (items != null) {
                this.items = items;
            }
        }

        @Override
        public int getCount() {
            // Returning 0 when no array is set keeps getView, which indexes items directly, from
            // being called.
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int i) {
            return items == null ? null : items[i];
        }

        @Override
        public long getItemId(int i) {
            return items == null ? -1 : i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ItemHolder holder = null;
            if (view == null) {
                holder = new ItemHolder();
                // Inflated without a parent; the ListView attaches the row itself.
                view = inflater.inflate(R.layout.activity_workattendance_deviation, null);

                holder.nameView = (TextImageNormalForm) view.findViewById(R.id.select_content);

                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            // Only the last row hides its bottom divider: with three items, position 2 has none
            // while 0 and 1 keep theirs. Both branches set it because recycled rows carry the
            // previous state.
            if (position == items.length - 1) {
                holder.nameView.showBottomDivider(false);
            } else {
                holder.nameView.showBottomDivider(true);
            }

            holder.nameView.setName(items[position]);
            holder.nameView.setExtraIcon(R.drawable.contents_arrow);
            return view;
        }
    }

    private class ItemHolder {
        TextImageNormalForm nameView;
    }

    private BroadcastReceiver netReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from the lookup is caught and ignored, leaving the button as it was.
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // Both branches make the same call, so the connection check does not change the
                // outcome; every connectivity broadcast recomputes the button.
                if ((mobNetInfo == null || !mobNetInfo.isConnected())
                        && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
                    updateOverOffsetButton();
                } else {
                    updateOverOffsetButton();
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Sends on the extras read in readIntent under the same keys, plus "out_side" and
        // "is_anim".
        Intent intent = new Intent(this, WorkAttendanceUnNormalActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("type", outsideType);
        intent.putExtra("time", time);
        intent.putExtra("wrk_index", wrkIndex);
        intent.putExtra("worktype", workType);

        intent.putExtra("orderid", orderId);
        intent.putExtra("serverid", serverId);

        intent.putExtra("wrk_extra", wrkExtra);
        intent.putExtra("loc_type", locType);
        // The cast selects the Parcelable overload of putExtra, matching getParcelableExtra on the
        // reading side.
        intent.putExtra("wifi_info", (Parcelable) wifiInfo);
        intent.putExtra("wifi_match", wifiMatch);
        intent.putExtra("original_address", originalAddress);
        intent.putParcelableArrayListExtra("more_address_list", moreAddressList);

        // Row position maps to the type: 0 is FIELD_PERSONNEL, 1 is BUSINESS_TRAVEL, 2 is OTHER.
        // Any other position sends no "out_side" extra.
        if (position == 0) {
            intent.putExtra("out_side", OutsideType.FIELD_PERSONNEL.name());
        } else if (position == 1) {
            intent.putExtra("out_side", OutsideType.BUSINESS_TRAVEL.name());
        } else if (position == 2) {
            intent.putExtra("out_side", OutsideType.OTHER.name());
        }

        intent.putExtra("is_anim", false);
        startActivity(intent);
        // Finishing right after starting the next screen means going back from it skips this one.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Opening the correction screen does not finish this one, so returning lands here and
        // onResume re-evaluates the button.
        if (view.getId() == R.id.view_title_right) {
            startActivity(new Intent(this, OverOffsetActivity.class));

        } else if (view.getId() == R.id.view_title_left) {
            // The cancel item closes the screen with the exit animation, the counterpart of the
            // enter animation applied in onCreate.
            this.finish();
            AndroidUtils.applyExitAnimation(this);
        }
    }

}
