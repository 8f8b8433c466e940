/*
 * Shows a notice that a customer has no address, with a button that opens that customer's update
 * screen and closes this one. The sid comes from the customer_sid extra and is -1 when absent. The
 * left title button closes the screen, and the right one starts the intent built by
 * CustomerIntentHelper with source info attached.
 */
package com.garsadex.pocket.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.customer.CustomerIntentHelper;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.ui.common.TitleBar;

public class CustomerNoneAddrActivity extends BaseImageCacheActivity implements OnClickListener {

    private PublicUnModifyPermissionView permissionView;
    private long customerSid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_none_addr);
        readIntent();
        initTitle();
        initPermissionView();
    }

    public void readIntent () {
        customerSid = getIntent().getLongExtra("customer_sid", -1);
    }

    public void initPermissionView() {
        permissionView = (PublicUnModifyPermissionView) findViewById(R.id.public_ll);
        permissionView.setTipRes(R.string.customer_none_addr_hint);
        permissionView.setBtnTextRes(R.string.customer_add_addr);
        permissionView.setBtnListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen finishes as the update screen opens, so going back from there skips
                // it.
                IntentLauncher.CustomerNavigator.openCustomerUpdate(CustomerNoneAddrActivity.this, customerSid);
                finish();
            }
        });
    }

    public void initTitle() {
        TitleBar.createTitleWithListener(this, R.string.nearly_customer, this, ImageButton.class,
                Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker, ImageButton.class, Integer.valueOf(R.drawable.workday_unconfig));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                // Starts the helper's screen without closing this one.
                IntentLauncher.startWithSourceInfo(CustomerNoneAddrActivity.this,CustomerIntentHelper.createIntent(CustomerNoneAddrActivity.this));
                break;
            default:
                break;
        }
    }
}
