/*
 * Receives WeChat payment callbacks and records the outcome in the static
 * PaymentActivity.payStatus field. onCreate and onNewIntent pass each intent to the IWXAPI, which
 * calls onResp with the result.
 */
package com.garsadex.pocket.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.activity.order.PaymentActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调入口
 */
public class WXPayEntryActivity extends BaseUmengStatisActivity implements IWXAPIEventHandler {
    private static final String tag = WXPayEntryActivity.class.getSimpleName();

    private IWXAPI api;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, AppConstants.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls match the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        AppLogger.log(tag, "onReq,req=" + req);
    }

    @Override
    public void onResp(final BaseResp resp) {
        AppLogger.log(tag, "onResp--->onPayFinish, errCode = " + resp.errCode);

        // 5: 微信支付结果
        if (resp.getType() == 5) {
            if (resp.errCode == 0) {
                // Success sets status 2 and broadcasts "payment_wechatpay_success" for listeners;
                // every nonzero code, -2 included, sets status 3.
                PaymentActivity.payStatus = 2;
                // 通知支付成功
                sendBroadcast(new Intent("payment_wechatpay_success"));
            } else {
                if (resp.errCode == -2)
                    PaymentActivity.payStatus = 3;
                else
                    PaymentActivity.payStatus = 3;
            }
            finish();
        }

    }
}
