/*
 * Shows a chooser with two follow-up kinds for a customer whose id arrives in the "key_customer"
 * extra: a communication record or a legwork check-in. The communication item opens
 * CreateComunicateActivity with the id. The legwork item first loads the location mode through
 * LegWorkService, then opens the legwork location page with that mode and the id. Either path
 * closes this chooser 300 ms after launching the next screen, and finish applies an exit animation
 * to go with the enter animation set in onCreate.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;

public class CustomerComunicateTypeActivity extends BaseUmengStatisActivity implements android.view.View.OnClickListener {

    private TextImageNormalForm communicateItem;
    private TextImageNormalForm legworkItem;

    /**
     * Holds -1 when the extra is absent, and is passed on to both follow-up screens without a
     * check.
     */
    private long customerId;

    /**
     * Last location mode loaded. It keeps its earlier value, null at first, when a load reports an
     * error.
     */
    private LocationMode currentLocation;
    /**
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comunicate_type_choose);
        // Read before initViews so the id is set before either item can be clicked.
        loadCustomerId();
        initViews();

        AndroidUtils.applyEnterAnimation(this);
    }

    public void loadCustomerId() {
        customerId = getIntent().getLongExtra("key_customer", -1L);
    }
    @Override
    public void finish() {
        super.finish();
        AndroidUtils.applyExitAnimation(this);
    }

    /**
     * 初始化各个view
     */
    public void initViews() {
        showTitleBar();
        communicateItem = (TextImageNormalForm) findViewById(R.id.item_create_comunicate);
        communicateItem.setOnClickListener(this);
        legworkItem = (TextImageNormalForm) findViewById(R.id.item_create_legwrk);
        legworkItem.setOnClickListener(this);
    }

    /**
     * 显示title bar
     */
    public void showTitleBar() {
        TitleBar.createTitleWithListener(this, R.string.choose_follow_type, this, TextView.class, R.string.cancel, TitleBar.separatorMarker);
    }

    /**
     * 统计
     */
    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar's left control, which shows the cancel text here.
            case R.id.view_title_left:
                finish();
                break;
            case R.id.item_create_comunicate:
                Intent intent = new Intent(this, CreateComunicateActivity.class);
                intent.putExtra("key_customer", customerId);
                startActivity(intent);
                // onClick runs on the main thread, so this Handler posts there. The isFinishing
                // check skips a second finish if the chooser was already cancelled within the 300
                // ms.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!isFinishing())
                            finish();

                    }
                }, 300);
                break;
            case R.id.item_create_legwrk:

                // 获取定位方式后打开外勤定位页面
                LegWorkService.loadLocationMode(new LoadCallback() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                        // The result can arrive after the activity is destroyed, in which case
                        // nothing is opened.
                        if (!isActivityDestroyed()) {
                            if (!result.isError) {
                                // On error the page still opens, using whatever currentLocation
                                // held before, possibly null.
                                currentLocation = (LocationMode) result.data;
                            }
                            // Launching and the delayed Handler are moved to the UI thread, since
                            // the callback is not assumed to run there.
                            AndroidUtils.runOnUiThread(CustomerComunicateTypeActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    IntentLauncher.LegworkNavigator.openLegworkLocation(CustomerComunicateTypeActivity.this, currentLocation, customerId);
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (!isFinishing())
                                                finish();

                                        }
                                    }, 300);
                                }
                            });
                        }
                    }
                });

                break;
        }
    }

}
