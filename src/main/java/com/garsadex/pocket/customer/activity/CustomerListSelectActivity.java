/*
 * Shows the customers the user follows as a plain list and hands the tapped one back, either by
 * starting the extra_activity_return_to page or as an activity result. onCreate builds the list,
 * with a new-customer header when a return page is set, and asks CustomerService.filterCustomers
 * for rows. On the UI thread it then fills the customers list and the adapter together.
 * onItemClick maps the tapped row to customers by index and passes its serverId to returnSelected,
 * which the search page also calls.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.net.CustomerListResponse;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择一个我跟进的客户: 有 extra_activity_return_to 时带着所选客户回到那个页面, 否则作为结果返回.
 * 所选客户的 serverId 放在 extra_customer_sid_selected.
 * 带着 extra_show_nearby 与所在位置 extra_position 打开时(外勤签到已定位), 同客户列表的离我最近: 由近到远, 有位置的客户带距离.
 */
public class CustomerListSelectActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Rows in the same order as the adapter's strings; onItemClick relies on index i of one
     * matching index i of the other.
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
        final Class<?> returnTo = (Class<?>) getIntent().getSerializableExtra("extra_activity_return_to");
        if (returnTo != null) {
            // 列表里没有时新建客户, 建好(或在相似客户中选中已有的)后同样回到 returnTo
            Button create = new Button(this);
            create.setText(R.string.new_customer_title);
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.CustomerNavigator.openNewCustomerHidden(CustomerListSelectActivity.this, returnTo);
                }
            });
            listView.addHeaderView(create);
        }
        setContentView(listView);
        // The position is read only when extra_show_nearby is true. Otherwise it stays null, which
        // also picks LAST_FOLLOW_TIME sorting below and leaves the request without a location.
        final MapPosition position = getIntent().getBooleanExtra("extra_show_nearby", false)
                ? (MapPosition) getIntent().getSerializableExtra("extra_position") : null;
        CustomerService.filterCustomers(0, position, Integer.MAX_VALUE, new CustomerLabelDoc(),
                position != null ? CustomerSortType.NEAR_BY : CustomerSortType.LAST_FOLLOW_TIME, null, new ResultCallback() {
                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        // The rows are applied on the UI thread because the adapter feeds a view;
                        // a finishing activity or an error result leaves the list as it was.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing() || result.isError) {
                                    return;
                                }
                                customers.clear();
                                customers.addAll(((CustomerListResponse) result.data).customers);
                                adapter.clear();
                                // Both lists are refilled from scratch so they stay aligned. For
                                // example, a distance of 850.4 shows as 850 meters, while 2345.6
                                // is divided by 1000 and shows as 2.35 km, with 1000 as the cutoff
                                // between the two units.
                                for (CustomerLineVo vo : customers) {
                                    // 距离为负即没有位置, 不显示; 显示方式同客户列表的行(CustomerLineAdapter)
                                    adapter.add(vo.distance < 0D ? vo.name : vo.name + "  " + (vo.distance < 1000
                                            ? getString(R.string.distance_n_meters, "" + (int) vo.distance)
                                            : getString(R.string.distance_n_kms, String.format("%.2f", vo.distance / 1000))));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views count as list positions. With the new-customer button at position 0,
        // tapping position 3 reads customers[2], and the header itself gives -1 and is ignored.
        int index = position - ((ListView) parent).getHeaderViewsCount();
        if (index >= 0) {
            returnSelected(this, customers.get(index).serverId);
        }
    }

    /**
     * 带着所选客户(extra_customer_sid_selected)回到 activity 的 extra_activity_return_to 所名的页面,
     * 没有时作为结果返回; 然后关闭 activity
     */
    static void returnSelected(Activity activity, long sid) {
        Class<?> returnTo = (Class<?>) activity.getIntent().getSerializableExtra("extra_activity_return_to");
        if (returnTo != null) {
            Intent intent = new Intent(activity, returnTo);
            intent.putExtra("extra_customer_sid_selected", sid);
            // With CLEAR_TOP plus SINGLE_TOP, a return page already in the back stack has the
            // pages above it closed and gets the intent through onNewIntent, instead of a new copy
            // being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra("extra_customer_sid_selected", sid);
            activity.setResult(RESULT_OK, data);
        }
        // Both branches end here, so the picker does not stay on the stack after a choice.
        activity.finish();
    }
}
