/*
 * Stand-in for the WebViewEx library (com.bricolsoftconsulting.webview), which no registry serves.
 * The project uses it as a plain WebView, so it is one.
 */
package com.bricolsoftconsulting.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewEx extends WebView {

	public WebViewEx(Context context) {
		super(context);
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
