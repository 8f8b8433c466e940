/*
 * Opens an app's web page inside the shared browser screen. The app id comes from the launching
 * intent, and initData fetches the app detail through AppCenterService. It then joins the returned
 * address and parameters and loads the result into the WebView. Any failure goes to showError,
 * which switches to the load-failed view; tapping that view hides it and runs initData again.
 */
package com.garsadex.pocket.app.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

import com.garsadex.natgas.R;
import com.garsadex.pocket.app.b.KeyValue;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.WebBrowserActivity;
import com.garsadex.pocket.utils.FragmentUtils;

public class AppWebBrowserActivity extends WebBrowserActivity {
    private long appId;

    @Override
    protected void parseIntent() {
        super.parseIntent();

        Intent intent = getIntent();
        if (intent != null) {
            // The value -1 is used when the extra is absent, and initData treats that value as an
            // error.
            appId = intent.getLongExtra("key_app_id", -1);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        titleHelper.setDisplayMode(0);
        // With caching turned off, every visit reloads the page from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void initData() {
        if (appId != -1) {
            titleHelper.showProgress();
            AppCenterService.fetchAppDetail(appId, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    if (isFinishing()) {
                        return;
                    }

                    // A null result shows the failed view.
                    if (result == null) {
                        showError(7);
                        return;
                    }

                    if (result.isError) {
                        showError(result.errorCode);
                    } else {
                        // The detail is expected to be a KeyValue whose key is the base address
                        // and whose value is the query string to append.
                        KeyValue keyValue = (KeyValue) result.data;

                        if (keyValue != null) {
                            String url = keyValue.key;
                            String params = keyValue.value;
                            if (! TextUtils.isEmpty(url)) {
                                if (!TextUtils.isEmpty(params)) {
                                    // Example: url "page?a=1" with params "b=2" becomes
                                    // "page?a=1&b=2", while url "page" becomes "page?b=2". Empty
                                    // params leave the url unchanged.
                                    if (url.contains("?")) {
                                        url += "&" + params;
                                    } else {
                                        url += "?" + params;
                                    }
                                }

                                AppLogger.log("WebBrowserActivity", "url is " + url);
                            } else {
                                AppLogger.log("WebBrowserActivity", "url is null");
                            }

                            // An empty url is still passed to buildUrl and loaded, and only the
                            // log line differs. currentUrl is a field because the posted runnable
                            // reads it later.
                            currentUrl = buildUrl(url);
                            urlHolder.setUrl(currentUrl);

                            // The callback thread is not assumed to be the UI thread, so the
                            // WebView is driven through a posted runnable.
                            FragmentUtils.runOnUi(AppWebBrowserActivity.this, new Runnable() {

                                @Override
                                public void run() {
                                    webView.loadUrl(currentUrl);
                                }
                            });
                        } else {
                            showError(7);
                        }
                    }
                }
            });
        } else {
            AppLogger.log("WebBrowserActivity", "[initData]appId is -1");
            showError(7);
        }
    }

    private void showError(final int errorCode) {
        AppLogger.log("WebBrowserActivity", "[dealWithError]error code is : " + errorCode);
        FragmentUtils.runOnUi(AppWebBrowserActivity.this, new Runnable() {
            public void run() {
                titleHelper.setTitle(R.string.load_failed);
                titleHelper.hideProgress();
                webView.stopLoading();
                loadFailedView.setVisibility(View.VISIBLE);

                // All codes show the failed view, but only these three also show ErrorHandler's
                // message to the user.
                if (errorCode == 9 ||
                        errorCode == 3 ||
                        errorCode == 4) {
                    new ErrorHandler().showError(AppWebBrowserActivity.this, errorCode);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_touch_to_load:
                loadFailedView.setVisibility(View.INVISIBLE);
                // Tapping the failed view hides it and runs the whole fetch again with the same
                // appId.
                initData();
                break;
            default:
                break;
        }
    }
}
