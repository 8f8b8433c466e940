/*
 * Lets the user pick Wi-Fi networks from a list that is refreshed by a scan every 7 seconds, and
 * hands the chosen ones back to the calling screen. The starting entries come from the "wifi_name"
 * and "old_wifi_name" intent extras. A Timer task asks WifiManager for a scan and then asks the
 * presenter to load results, which are handled by the WifiListCallback methods onScanResult and
 * onNoScanResult. Both callbacks rebuild the shown list through wifiHelper and copy it back into
 * wifiList, so row positions match entries. finish puts the selected entries in the result, and
 * onDestroy stops the timer.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.WifiTextUtils;
import com.garsadex.pocket.workattendance.callback.WifiListCallback;
import com.garsadex.pocket.workattendance.helper.presenter.WifiPresenter;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.WifiListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 扫描wifi
 */
public class WifiScanActivity extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, WifiListCallback {
    private WifiPresenter presenter;
    private WifiManager wifiManager;
    private ListView listView;
    private WifiListAdapter adapter;
    private View noDataView;
    private TextView goConnectView;
    private TextView hintView;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    /**
     * Entries shown in the list, in display order; onItemClick indexes it by row position, so it
     * is refilled after every adapter update.
     */
    private ArrayList<WifiInfo> wifiList = new ArrayList<WifiInfo>();
    private ArrayList<WifiInfo> oldWifiList = new ArrayList<WifiInfo>();
    /**
     * Entries passed in at start, kept across scans together with their selection state so they
     * stay in the list even when a scan no longer reports them.
     */
    private ArrayList<WifiInfo> cachedWifiList = new ArrayList<WifiInfo>();
    private WifiListHelper wifiHelper = new WifiListHelper();
    /**
     * A Timer runs its tasks on one background thread; it is cancelled for good in onDestroy and
     * cannot schedule again afterwards.
     */
    private Timer timer = new Timer();
    private TimerTask scanTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_wifi);
        initPresenter();
        initViews();
        loadIntentWifis();
        startScanTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadScanResults();
        // The scroll to the top waits 200 ms, giving the current layout pass time to run before
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 200);
    }

    private void loadIntentWifis() {
        // These reads replace the empty lists created with the fields.
        wifiList = getIntent().getParcelableArrayListExtra("wifi_name");
        oldWifiList = getIntent().getParcelableArrayListExtra("old_wifi_name");
        if (CollectionUtils.isNotEmpty(wifiList)) {
            // A copy of the starting entries is needed because wifiList is cleared and refilled in
            // the scan callbacks, which would otherwise empty the cache too.
            cachedWifiList.addAll(wifiList);
        }

    }

    /**
     * 开启定时任务，每7s扫描一次
     */
    private void startScanTask() {
        // Cancelling any earlier task first keeps a single scan task scheduled.
        cancelScanTask();
        scanTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so view changes and presenter calls are
                // posted to the UI thread, while startScan is called directly from the background.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 提示扫描中
                        if (WifiTextUtils.isWifiEnabled(WifiScanActivity.this)) {
                            hintView.setText(R.string.scan_wifi);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                if (wifiManager != null) {
                    wifiManager.startScan();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        presenter.loadScanResults();
                    }
                });
            }
        };
        // A delay of 0 runs the first scan at once; later scans follow every 7000 ms.
        timer.schedule(scanTask, 0, 7000);
    }

    private void initViews() {
        TitleBar.createTitleWithListener(this, R.string.choose_wifi, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker);
        listView = (ListView) findViewById(android.R.id.list);
        goConnectView = (TextView) findViewById(R.id.go_connect);
        noDataView = findViewById(R.id.no_data);
        hintView = (TextView) findViewById(R.id.wifi_hint);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        adapter = new WifiListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        goConnectView.setOnClickListener(this);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    }

    private void initPresenter() {
        presenter = new WifiPresenter(this);
    }


    private void cancelScanTask() {
        if (scanTask != null) {
            // TimerTask.cancel stops future runs; a run already in progress still completes.
            if (!scanTask.cancel()) {
                scanTask.cancel();
            }
        }
    }

    @Override
    public void onScanResult(List<WifiInfo> scannedList) {
        hintView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        hintView.setText(R.string.scan_wifi);
        AppLogger.log(WifiScanActivity.class.getSimpleName(), "old size:" + wifiList.size());

        //将结果中已经存在的找出来
        List<WifiInfo> saveList = presenter.findSavedWifis(wifiList, scannedList);
        //之前扫描到的存储的wifi，不在本次扫描结果中，那么需要提示
        ArrayList<WifiInfo> deletedList = presenter.findMissingWifis(cachedWifiList, oldWifiList, saveList);
        // Sorts by WifiInfo's own ordering, so the saved entries at the top keep a stable order
        // from scan to scan.
        Collections.sort(saveList);
        wifiHelper.clear();
        //保存的wifi排在最前面
        wifiHelper.append(saveList);
        //已经关闭的wifi，排在最底下
        wifiHelper.removeDuplicates(deletedList);
        wifiHelper.append(deletedList);
        //所有的wifi选择状态要缓存住
        wifiHelper.removeDuplicates(cachedWifiList);
        wifiHelper.append(cachedWifiList);
        // The adapter copies the helper's list into its own list, so later changes to the helper
        // do not alter the rows until setWifiList is called again.
        adapter.setWifiList(wifiHelper.getList());
        AppLogger.log(WifiScanActivity.class.getSimpleName(), "new size:" + wifiHelper.getList().size());
        // Syncing wifiList to the adapter order keeps the positions in onItemClick pointing at the
        // rows the user sees.
        wifiList.clear();
        wifiList.addAll(wifiHelper.getList());
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNoScanResult() {
        progressBar.setVisibility(View.GONE);
        // With earlier entries on hand, the previous list stays visible under a different hint;
        // with none, the empty-state view replaces the list.
        if (CollectionUtils.isNotEmpty(wifiList) || CollectionUtils.isNotEmpty(oldWifiList)) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.close_scan_wifi);
            noDataView.setVisibility(View.GONE);
            // A copy is appended because wifiList itself is cleared and refilled from the helper
            // below.
            List<WifiInfo> oldList = new ArrayList<WifiInfo>();
            oldList.addAll(wifiList);

            wifiHelper.clear();
            wifiHelper.append(oldList);
            // Here wifiList, the last shown list, stands in for the saved matches, since there are
            // no scan results to compare against.
            ArrayList<WifiInfo> deletedList = presenter.findMissingWifis(cachedWifiList, oldWifiList, wifiList);
            //已经关闭的wifi，排在最底下
            wifiHelper.removeDuplicates(deletedList);
            wifiHelper.append(deletedList);
            //所有的wifi选择状态要缓存住
            wifiHelper.removeDuplicates(cachedWifiList);
            wifiHelper.append(cachedWifiList);
            adapter.setWifiList(wifiHelper.getList());
            wifiList.clear();
            wifiList.addAll(wifiHelper.getList());
        } else {
            hintView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            adapter.getWifiList().clear();
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.go_connect:
                PhoneUtils.openWifiSettings(this, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions index wifiList, which matches the adapter order after each callback;
        // out-of-range taps are ignored.
        if (CollectionUtils.isValidIndex(wifiList, position)) {
            WifiInfo wifiInfo = wifiList.get(position);
            wifiInfo.isSelected = !wifiInfo.isSelected;
            adapter.notifyDataSetChanged();
            // Equal entries in the cache and old lists get the same selection state, so the choice
            // survives the next rebuild, which appends cachedWifiList again.
            if (cachedWifiList.contains(wifiInfo)) {
                cachedWifiList.get(cachedWifiList.indexOf(wifiInfo)).isSelected = wifiInfo.isSelected;
            }
            if (oldWifiList.contains(wifiInfo)) {
                oldWifiList.get(oldWifiList.indexOf(wifiInfo)).isSelected = wifiInfo.isSelected;
            }
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // 已选择的wifi
        ArrayList<WifiInfo> selectedList = presenter.getSelectedWifis(adapter.getWifiList());
        selectedList = wifiHelper.toResultList(selectedList);
        intent.putParcelableArrayListExtra("wifi_name", selectedList);
        setResult(RESULT_OK, intent);
        // The periodic scan also stops here.
        cancelScanTask();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        cancelScanTask();
        timer.cancel();
        super.onDestroy();
    }

    class ItemViewHolder {
        public TextImageNormalForm itemView;
    }

    private class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        List<WifiInfo> wifiList = new ArrayList<WifiInfo>();

        public WifiListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setWifiList(List<WifiInfo> list) {
            wifiList.clear();
            if (CollectionUtils.isNotEmpty(list)) {
                wifiList.addAll(list);
            }
            notifyDataSetChanged();
        }

        public List<WifiInfo> getWifiList() {
            return wifiList;
        }

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            View view = convertView;
            // A recycled row without a holder tag is inflated again, so the cast below only ever
            // sees an ItemViewHolder.
            if (view == null || view.getTag() == null) {
                view = inflater.inflate(R.layout.item_wifi_info, null);
                holder = new ItemViewHolder();
                holder.itemView = (TextImageNormalForm) view.findViewById(R.id.wifi_info);
                view.setTag(holder);

            } else {
                holder = (ItemViewHolder) view.getTag();
            }
            WifiInfo wifiInfo = wifiList.get(position);
            // The first row gets no top divider; every later row does.
            holder.itemView.showTopDivider(position != 0);
            holder.itemView.setTag(position);
            if (wifiInfo != null) {
                holder.itemView.setExtraIcon(wifiInfo.isSelected ? R.drawable.picture_selected_orange : R.drawable.uncheck);
                if (!TextUtils.isEmpty(wifiInfo.ssid)) {
                    holder.itemView.setName(wifiInfo.ssid);
                }
            } else {
                // A null entry clears the position tag that was set on the row just above.
                holder.itemView.setTag(null);
            }
            return view;
        }
    }

}
