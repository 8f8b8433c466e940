/*
 * Shows a fixed success screen after a contract request, using a PaymentResultLayout built in code
 * as the content view. onCreate sets that layout before initViews, because initViews looks up its
 * views by id and findViewById finds nothing before a content view is set. The back button only
 * finishes the activity.
 */
package com.garsadex.pocket.store.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.store.widget.PaymentResultLayout;

public class GetContractSuccessActivity extends BaseImageCacheActivity {
    protected LinearLayout topLayout;
    protected LinearLayout bottomLayout;
    protected TextView payStateView;
    protected TextView payInfoView;
    protected TextView startupHintView;
    protected ImageView successLogo;
    protected Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new PaymentResultLayout(this));
        initViews();
    }

    protected void initViews() {
        topLayout = (LinearLayout) findViewById(R.id.ll_top_layout);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_layout);
        successLogo = (ImageView) findViewById(R.id.iv_success_logo);
        startupHintView = (TextView) findViewById(R.id.tv_startup_hint);
        payStateView = (TextView) findViewById(R.id.tv_pay_state);
        payInfoView = (TextView) findViewById(R.id.tv_pay_info);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The state and info texts are fixed here and replace what the layout shows; the top and
        // bottom layouts, logo and startup hint are looked up but keep the layout's content.
        payStateView.setText("索取成功");
        payInfoView.setText("索取合同成功，稍后客服会电话联系您，并将购买合同邮寄给您");
    }

}
