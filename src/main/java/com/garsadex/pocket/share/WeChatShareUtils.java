/*
 * Shares web pages to WeChat through an IWXAPI that is created and registered with
 * AppConstants.WX_APP_ID when an instance is built. newInstance also passes the activity's intent
 * to handleIntent, which lets the SDK deliver requests and responses to onReq and onResp on this
 * object; both only log. The two share methods check for the WeChat package, build a web page
 * message with a thumbnail, falling back to the bundled logo, then call beginShare and send the
 * request. They differ only in where the description comes from.
 */
package com.garsadex.pocket.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.FragmentUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享支持类
 */
public class WeChatShareUtils extends ShareBase implements IWXAPIEventHandler {
    private Activity activity;
    private IWXAPI wxApi;

    /**
     * Unlike the bare constructor, this also hands the activity's launch intent to the SDK right
     * away.
     */
    public static WeChatShareUtils newInstance(Activity activity) {
        WeChatShareUtils weChatShareUtils = new WeChatShareUtils(activity);
        weChatShareUtils.handleIntent(activity.getIntent());
        return weChatShareUtils;
    }

    public WeChatShareUtils(Activity activity) {
        super();
        this.activity = activity;
        // The registerApp result is only logged; a false result does not stop later sends.
        wxApi = WXAPIFactory.createWXAPI(activity, AppConstants.WX_APP_ID, false);
        boolean registerResult = wxApi.registerApp(AppConstants.WX_APP_ID);
        Log.i("WeChatShareUtils", "register wx app result:" + registerResult);
    }

    public void handleIntent(Intent intent) {
        // This object is passed as the handler, so onReq and onResp here receive whatever the
        // intent carries.
        wxApi.handleIntent(intent, this);
    }

    /**
     * 微信分享网页
     *
     * @param title       分享的网页的标题
     * @param webpageUrl  分享的网页的url
     * @param targetScene 0代表发送到微信好友，1代表到微信朋友圈
     * @param thumb       分享的图片缩略图
     */
    public void shareWebpage(String title, String webpageUrl, int targetScene, Bitmap thumb) {
        // Only the single WeChat package name is checked; otherwise a dialog is shown and nothing
        // is sent.
        if (!isPackageInstalled(activity, "com.tencent.mm")) {
            new AlertDialog.Builder(activity).setMessage(R.string.no_install_wechat).setNegativeButton(R.string.ok, null).show();
        } else {
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage wxMediaMessage = new WXMediaMessage();
            wxMediaMessage.title = title;
            // A null thumb falls back to the logo, decoded again on each call.
            if (thumb == null) {
                Bitmap bitmap = FragmentUtils.decodeBitmap(activity.getResources(), R.drawable.share_logo);
                wxMediaMessage.setThumbImage(bitmap);
            } else {
                wxMediaMessage.setThumbImage(thumb);
            }
            wxMediaMessage.mediaObject = wxWebpageObject;
            // The description is always the fixed share_from_pocket string here;
            // shareWebpageWithDescription takes it from the caller.
            wxMediaMessage.description = activity.getString(R.string.share_from_pocket);

            SendMessageToWX.Req request = new SendMessageToWX.Req();
            // The transaction id is "webpage" followed by the current time in milliseconds.
            request.transaction = buildTransaction("webpage");
            request.message = wxMediaMessage;
            request.scene = targetScene;

            // beginShare is called before sendReq; the send result is only logged and does not
            // change the flow.
            MoaApplication.getInstance().beginShare();
            boolean sendRet = wxApi.sendReq(request);
            Log.i("WeChatShareUtils", "send request result:" + sendRet);

        }
    }

    /**
     * 微信分享网页和描述信息
     *
     * @param title       分享的网页标题
     * @param description 分享的网页概要描述
     * @param webpageUrl  分享的网页的url
     * @param targetScene 0代表发送到微信好友，1代表到微信朋友圈
     * @param thumb       分享的图片缩略图
     */
    public void shareWebpageWithDescription(String title, String description, String webpageUrl, int targetScene, Bitmap thumb) {
        if (!isPackageInstalled(activity, "com.tencent.mm")) {
            new AlertDialog.Builder(activity).setMessage(R.string.no_install_wechat).setNegativeButton(R.string.ok, null).show();
        } else {
            WXWebpageObject wxWebpageObject = new WXWebpageObject();
            wxWebpageObject.webpageUrl = webpageUrl;

            WXMediaMessage wxMediaMessage = new WXMediaMessage();
            wxMediaMessage.title = title;
            if (thumb == null) {
                Bitmap bitmap = FragmentUtils.decodeBitmap(activity.getResources(), R.drawable.share_logo);
                wxMediaMessage.setThumbImage(bitmap);
            } else {
                wxMediaMessage.setThumbImage(thumb);
            }
            wxMediaMessage.mediaObject = wxWebpageObject;
            // Apart from this caller-supplied description, the steps match shareWebpage.
            wxMediaMessage.description = description;

            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.transaction = buildTransaction("webpage");
            request.message = wxMediaMessage;
            request.scene = targetScene;

            MoaApplication.getInstance().beginShare();
            boolean sendRet = wxApi.sendReq(request);
            Log.i("WeChatShareUtils", "send request result:" + sendRet);

        }
    }

    /**
     * A null type gives just the millisecond digits; two calls in the same millisecond with the
     * same type yield the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }


    @Override
    public void onReq(BaseReq baseReq) {
        AppLogger.info("WeChatShareUtils", "baseReq:" + baseReq.transaction);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only errCode and errStr are logged; no other state changes.
        AppLogger.info("WeChatShareUtils", "baseResp:" + baseResp.errCode + " errorstr:" + baseResp.errStr);
    }
}
