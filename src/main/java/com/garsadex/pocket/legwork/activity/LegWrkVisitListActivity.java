/*
 * Shows how many visits each person made on one day, and opens that person's legworks for the day
 * when a row is tapped. onCreate truncates the title_str timestamp to local midnight through
 * DateUtils' calendar and keeps the result in dayStart. Each onResume clears deletedLegWrkId and
 * queries statistics for that day, refilling items and the adapter together on the UI thread, so
 * positions line up in onItemClick.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkStatVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 某天的外勤拜访: 按人列出当天的拜访次数(title_str 为当天的任一时刻), 点人进入其当天的外勤
 */
public class LegWrkVisitListActivity extends Activity implements AdapterView.OnItemClickListener {

    /** 详情页删除外勤后记下, 本页回到前台时重新读取 */
    public static long deletedLegWrkId;

    private final List<LegworkStatVo.StatItem> items = new ArrayList<LegworkStatVo.StatItem>();
    private ArrayAdapter<String> adapter;
    private long dayStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.business_outside);
        Calendar c = DateUtils.getCalendar();
        // Without the extra, the current time is used, so the page shows today.
        c.setTimeInMillis(getIntent().getLongExtra("title_str", System.currentTimeMillis()));
        // Truncation to midnight: for example, 15:42:10.500 becomes 00:00:00.000 of the same day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dayStart = c.getTimeInMillis();
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        deletedLegWrkId = 0;
        // The range covers the whole day inclusively, from dayStart to dayStart + 86,400,000 ms -
        // 1, that is 00:00:00.000 to 23:59:59.999; the other arguments are passed as given.
        LegWorkService.queryStatistics(null, dayStart, dayStart + 86400000L - 1, Arrays.asList(0L), 0, Integer.MAX_VALUE,
                new ResultCallback() {
                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing() || result.isError) {
                                    return;
                                }
                                items.clear();
                                adapter.clear();
                                // result.data is cast to LegworkStatVo, and each of its items
                                // gives one row.
                                for (LegworkStatVo.StatItem item : ((LegworkStatVo) result.data).items) {
                                    items.add(item);
                                    // Row text is the formatted count string, two spaces, then the
                                    // name, or nothing when the name is null.
                                    adapter.add(getString(R.string.legwrk_customer_statistics, item.count)
                                            + "  " + (item.name == null ? "" : item.name));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LegworkStatVo.StatItem item = items.get(position);
        // Opens that person's legworks from dayStart, identified by name and contactSid; false is
        // passed as given.
        IntentLauncher.LegworkNavigator.openLegworkPersonal(this, dayStart, item.name, item.contactSid, false);
    }
}
