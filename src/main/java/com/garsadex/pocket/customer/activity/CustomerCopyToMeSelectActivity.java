/*
 * Lets the user pick one customer from the list returned by CustomerService.loadViewableCustomers
 * and sends that customer's server id to the screen that asked for it. onCreate builds the list,
 * starts the load, and fills the customers field and the adapter in the same order on the UI
 * thread. onItemClick depends on that shared order to turn the tapped row back into a customer.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.legwork.activity.NewLegworkActivity;
import com.garsadex.pocket.salesopp.activity.OppNewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 从我可以查看的客户中选择一个: 带着 extra_customer_sid_selected 回到 extra_activity_to_return_to 所名的
 * 页面(新建外勤 NewLegworkActivity, 否则新建销售机会 OppNewActivity).
 */
public class CustomerCopyToMeSelectActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Runs parallel to the adapter rows: row i shows customers.get(i).name, so onItemClick can
     * index this list by the clicked position.
     */
    private final List<CustomerLineVo> customers = new ArrayList<CustomerLineVo>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.please_select_customer);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        // Only this one request is made, so the list shows whatever this single result returns,
        // and no later page is loaded.
        CustomerService.loadViewableCustomers(0, Integer.MAX_VALUE, new DataCallback() {
            @Override
            public <T> void onResult(final DataResult<T> result) {
                // The adapter and the customers list are changed only on the UI thread, so the
                // result is posted there before anything is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the load fails, returns no data, or the activity is closing, the list
                        // is left as it was, which is empty on first display.
                        if (isFinishing() || result.isError || result.data == null) {
                            return;
                        }
                        // Both lists are cleared before they are refilled, so a repeated callback
                        // replaces the rows instead of appending duplicates.
                        customers.clear();
                        @SuppressWarnings("unchecked")
                        List<CustomerLineVo> page = (List<CustomerLineVo>) result.data;
                        customers.addAll(page);
                        adapter.clear();
                        for (CustomerLineVo vo : customers) {
                            adapter.add(vo.name);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String returnTo = getIntent().getStringExtra("extra_activity_to_return_to");
        // Any other extra value, including a missing one (equals(null) is false), sends the
        // selection to OppNewActivity.
        Class<?> target = NewLegworkActivity.class.getSimpleName().equals(returnTo)
                ? NewLegworkActivity.class : OppNewActivity.class;
        Intent intent = new Intent(this, target);
        intent.putExtra("extra_customer_sid_selected", customers.get(position).serverId);
        // CLEAR_TOP together with SINGLE_TOP removes the activities above an existing instance of
        // the target and hands it the intent, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Closes the picker so that pressing Back from the target does not return to it.
        finish();
    }
}
