/*
 * Receives WeChat SDK callbacks. Each incoming intent, whether at creation or through onNewIntent,
 * is passed to the IWXAPI, which then calls onReq or onResp on this activity. onReq only logs.
 * onResp logs, shows a toast for the result code and closes the activity.
 */
package com.garsadex.pocket.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.log.AppLogger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调Activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paints a light grey window background before the SDK handles the intent.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ededed")));
        try {
            // Any Exception or Error while creating the API or handling the intent closes the
            // activity instead of crashing it.
            api = WXAPIFactory.createWXAPI(this, AppConstants.WX_APP_ID, false);
            api.handleIntent(getIntent(), this);
        } catch (Exception | Error e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // setIntent comes first so that getIntent on the next line returns the new intent
            // rather than the one that started the activity.
            setIntent(intent);
            api.handleIntent(getIntent(), this);
        } catch (Exception | Error e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        AppLogger.log(
                "WXEntryActivity",
                "onReq openId:" + req.openId + " transaction:" + req.transaction + " type:" + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        AppLogger.log(
                "WXEntryActivity",
                "onResp openId:" + resp.openId + " transaction:" + resp.transaction + " type:" + resp.getType() + " errorcode:" + resp.errCode + " errorStr:"
                        + resp.errStr);
        int errCode = resp.errCode;
        // Codes other than success, denied and cancelled keep this unknown-error text.
        int strId = R.string.errcode_unknown;
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                strId = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                strId = R.string.errcode_deny;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                strId = R.string.errcode_cancel;
                break;
            default:
                break;
        }
        Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
        // The activity closes after every response, once the toast is queued.
        finish();
    }
}
