/*
 * Searches customers by name over the network and shows the names in a list. onCreate reads the
 * search scope and builds a keyword box, a button and the list. The button calls search, which
 * runs CustomerService.searchByNet on a new thread and replaces the customers list and adapter
 * rows together on the UI thread. onItemClick either opens the tapped customer's page or, when
 * key_is_choose is set, hands its serverId to CustomerListSelectActivity.returnSelected, so
 * returning works the same as in that picker.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.search.vo.CustomerSearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 按名称搜索客户: 从 key_search_type 的范围(默认我跟进的)搜起. 选择时(key_is_choose)带着 extra_customer_sid_selected
 * 回到 extra_activity_return_to 的页面(没有时作为结果返回), 否则点击进入客户主页.
 */
public class CustomerSearchWithNearbyActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Passed to searchByNet with every keyword.
     */
    private static final int PAGE = 50;

    /**
     * Results in adapter order. onItemClick indexes it directly by list position because this list
     * has no header views.
     */
    private final List<Customer> customers = new ArrayList<Customer>();
    private ArrayAdapter<String> adapter;
    private EditText keyword;
    private CustomerSearchType searchType = CustomerSearchType.FOLLOW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.search);
        // The extra must be the exact name of a CustomerSearchType constant, since valueOf throws
        // IllegalArgumentException for any other string; without the extra, FOLLOW is kept.
        String type = getIntent().getStringExtra("key_search_type");
        if (type != null) {
            searchType = CustomerSearchType.valueOf(type);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        keyword = new EditText(this);
        keyword.setHint(R.string.customer_search_hint);
        Button go = new Button(this);
        go.setText(R.string.search);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(keyword.getText().toString());
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.addView(keyword);
        root.addView(go);
        // Height 0 with weight 1 lets the list take all the height left under the keyword box and
        // the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void search(final String key) {
        // A blank or all-space keyword shows the hint as a toast and sends no request.
        if (key.trim().length() == 0) {
            Toast.makeText(this, R.string.customer_search_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerService.searchByNet(new ArrayList<Long>(), searchType, searchType, key, PAGE,
                            CustomerSortType.DEFAULT, -1, 0, new ResultCallback() {
                                @Override
                                public <T> void onResult(final CallbackResult<T> result) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A finishing page or an error result keeps whatever
                                            // results are already shown; otherwise the new results
                                            // replace them wholesale.
                                            if (isFinishing() || result.isError) {
                                                return;
                                            }
                                            customers.clear();
                                            customers.addAll(((CustomerSearchResult) result.data).customers);
                                            adapter.clear();
                                            for (Customer c : customers) {
                                                adapter.add(c.name);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                } catch (IOException e) {
                    // An IOException from the request is only logged, and the list keeps its
                    // previous results.
                    AppLogger.log("CustomerSearchWithNearbyActivity", "search: " + e);
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long sid = customers.get(position).serverId;
        // Without key_is_choose, a tap only opens the customer page and this page stays open.
        if (!getIntent().getBooleanExtra("key_is_choose", false)) {
            IntentLauncher.CustomerNavigator.openCustomerInfo(this, sid, false);
            return;
        }
        CustomerListSelectActivity.returnSelected(this, sid);
    }
}
