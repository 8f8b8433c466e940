/*
 * Shows a checkable row for every parent–child label pair loaded by CustomerService.loadLabels.
 * When the button is pressed, it rebuilds a CustomerLabelDoc from only the checked children,
 * grouped under their parents, and sends it to CustomerService.filterCustomers. The parents and
 * children lists and the adapter rows share one index, and filter() relies on that to map checked
 * positions back to labels. The response is handed to the filtered-results screen together with
 * the checked labels as CustomerType entries.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.net.CustomerListResponse;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerType;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 高级筛选: 勾选客户标签(二级标签), 筛选出带有其中某个标签的我的客户, 在筛选结果页列出.
 */
public class CustomerFilterTypeActivity extends Activity {

    /** 可选的二级标签与其一级标签 */
    private final List<CustomerLabelDoc.CustomerLabelRecord> parents = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
    /**
     * Index i in this list, in parents, and in the adapter all describe the same row; a parent is
     * repeated once for each of its children.
     */
    private final List<CustomerLabelDoc.CustomerLabelRecord> children = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
    private ListView list;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customer_filter_type_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button filter = new Button(this);
        filter.setText(R.string.customer_filter_type_go);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter();
            }
        });
        list = new ListView(this);
        // Multiple-choice mode is what makes isItemChecked in filter() report the ticked rows.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(filter);
        // A height of 0 with weight 1 lets the list take all the space below the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        CustomerService.loadLabels(new LoadCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the list stays empty, and a later button press then finds
                        // nothing checked and shows the toast.
                        if (isFinishing() || result.isError || result.data == null) {
                            return;
                        }
                        // All three lists are cleared together so their indices stay aligned.
                        parents.clear();
                        children.clear();
                        adapter.clear();
                        // For example, parent A with children a1 and a2 and parent B with child b1
                        // gives the rows "A - a1", "A - a2" and "B - b1", with parents [A, A, B].
                        // A parent with no children adds no row.
                        for (CustomerLabelDoc.CustomerLabelRecord parent : ((CustomerLabelDoc) result.data).labelRecords) {
                            for (CustomerLabelDoc.CustomerLabelRecord child : parent.childCustomerLabels) {
                                parents.add(parent);
                                children.add(child);
                                adapter.add(parent.customerLabel.name + " - " + child.customerLabel.name);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Builds the filter from the checked rows, and sends no request when none are checked.
     */
    private void filter() {
        final CustomerLabelDoc selected = new CustomerLabelDoc();
        final ArrayList<CustomerType> types = new ArrayList<CustomerType>();
        // children.size() equals the number of adapter rows, so each visible row is checked
        // exactly once.
        for (int i = 0; i < children.size(); i++) {
            if (!list.isItemChecked(i)) {
                continue;
            }
            CustomerLabelDoc.CustomerLabelRecord parent = null;
            // Looks among the parent records already built for one with the same label id. This
            // way, checking a1 and a2 produces a single A record holding both, instead of two A
            // records.
            for (CustomerLabelDoc.CustomerLabelRecord r : selected.labelRecords) {
                if (r.customerLabel.id == parents.get(i).customerLabel.id) {
                    parent = r;
                }
            }
            if (parent == null) {
                parent = new CustomerLabelDoc.CustomerLabelRecord();
                // The new record reuses the parent's label, and only the checked children are
                // appended to it below.
                parent.customerLabel = parents.get(i).customerLabel;
                selected.labelRecords.add(parent);
            }
            parent.childCustomerLabels.add(children.get(i));
            // types collects the checked child labels in row order, and the results page receives
            // them as-is.
            CustomerType type = new CustomerType();
            type.id = children.get(i).customerLabel.id;
            type.name = children.get(i).customerLabel.name;
            types.add(type);
        }
        // Nothing checked: a toast is shown and no filter request is made.
        if (types.isEmpty()) {
            Toast.makeText(this, R.string.customer_filter_type_none, Toast.LENGTH_SHORT).show();
            return;
        }
        CustomerService.filterCustomers(0, null, Integer.MAX_VALUE, selected, CustomerSortType.DEFAULT, null,
                new ResultCallback() {
                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On error nothing is opened, and the user stays on this screen
                                // with the same selection.
                                if (isFinishing() || result.isError) {
                                    return;
                                }
                                CustomerListResponse rsp = (CustomerListResponse) result.data;
                                // The customers are copied into a new ArrayList and passed
                                // together with the server's totalCount, so the results page can
                                // show the total even when it differs from the number of rows
                                // delivered.
                                IntentLauncher.CustomerNavigator.openCustomerFiltered(CustomerFilterTypeActivity.this, null, -1,
                                        types, new ArrayList<CustomerLineVo>(rsp.customers), rsp.totalCount, false);
                            }
                        });
                    }
                });
    }
}
