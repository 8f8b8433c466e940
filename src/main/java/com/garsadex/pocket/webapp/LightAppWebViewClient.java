/*
 * Gates in-page navigation through the overridable isUrlAllowed check. Allowed URLs load normally
 * in the WebView. Other URLs are logged, shown to the user as a short toast, and the load is
 * cancelled.
 */
package com.garsadex.pocket.webapp;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;

/**
 * 轻应用网页的 WebViewClient：只在页面里打开允许的地址（isUrlAllowed），其余的拦下并提示
 */
public class LightAppWebViewClient extends WebViewClient {

    protected final Context context;

    public LightAppWebViewClient(Context context) {
        this.context = context;
    }

    /**
     * 地址是否允许打开，默认都允许
     */
    protected boolean isUrlAllowed(String urlStr) {
        // Subclasses narrow this; as written every URL passes.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isUrlAllowed(url)) {
            // false lets the WebView load the URL itself, while the true below swallows the
            // navigation.
            return false;
        }
        AppLogger.log("WebView", url + " is not in h5 white host list");
        Toast.makeText(context, R.string.light_app_url_not_allowed, Toast.LENGTH_SHORT).show();
        return true;
    }
}
