/*
 * Hosts a light app page in a LightAppWebView and limits navigation to whitelisted hosts. onCreate
 * fetches the H5 whitelist on a background thread and reads the target URL. It then sets up the
 * web view, whose client asks isWhiteListed about the URLs it checks. A one-count latch links the
 * two threads: isWhiteListed blocks until the fetch has finished, whether it succeeded or not.
 */
package com.garsadex.pocket.webapp;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.UriJumper;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class LightAppActivity extends LightAppBaseActivity {

    protected LightAppWebViewClient webViewClient;

    protected String url;
    /**
     * h5白名单
     */
    protected volatile List<String> h5WhiteList = new ArrayList<>();

    /**
     * Released once by the loader thread; until then every whitelist check waits.
     */
    private final CountDownLatch whiteListLoaded = new CountDownLatch(1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        loadWhiteList();
        initUrl();
        initWebView();
        onSetupComplete();
    }

    private void loadWhiteList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    h5WhiteList = AppCenterService.getH5WhiteList();
                    AppLogger.log("WebView", "h5WhiteList=" + h5WhiteList);
                } finally {
                    // Counting down in finally releases waiting checks even if the fetch throws,
                    // which would otherwise block them forever.
                    whiteListLoaded.countDown();
                }
            }
        }).start();

    }

    protected void onSetupComplete() {

    }

    protected int getLayoutResId() {
        return R.layout.activity_light_app;
    }

    protected void initUrl() {
        if (getIntent() != null) {
            url = getIntent().getStringExtra("extra_url");
        }
        // A missing intent or extra becomes an empty string, and surrounding whitespace is
        // trimmed.
        if (url == null) {
            url = "";
        }

        url = url.trim();
    }

    protected void initWebView() {
        webView = (LightAppWebView) findViewById(R.id.webView);

        webViewClient = new LightAppWebViewClient(this) {
            @Override
            protected boolean isUrlAllowed(String urlStr) {
                return isWhiteListed(urlStr);
            }
        };
        webView.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        // If UriJumper accepts the URL, the activity jumps to the handled target and finishes
        // without loading anything in the web view.
        if (url != null && new UriJumper().handleUri(Uri.parse(url))) {
            new UriJumper().jump(this);
            this.finish();
        } else {
            webView.loadUrl(url);
        }
    }

    protected boolean isWhiteListed(String url) {
        // With debug logging enabled every URL is allowed, before any parsing or waiting.
        if (AppLogger.isDebugEnabled()) {
            return true;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        try {
            whiteListLoaded.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }

        if (CollectionUtils.isNotEmpty(h5WhiteList)) {
            for (String whiteHost : h5WhiteList) {
                // An entry of "*" plus a suffix matches any host ending in that suffix, ignoring
                // case; a lone "*" has length 1 and falls to the exact comparison below, and an
                // empty or null list denies every URL.
                if (whiteHost.startsWith("*") && whiteHost.length() >= 2) {
                    if (host.toLowerCase(Locale.US).endsWith(whiteHost.substring(1).toLowerCase(Locale.US))) {
                        AppLogger.log("WebView", url + " is in h5 white host list, urlHost=" + host + ", whiteHost=" + whiteHost);
                        return true;
                    }
                } else {
                    if (host.equalsIgnoreCase(whiteHost)) {
                        AppLogger.log("WebView", url + " is in h5 white host list, urlHost=" + host + ", whiteHost=" + whiteHost);
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
