/*
 * Base for calls the web page makes. A subclass reads params in execute and, when it has a result,
 * calls notifyResult, which asks the subclass for a callback name and result text and hands both
 * to the host. run creates and executes a call in one step. deliver turns a callback name and
 * result into a javascript: url on the UI thread.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 网页调用的基类：params 是 moa:// 后面的 JSON（含 action），结果经 host 回调网页里名为
 * getCallbackId() 的 JS 函数。
 */
public abstract class JsCall implements JsAction {

	/**
	 * 承载网页的界面：把结果交给网页里的 JS 函数
	 */
	public interface CallHost {
		/**
		 * result is already JS source text and is used as the single argument.
		 */
		void onCallResult(String callbackId, String result);
	}

	protected Context context;
	protected JSONObject params;
	protected CallHost host;

	public JsCall(Context context, JSONObject params, CallHost host) {
		this.context = context;
		this.params = params;
		this.host = host;
	}

	/**
	 * 结果转成交给网页的文本（JSON）；null 表示不回调
	 */
	protected abstract String toResult(Object result);

	/**
	 * 网页里接收结果的 JS 函数名；null 表示不回调
	 */
	protected abstract String getCallbackId();

	@Override
	public void notifyResult(Object result) {
		String callbackId = getCallbackId();
		// With no host or no callback name, the result is dropped before toResult runs.
		if (host == null || TextUtils.isEmpty(callbackId)) {
			return;
		}
		String json = toResult(result);
		if (json != null) {
			host.onCallResult(callbackId, json);
		}
	}

	/**
	 * 执行网页的一次 moa:// 调用；认不出的调用不执行，返回 null
	 */
	public static JsAction run(Context context, String url, CallHost host) {
		JsAction action;
		try {
			// A url the factory rejects with IllegalArgumentException gives null, the same as an
			// unknown action.
			action = JsCallFactory.create(context, url, host);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (action != null) {
			action.execute();
		}
		return action;
	}

	/**
	 * 在主线程把结果交给网页里名为 callbackId 的 JS 函数
	 */
	public static void deliver(Activity activity, final WebView webView, final String callbackId, final String result) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The result is inserted as JS source, so subclasses quote plain strings; callback
				// "f" with result "\"1\"" runs f("1").
				webView.loadUrl("javascript:" + callbackId + "(" + result + ")");
			}
		});
	}

	/**
	 * params 里的回调函数名（appCallBack），没有时为 null
	 */
	protected String optCallback() {
		// The fallback null is returned when appCallBack is absent.
		return params == null ? null : params.optString("appCallBack", null);
	}
}
