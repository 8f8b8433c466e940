/*
 * Applies groups of WebView settings. Each method changes only its own group on the view's
 * settings object, so callers can pick and combine them.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 网页视图的常用设置，分为脚本与编码、显示、本地存储和缓存几组。
 */
public class WebViewConfigurer {

	/** 允许脚本（网页经 moa:// 调用客户端），文字按 UTF-8 解码 */
	public static void setupBasic(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");
	}

	/** 按网页的 viewport 适配屏幕宽度，不提供缩放 */
	public static void setupDisplay(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		// Wide viewport together with overview mode makes a page without a viewport tag open
		// zoomed out to fit the screen width.
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
	}

	/** 打开网页的 DOM 存储与数据库 */
	public static void setupStorage(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
	}

	/**
	 * 网页缓存：按 HTTP 缓存头使用缓存；无网络时用缓存。maxSizeKb 是旧的 HTML5 应用缓存上限，
	 * 该缓存已不在系统里，大小由网页视图自己管理，所以它不再起作用。
	 */
	public static void setupAppCache(Context context, WebView webView, int maxSizeKb) {
		WebSettings settings = webView.getSettings();
		// The network is checked only once, at setup. The chosen mode does not change if
		// connectivity changes later, so after an offline setup, cached copies keep being
		// preferred.
		settings.setCacheMode(NetworkUtils.isNetworkAvailable(context) ? WebSettings.LOAD_DEFAULT
				: WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
}
