/*
 * Test screen that inflates its own layout and loads a fixed demo page, resolved through
 * ConnectManager, in the base class's web view.
 */
package com.garsadex.pocket.webapp;

import android.os.Build;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.connect.ConnectManager;

public class WebAppTestActivity extends LightAppBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app_test);
        webView = (LightAppWebView) findViewById(R.id.webView);
        webView.loadUrl(ConnectManager.resolveUrl("http://203.0.113.10/mobile/kd/demo/index.html"));

        // The base onCreate ran before webView was assigned, so the interface is removed here
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }
}
