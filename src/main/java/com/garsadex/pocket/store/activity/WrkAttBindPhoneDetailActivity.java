/*
 * Shows a store product detail page with a product card, a picture strip, the paid period and an
 * on/off field for attendance phone binding. For managers, bindServiceInfo fetches the current
 * status asynchronously and keeps it in signStatus. Clicking the field sends signStatus to a
 * settings screen opened with request code 1111, and onActivityResult rewrites it. Because of
 * this, each click sends the latest known value. If the status request fails, the field becomes a
 * trigger that runs the request again.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.activity.setting.ProductStatusSettingActivity;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

/**
 * 移动考勤详情页
 */
public class WrkAttBindPhoneDetailActivity extends BaseStoreDetailActivity implements View.OnClickListener {

    private View periodLineView;
    private View serviceInfoView;
    private TextFieldView startUpField;
    /**
     * This is the last known binding status: 1 displays kaiqi and any other value displays close.
     * It is 0 until a response or a settings result arrives.
     */
    private int signStatus;

    public WrkAttBindPhoneDetailActivity() {
        signStatus = 0;
    }

    @Override
    public View createHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.store_bindphone_wrkatt_activity, null);
        this.recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_main);
        this.detailView = (StoreDetailTextView) headerView.findViewById(R.id.detail);
        this.startUpField = (TextFieldView) headerView.findViewById(R.id.start_up);
        startUpField.setTextItemLabel(R.string.bind_phone_wrkatt);
        startUpField.setTextItemValue(R.string.close);
        this.subtitleView = (TextView) headerView.findViewById(R.id.store_period);
        this.periodLineView = headerView.findViewById(R.id.store_period_line);
        this.serviceInfoView = headerView.findViewById(R.id.service_info);
        this.detailView.setVisibility(View.GONE);
        // The detail card and the service block stay hidden until the bind methods have data.
        this.serviceInfoView.setVisibility(View.GONE);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        return headerView;
    }

    @Override
    public int getTitleResId() {
        return R.string.enterprise_service_detail;
    }


    @Override
    protected void resetDetailViews() {
        super.resetDetailViews();
        serviceInfoView.setVisibility(View.GONE); // 默认隐藏
    }

    @Override
    public void setupSubclassUi() {
        adapter = new StoreDetailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bindProduct(Product product, boolean isManager) {
        if (product != null) {
            this.product = product;
            detailView.setStoreIcon(product.getIcon());
            detailView.setVisibility(View.VISIBLE);
            detailView.setStoreTxt(product.name);
            detailView.setStoreDetail(product.descD);
            // The yearly price text is the default. Only periodTimeType "2" in extras switches it
            // to the monthly text.
            detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price),
                    PeriodFormatter.formatPeriod(this.product.extras)));
            if (product != null && product.getExtras() != null) {
                String periodTimeType = product.extras.get("periodTimeType");
                if ("1".equals(periodTimeType)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_year, PriceFormatter.formatPrice(product.price),
                            PeriodFormatter.formatPeriod(this.product.extras)));
                } else if ("2".equals(periodTimeType)) {
                    detailView.setStorePriceValue(getString(R.string.price_of_month, PriceFormatter.formatPrice(product.price),
                            PeriodFormatter.formatPeriod(this.product.extras)));
                }
            }
            adapter.setPictures(getPictureAttachments(product));
            // The cast requires the strip's parent to be a LinearLayout; setLayoutParams applies
            // the chosen height.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            if (adapter.isHorizontal()) {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_horizontal);
            } else {
                params.height = getResources().getDimensionPixelSize(R.dimen.store_image_vertical);
            }
            recyclerView.setLayoutParams(params);
        } else {
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindServiceInfo(final ServerItemInfo data) {

        if (data != null) {
            // The end date is shown only for a service that isServiceValid accepts, and the block
            // is reopened only if it is GONE.
            if (isServiceValid(data)) {
                subtitleView.setText(getString(R.string.buy_service_period, DateUtils.format(data.endTime, DateUtils.DATE_PATTERN)));
                subtitleView.setVisibility(View.VISIBLE);

                if (serviceInfoView.getVisibility() == View.GONE) {
                    serviceInfoView.setVisibility(View.VISIBLE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }

        } else {
            AppLogger.log("BaseStoreDetailActivity", "data is null");
            serviceInfoView.setVisibility(View.GONE);
        }

        // The fromIm hide at the end runs before the status request returns. The success path
        // changes only the field and its line, never serviceInfoView, so a block hidden there
        // stays hidden.
        if (!isManager) {
            startUpField.setVisibility(View.GONE);
            periodLineView.setVisibility(View.GONE);
            if (subtitleView.getVisibility() == View.GONE) {
                serviceInfoView.setVisibility(View.GONE); // 既没有期限也没有启用字段，隐藏整个模块
            }
        } else {
            // The value is blank while the status request runs. On failure the error is shown and
            // a click on the field requests the status again.
            startUpField.setTextItemValue("");
            AttendanceRecordUtils.getBindPhoneStatus(new StoreCallback<Integer>() {
                @Override
                public void onSuccess(final Integer status) {
                    // A response may arrive after the page has closed, and in that case nothing is
                    // touched. Otherwise the view work is posted with runOnUiThread, so it runs on
                    // the main thread whichever thread delivers the result.
                    if (isActivityDestroyed() || isFinishing()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startUpField.setVisibility(View.VISIBLE);
                            periodLineView.setVisibility(View.VISIBLE);
                            // signStatus is stored before the listener is set, so the first click
                            // already sends the fetched value.
                            signStatus = status;
                            if (status == 1) {
                                startUpField.setTextItemValue(R.string.kaiqi);
                            } else {
                                startUpField.setTextItemValue(R.string.close);
                            }
                            startUpField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // signStatus is read when the click happens rather than
                                    // captured earlier, so a value updated by onActivityResult is
                                    // the one sent. setting_status is also the key that is read
                                    // back from the result.
                                    Intent intent = new Intent(WrkAttBindPhoneDetailActivity.this, ProductStatusSettingActivity.class);
                                    intent.putExtra("setting_status", signStatus);
                                    intent.putExtra("setting_title", getString(R.string.bind_phone_wrkatt));
                                    intent.putExtra("setting_function_name", "attendanceBinding");
                                    startActivityForResult(intent, 1111);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(final int errCode, final String msg) {
                    if (isActivityDestroyed() || isFinishing()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // ErrorHandler turns the code and the message into the toast text. The
                            // field keeps the blank value set before the request.
                            showToast(new ErrorHandler().withError(WrkAttBindPhoneDetailActivity.this, errCode, msg));
                            startUpField.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // data is final, so the retry reruns the whole method with the
                                    // same ServerItemInfo. That repeats the subtitle and
                                    // visibility steps as well as the status request.
                                    bindServiceInfo(data);
                                }
                            });
                        }
                    });
                }
            });
        }

        if (fromIm) {
            serviceInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click goes to the base handler.
        switch (v.getId()) {
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1111 with a result Intent updates signStatus. A missing extra gives 0,
        // which shows close.
        if (requestCode == 1111 && data != null) {
            signStatus = data.getIntExtra("setting_status", 0);
            if (signStatus == 1) startUpField.setTextItemValue(R.string.kaiqi);
            else startUpField.setTextItemValue(R.string.close);
        }
    }
}
