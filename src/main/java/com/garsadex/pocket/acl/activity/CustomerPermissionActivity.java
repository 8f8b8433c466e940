/*
 * Customer-management menu that leads to the permission record, the customer-attribute editor and
 * the customer-tag editor. onCreate builds its own title bar and click wiring, then calls
 * initFromIntent so the title and permission type from the launching Intent apply. Before opening
 * an editor, the info and type entries ask CustomerService to load attributes or labels. The
 * editor opens only when that load returns non-null data without error; otherwise a load-failed
 * toast is shown.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.activity.CustomerSetInfoActivity;
import com.garsadex.pocket.customer.activity.CustomerTagActivity;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;

public class CustomerPermissionActivity extends BasePermissionActivity implements View.OnClickListener {

    private static final String TAG2 = CustomerPermissionActivity.class.getSimpleName();

    private View recordButton;

    private View typeButton;

    private View infoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_manager);
        initViews();
        initFromIntent();
    }

    private void initViews() {
        // Must be created before initFromIntent in onCreate, which sets its title.
        titleBar = TitleBar.createTitleWithListener(this, R.string.customer_manager, this, ImageButton.class,
                Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
        recordButton = findViewById(R.id.customer_recode);
        typeButton = findViewById(R.id.customer_type);
        infoButton = findViewById(R.id.customer_info);
        // All three entries are routed to onClick below.
        typeButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Replaces the base handler entirely, so the back button is handled here too, and the
        // record entry uses the customer_recode id instead of look_recode.
        switch (v.getId()) {
            case R.id.view_title_left:
                goBack();
                break;
            case R.id.customer_recode:
                openRecord();
                break;
            case R.id.customer_info:
                // The loading dialog is shown in onStart and dismissed in the result handler on
                // both outcomes.
                CustomerService.loadCustomerAttrs(new LoadCallback() {

                    @Override
                    public void onStart() {
                        showLoading(R.string.load_data);
                    }

                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        // The result is handled on the UI thread because it dismisses the dialog
                        // and starts an activity or toast.
                        AndroidUtils.runOnUiThread(CustomerPermissionActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                // A null result counts as a failure, the same as an error or
                                // missing data.
                                if (null != result && !result.isError && result.data != null) {
                                    Intent intent = new Intent(CustomerPermissionActivity.this, CustomerSetInfoActivity.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(CustomerPermissionActivity.this, R.string.load_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                break;
            case R.id.customer_type:
                // Same load-then-open pattern as the info entry, using the label list and the tag
                // editor.
                CustomerService.loadLabels(new LoadCallback() {
                    @Override
                    public void onStart() {
                        showLoading(R.string.load_data);
                    }

                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        AndroidUtils.runOnUiThread(CustomerPermissionActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                if (null != result && !result.isError && result.data != null) {
                                    Intent intent = new Intent(CustomerPermissionActivity.this, CustomerTagActivity.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(CustomerPermissionActivity.this, R.string.load_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

}
