/*
 * Lists the customers passed in the launching intent and opens a customer's home page when a row
 * is tapped. Rows are added in the same order as results, so the click position indexes results
 * directly.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.ArrayList;

/**
 * 按类型与距离筛选出的客户: 列出 extra_custm_filtered 中的客户(extra_show_distance 时带距离),
 * 点击进入客户主页.
 */
public class CustomerFilteredActivity extends Activity implements AdapterView.OnItemClickListener {

    private ArrayList<CustomerLineVo> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra becomes an empty list, so the loop below and later clicks never see
        // null.
        results = getIntent().getParcelableArrayListExtra("extra_custm_filtered");
        if (results == null) {
            results = new ArrayList<CustomerLineVo>();
        }
        // The title shows the count from the intent when it is present, otherwise the list size.
        // For example, with 50 rows and a total of 120, the title shows 120.
        int amount = getIntent().getIntExtra("extra_custm_amount", results.size());
        boolean showDistance = getIntent().getBooleanExtra("extra_show_distance", false);
        setTitle(getString(R.string.customer_filtered_title, amount));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        for (CustomerLineVo vo : results) {
            String line = vo.name == null ? "" : vo.name;
            // A negative distance means no distance is shown. The int cast drops the fraction, so
            // 152.8 is shown as 152.
            if (showDistance && vo.distance >= 0) {
                line += "  " + getString(R.string.customer_distance_meter, (int) vo.distance);
            }
            adapter.add(line);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomerLineVo vo = results.get(position);
        IntentLauncher.CustomerNavigator.openCustomerInfoFull(this, vo.serverId, false, vo);
    }
}
