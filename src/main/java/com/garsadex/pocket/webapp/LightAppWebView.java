/*
 * WebView subclass that configures itself in both constructors: it applies the shared
 * WebViewConfigurer settings, disables caching, tags the user agent with the app version, installs
 * default web and chrome clients, and hands any download to the external browser.
 */
package com.garsadex.pocket.webapp;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.WebViewConfigurer;

public class LightAppWebView extends WebView implements DownloadListener {

    private LightAppChromeClient chromeClient;

    public LightAppWebView(Context context) {
        super(context);
        setupWebView();
    }

    public LightAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }


    @SuppressWarnings("deprecation")
    private void setupWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Rendering is forced into a software layer from API 11 on.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        WebViewConfigurer.setupBasic(this);
        WebViewConfigurer.setupDisplay(this);
        WebViewConfigurer.setupStorage(this);
        WebViewConfigurer.setupAppCache(getContext().getApplicationContext(), this, 8000);

        // This comes after the configurer calls, so this cache mode wins over any they set.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置UA
        String ua = getSettings().getUserAgentString();
        // Appends " koudaizhuli/" plus the app's version name to the existing agent; version 2.1
        // would give "... koudaizhuli/2.1".
        ua += (" koudaizhuli/" +AndroidUtils.getVersionName(MoaApplication.getInstance()));
        getSettings().setUserAgentString(ua);
        // This is the default client; LightAppActivity replaces it with one that checks the
        // whitelist.
        setWebViewClient(new LightAppWebViewClient(getContext()));
        chromeClient = new LightAppChromeClient(getContext());
        setWebChromeClient(chromeClient);
        // 设置图片加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Images load automatically only from KitKat on; older versions start with automatic
            // loading switched off.
            getSettings().setLoadsImagesAutomatically(true);
        } else {
            getSettings().setLoadsImagesAutomatically(false);
        }

        setDownloadListener(this);

    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // Downloads are not handled in the view; the URL is passed to PhoneUtils.openBrowser.
        PhoneUtils.openBrowser(getContext(), url);
    }

    public LightAppChromeClient getLightAppWebChromeClient() {
        return chromeClient;
    }

}
