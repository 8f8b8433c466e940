/*
 * Lets the user pick a customer type from the top-level labels and returns the chosen name.
 * onCreate loads the labels through CustomerService.loadLabels, fills the adapter on the UI thread
 * and checks the row equal to extra_check_index. onItemClick returns the tapped name along with
 * key_customer_id copied from the incoming intent.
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
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;

import java.util.ArrayList;

/**
 * 选择客户类型(一级标签): extra_check_index 为当前类型名称并被勾选; 选中后以 extra_check_index 返回所选名称,
 * 同时带回 key_customer_id.
 */
public class CustomerSelectTypeWithActionActivity extends Activity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customer_select_type_title);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        final String current = getIntent().getStringExtra("extra_check_index");
        // The list starts empty and is filled when the labels arrive; an error or null data leaves
        // it empty.
        CustomerService.loadLabels(new LoadCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || result.isError || result.data == null) {
                            return;
                        }
                        adapter.clear();
                        for (CustomerLabelDoc.CustomerLabelRecord r : ((CustomerLabelDoc) result.data).labelRecords) {
                            adapter.add(r.customerLabel.name);
                        }
                        adapter.notifyDataSetChanged();
                        // Checking must come after the rows are added because setItemChecked works
                        // on positions. A null or unknown current name leaves nothing checked, and
                        // the loop checks every matching row, so with duplicates the last match
                        // stays checked.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItem(i).equals(current)) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("extra_check_index", adapter.getItem(position));
        // Passed through unchanged, or 0 when the caller sent none, so the result carries the same
        // customer id the page was opened with.
        data.putExtra("key_customer_id", getIntent().getLongExtra("key_customer_id", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
