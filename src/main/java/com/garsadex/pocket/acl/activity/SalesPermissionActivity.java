/*
 * Entry page for customer and sales-opportunity permission settings, with one button that opens
 * the record view through the base class's openRecord and one that opens sales settings. Sales
 * settings are loaded through SalesOppCounter first, and SetSalesActivity opens only after a load
 * without error; otherwise a failure toast is shown.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;

/**
 * 销售机会权限设置页面
 */
public class SalesPermissionActivity extends BasePermissionActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its buttons.
        setContentView(R.layout.activity_common_manager);
        initViews();
        initFromIntent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getPageName() {
        return getString(R.string.umengpage_legwrk_visit_list);
    }

    /**
     * 初始化view及变量
     */
    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.customer_manager, this,
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        findViewById(R.id.look_recode).setOnClickListener(this);
        findViewById(R.id.sales_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_title_left:
                goBack();
                break;
            case R.id.look_recode:
                openRecord();
                break;
            case R.id.sales_setting:
                openSalesSetting();
                break;
            default:
                break;
        }
    }

    private void openSalesSetting() {
        // onStart shows a progress dialog, which onResult dismisses before deciding what to show.
        SalesOppCounter.loadSettings(new LoadCallback() {

            @Override
            public void onStart() {
                //显示一个提示
                showProgressDialogRes(null, R.string.load_data);
            }

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // Stops without touching the dialog once the page is finishing or destroyed.
                if (isFinishing() || isActivityDestroyed()) return;
                dismissProgressDialog();// 进度条消失
                // A null result counts as a failure, the same as an error.
                if (result != null && !result.isError) {
                    AndroidUtils.runOnUiThread(SalesPermissionActivity.this, new Runnable() {

                        @Override
                        public void run() {
                            //打开销售机会设置界面
                            Intent intent = new Intent(SalesPermissionActivity.this, SetSalesActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    showToastRes(R.string.load_failed);
                }
            }
        });
    }
}
