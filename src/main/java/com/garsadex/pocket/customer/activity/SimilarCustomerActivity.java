/*
 * Shows existing customers similar to one about to be created, so the user can either create it
 * anyway or pick one of the matches. The intent supplies the similar list, the pending customer
 * and, optionally, an activity class to return to. When that class is present the adapter runs in
 * choose mode, and both choosing a match and creating deliver a customer server id by starting
 * that activity with clear-top and single-top flags. Without it, creation returns the new id as a
 * RESULT_OK result. Row taps do nothing.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.adapter.SimilarCustomerAdapter;
import com.garsadex.pocket.customer.net.SimilarCustomerResponse;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class SimilarCustomerActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SimilarCustomerAdapter.OnChooseListener {
    public static final String TAG = SimilarCustomerActivity.class.getSimpleName();
    private TitleBar titleBar;
    private ListView listView;
    private SimilarCustomerAdapter adapter;
    private List<SimilarCustomerResponse.SimilarCustomerLineEntity> similarCustomers = new ArrayList<SimilarCustomerResponse.SimilarCustomerLineEntity>();
    private Customer customer;
    /**
     * When non-null, results are delivered by starting this activity instead of through setResult.
     */
    private Class returnTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_customer);
        readIntentExtras();
        initViews();
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        ArrayList<SimilarCustomerResponse.SimilarCustomerLineEntity> entities = intent.getParcelableArrayListExtra("extra_similar_customers");
        if ( entities != null) {
            this.similarCustomers.addAll(entities);
        }
        this.customer = intent.getParcelableExtra("extra_customer");
        this.returnTo = (Class) intent.getSerializableExtra("extra_activity_return_to");
    }

    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.similar_customer, this, ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker, TextView.class, R.string.continue_to_create);

        listView = (ListView) findViewById(R.id.lv_customer_existed);
        listView.setSelector(R.drawable.list_selector);

        // Inflated with no parent and added as a list header, so it takes position 0 and shifts
        // item positions by one.
        View header = LayoutInflater.from(this).inflate(R.layout.view_similar_header,null);
        ((TextView)header.findViewById(R.id.tv_similar_title)).setText(R.string.may_be_similar_to_following_customers);
        listView.addHeaderView(header);

        adapter = new SimilarCustomerAdapter(this, similarCustomers);
        // Choose mode, and the listener behind it, are turned on only when there is an activity to
        // return to.
        adapter.setChooseMode(this.returnTo != null);
        if (this.returnTo != null) {
            adapter.setOnChooseListener(this);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                SimilarCustomerActivity.this.finish();
                break;
            case R.id.view_title_right:
                createCustomer();
                break;
            default:
                break;
        }
    }

    private void createCustomer() {
        // The loading dialog shown here is dismissed inside the asynchronous callback.
        showLoading(R.string.customer_creating);
        CustomerService.createCustomer(customer, true, new ResultCallback() {
            @Override
            public  <T> void onResult(ResultCallback.CallbackResult<T> result) {
                // The callback can arrive after the screen has closed; it returns early without
                // touching the dialog or starting anything.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                dismissLoadingDialog();
                if (result.isError) { //上传失败
                    showCenterToast(new ErrorHandler().getErrorMessage(SimilarCustomerActivity.this, result.errorCode));
                } else {
                    // With a return target, clear-top plus single-top reuses that activity's
                    // existing instance and removes the activities above it, including this one.
                    if (returnTo != null) {
                        com.garsadex.pocket.customer.vo.CustomerLineVo customerLine= (com.garsadex.pocket.customer.vo.CustomerLineVo) result.data;
                        if (customerLine != null) {
                            Intent intent = new Intent(SimilarCustomerActivity.this, returnTo);
                            intent.putExtra("extra_customer_sid_selected", customerLine.serverId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } else {
                        // If the response carries no data, no result is set and the caller sees
                        // the default RESULT_CANCELED, though this screen still finishes.
                        com.garsadex.pocket.customer.vo.CustomerLineVo customerLine= (com.garsadex.pocket.customer.vo.CustomerLineVo) result.data;
                        if (customerLine != null) {
                            Intent intent = new Intent();
                            intent.putExtra("extra_customer_sid_selected", customerLine.serverId);
                            setResult(Activity.RESULT_OK, intent);
                        }
                    }
                    // Every successful creation closes this screen, whether or not an id was
                    // delivered.
                    finish();
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //点击不能进入该客户详情
    }

    @Override
    public void onChoose(SimilarCustomerResponse.SimilarCustomerLineEntity entity) {
        // Choosing is only wired up when returnTo is set, so this branch only logs and returns.
        if (this.returnTo == null) {
            AppLogger.error(TAG, "onCustomerSelect: activityReturnTo is null");
            return;
        }
        Intent intent = new Intent(this, this.returnTo);
        intent.putExtra("extra_customer_sid_selected", entity.customerLine.serverId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This screen is not finished here; the clear-top flag removes it when the target activity
        // sits below it in the task.
        startActivity(intent);
    }

}
