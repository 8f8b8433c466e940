/*
 * Shows the customer's invoice request form and sends it for one trade. The trade id and a
 * local-exist flag come from the launch intent. On submit, the current activity state decides what
 * is built from the form: state 1 builds an InvoiceDetail and state 2 builds a DomainInfo. Either
 * one is shown in a confirmation dialog. Confirming shows a loading indicator and calls
 * submitInvoiceDetail, which sends the request through StoreService.applyInvoice. On success, or
 * on one error code that is treated as success, the submitted detail and trade id are returned to
 * the caller with RESULT_OK and the activity finishes.
 */
package com.garsadex.pocket.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.vo.form.FormValues;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.activity.setting.InvoiceSettingActivity;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.entity.Invoice;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.InvoiceDetailBase;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.widget.DomainInfoDialog;
import com.garsadex.pocket.store.widget.InvoiceDetailDialog;

/**
 * 请求开发票界面
 * （客户创建开发票）
 * <p/>
 */
public class AskforInvoiceActivity extends InvoiceSettingActivity {

    /**
     * Read from "extra_trade_id"; sent with the apply request and put back into the result intent
     * so the caller can tell which trade the invoice belongs to.
     */
    private String tradeId;
    /**
     * Read from "extra_local_exist", and false when the extra is absent.
     */
    private boolean localExist;

    @Override
    protected Intent parseIntentExtras(Intent intent) {
        // Lets the base class read its own extras before this subclass reads the trade id and flag
        // from the same intent.
        super.parseIntentExtras(intent);
        this.tradeId = intent.getStringExtra("extra_trade_id");
        this.localExist = intent.getBooleanExtra("extra_local_exist", false);
        return intent;
    }

    @Override
    protected void submitInvoice() {
        // Read once and used for two things: FormUtils.parseForm uses it to pick the form items,
        // and the branch below uses it to pick which entity to build, so the two always agree.
        final int state = this.getActivityState();
        try {
            // If parsing throws, control jumps to the catch at the end. The error is only logged,
            // and no dialog or toast is shown.
            FormValues values = FormUtils.parseForm(this, this.getFormItems(), state);
            if (state == 1) {
                final InvoiceDetail invoiceDetail = new InvoiceDetail(values);
                // Nothing is sent until the user confirms in this dialog. The negative button only
                // closes it and leaves the form as it was.
                final InvoiceDetailDialog invoiceDialog = PriceFormatter.createInvoiceDetailDialog(this, invoiceDetail);
                invoiceDialog.setOnNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        invoiceDialog.dismiss();
                    }
                });
                invoiceDialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is dismissed before the loading indicator appears, so only
                        // one of them is on screen at a time.
                        invoiceDialog.dismiss();
                        showLoading(R.string.submitting);
                        submitInvoiceDetail(invoiceDetail);
                    }
                });
                invoiceDialog.show();
            } else if (state == 2) {
                // State 2 takes the DomainInfo path. After confirmation it goes through the same
                // submitInvoiceDetail call, which detects the subtype.
                final DomainInfo domainInfo = new DomainInfo(values);
                final DomainInfoDialog domainInfoDialog = PriceFormatter.createDomainInfoDialog(this, domainInfo);
                domainInfoDialog.setOnNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        domainInfoDialog.dismiss();
                    }
                });
                domainInfoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        domainInfoDialog.dismiss();
                        showLoading(R.string.submitting);
                        submitInvoiceDetail(domainInfo);
                    }
                });
                domainInfoDialog.show();
            } else {
                // Any state other than 1 or 2 submits nothing; it shows a toast and logs the state
                // value.
                this.showToastRes(R.string.illegal_state_of_activity);
                AppLogger.log("AskforInvoiceActivity", "illegal activityState : " + state);
            }
        } catch (Exception e) {
            AppLogger.log("AskforInvoiceActivity", Log.getStackTraceString(e));
        }
    }

    @Override
    protected void submitInvoiceDetail(final InvoiceDetailBase detail) {
        // -1 marks an unknown subtype. InvoiceDetail maps to 1 and DomainInfo to 2, the same
        // numbers the form states use. A null detail fails both instanceof tests and stays -1.
        int type = -1;
        if (detail instanceof InvoiceDetail) {
            type = 1;
        } else if (detail instanceof DomainInfo) {
            type = 2;
        }
        if (type != -1) {
            // The Invoice returned in the callback is not read. The result intent carries the
            // detail that was submitted.
            StoreService.applyInvoice("", tradeId, 2, type, detail, new StoreCallback<Invoice>() {
                @Override
                public void onSuccess(Invoice data) {
                    // The callback body is posted to the UI thread because it dismisses the
                    // loading dialog, sets the result and finishes the activity.
                    AskforInvoiceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the response arrives after the activity is destroyed or
                            // finishing, it is ignored, so a closed screen is never touched.
                            if (AskforInvoiceActivity.this.isActivityDestroyed()) {
                                return;
                            }
                            if (isFinishing()) {
                                return;
                            }
                            AskforInvoiceActivity.this.dismissLoadingDialog();
                            Intent intent = new Intent();
                            intent.putExtra("extra_invoice_detail", detail);
                            intent.putExtra("extra_trade_id", tradeId);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                @Override
                public void onError(final int errorCode, final String errorReason) {
                    AskforInvoiceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AskforInvoiceActivity.this.isActivityDestroyed()) {
                                return;
                            }
                            if (isFinishing()) {
                                return;
                            }
                            // The loading dialog is dismissed before the branch, so every error
                            // path clears it.
                            dismissLoadingDialog();
                            // this error code is handled the same way as a success
                            if (-55678735 == errorCode) {
                                Intent intent = new Intent();
                                intent.putExtra("extra_invoice_detail", detail);
                                intent.putExtra("extra_trade_id", tradeId);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                // A non-empty reason from the server is shown as is. Otherwise
                                // ErrorHandler turns the numeric code into a message.
                                if (!TextUtils.isEmpty(errorReason)) {
                                    showToast(errorReason);
                                } else {
                                    new ErrorHandler().showError(AskforInvoiceActivity.this, errorCode);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // Reached only when the detail is neither subtype, so the logged type is always -1.
            AppLogger.log("AskforInvoiceActivity", "Illegal invoice type " + " " + type);
        }
    }
}
