/*
 * Lets the user uncheck customers in a mass SMS target list and returns the resulting exclusions.
 * It loads all targets for the filter, checks every row except those already excluded, and updates
 * excluded on each tap. On confirm it re-queries the counts with the exclusions applied, then
 * fetches the remaining SMS quota, and returns both along with the exclusion list.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.net.SmsCustmCount;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 复查群发对象: 列出筛选出的全部客户, 取消勾选的不发送. 确定后以 extra_custms_excluded 返回不发送的客户,
 * 同时带回新的人数(extra_custm_count)与剩余短信条数(extra_sms_remaining_count).
 */
public class CustmsSelectedReViewActivity extends Activity {

    private CustomerLabelDoc labelDoc;
    private int custmType;
    /**
     * Holds the loaded customers at the same positions as the adapter rows, so a list position
     * maps straight to a customer.
     */
    private final List<CustomerLineVo> customers = new ArrayList<CustomerLineVo>();
    /**
     * Server IDs of customers who are not to receive the SMS; never null after onCreate.
     */
    private ArrayList<Long> excluded;
    private ListView list;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.filter_custm);
        Intent intent = getIntent();
        labelDoc = (CustomerLabelDoc) intent.getSerializableExtra("extra_custm_label_doc");
        custmType = intent.getIntExtra("extra_custm_type", 1);
        @SuppressWarnings("unchecked")
        ArrayList<Long> given = (ArrayList<Long>) intent.getSerializableExtra("extra_custms_excluded");
        // A copy, so taps do not change the list held by the incoming intent.
        excluded = given == null ? new ArrayList<Long>() : new ArrayList<Long>(given);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText(R.string.confirm);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView flips the check before calling this
                // listener, so isItemChecked gives the new state: checked removes the ID,
                // unchecked adds it once. sid is a Long, so remove takes the object overload, not
                // an index.
                Long sid = customers.get(position).serverId;
                if (list.isItemChecked(position)) {
                    excluded.remove(sid);
                } else if (!excluded.contains(sid)) {
                    excluded.add(sid);
                }
            }
        });
        root.addView(done);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        CustomerService.queryMassTextingTargets(labelDoc, custmType, null, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || result.isError) {
                            return;
                        }
                        // Both lists are cleared first so the positions of customers and adapter
                        // rows stay aligned.
                        customers.clear();
                        adapter.clear();
                        for (Object o : (List<?>) result.list) {
                            customers.add((CustomerLineVo) o);
                            adapter.add(((CustomerLineVo) o).name);
                        }
                        adapter.notifyDataSetChanged();
                        // Checks are set after the rows exist. Customers already in excluded stay
                        // unchecked; e.g. if ID 42 came in excluded, its row shows unchecked.
                        for (int i = 0; i < customers.size(); i++) {
                            list.setItemChecked(i, !excluded.contains(customers.get(i).serverId));
                        }
                    }
                });
            }
        });
    }

    private void done() {
        // The two requests run one after the other: the quota request starts only after the count
        // answer arrives.
        CustomerService.queryMassTextingTargets(labelDoc, custmType, excluded, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> countResult) {
                CustomerService2.getRemainingSmsCount(new ResultCallback() {
                    @Override
                    public <U> void onResult(final CallbackResult<U> remaining) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A page that is already closing returns nothing.
                                if (isFinishing()) {
                                    return;
                                }
                                Intent data = new Intent();
                                data.putExtra("extra_custms_excluded", excluded);
                                // A failed request still ends with RESULT_OK and the exclusion
                                // list; only that value's extra is left out.
                                if (!countResult.isError) {
                                    data.putExtra("extra_custm_count", (SmsCustmCount) countResult.data);
                                }
                                if (!remaining.isError && remaining.data != null) {
                                    data.putExtra("extra_sms_remaining_count", (Long) remaining.data);
                                }
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        });
                    }
                }, false);
            }
        });
    }
}
