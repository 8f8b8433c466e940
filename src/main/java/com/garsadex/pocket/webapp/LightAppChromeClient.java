/*
 * Routes a page's file-chooser request to the hosting activity. The page's callback is stored on
 * LightAppBaseActivity, and the intent built from the page's chooser parameters is started for
 * result, so at most one chooser callback is pending at a time.
 */
package com.garsadex.pocket.webapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 轻应用网页的 WebChromeClient：网页选文件时打开系统的选择界面（请求码 30583），结果由
 * LightAppBaseActivity.onActivityResult 交回网页
 */
public class LightAppChromeClient extends WebChromeClient {

    /** 选文件的请求码，LightAppBaseActivity 按它交回结果 */
    public static final int REQUEST_FILE_CHOOSER = 30583;

    private final Context context;

    public LightAppChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Returning false tells the WebView that no chooser is shown when the host is not a
        // LightAppBaseActivity.
        if (!(context instanceof LightAppBaseActivity)) {
            return false;
        }
        LightAppBaseActivity activity = (LightAppBaseActivity) context;
        // A callback still pending is completed with null before being replaced, so the earlier
        // page request is not left waiting.
        if (activity.filePathCallbackLollipop != null) {
            activity.filePathCallbackLollipop.onReceiveValue(null);
        }
        activity.filePathCallbackLollipop = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        // true tells the WebView that filePathCallback will be answered later.
        return true;
    }
}
