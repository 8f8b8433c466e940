package com.garsadex.pocket.ui.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.utils.jscall.GetPhotosCall;
import com.garsadex.pocket.utils.jscall.JsAction;
import com.garsadex.pocket.utils.jscall.JsCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the web page in "extra_url" with its title above it; links stay in the page. The back
 * key goes back in the page's history first. Fixed hosts in the address are pointed at the
 * server by ConnectManager.resolveUrl. The page calls the client through moa://{json} links
 * (JsCallFactory); a call's result goes back to the JS function the call names.
 * Subclasses fill in parseIntent, initView and initData.
 */
public class WebBrowserActivity extends Activity implements View.OnClickListener, JsCall.CallHost {

	protected WebView webView;
	protected TitleHelper titleHelper;
	/**
	 * Holds the address used for reloads after a failure; it is set when initData starts the first
	 * load.
	 */
	protected final UrlHolder urlHolder = new UrlHolder();
	/** 加载失败时显示，点一下重新加载 */
	protected View loadFailedView;
	protected String currentUrl;

	private String shareTitle;
	/** 正在等界面返回结果的网页调用 */
	private JsAction pendingCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);
		parseIntent();
		initView();
		initData();
	}

	/**
	 * 读取 extra_url（和可选的固定标题 extra_title）
	 */
	protected void parseIntent() {
		String url = getIntent().getStringExtra("extra_url");
		// Empty or missing addresses become null so initData loads nothing.
		currentUrl = TextUtils.isEmpty(url) ? null : buildUrl(url);
	}

	protected void initView() {
		titleHelper = new TitleHelper((TextView) findViewById(R.id.web_browser_title),
				(ProgressBar) findViewById(R.id.web_browser_progress));
		String title = getIntent().getStringExtra("extra_title");
		if (!TextUtils.isEmpty(title)) {
			// A fixed title stops onReceivedTitle from overwriting it.
			titleHelper.setDisplayMode(TitleHelper.MODE_FIXED);
			titleHelper.titleView.setText(title);
		}
		findViewById(R.id.web_browser_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadFailedView = findViewById(R.id.txt_touch_to_load);
		loadFailedView.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.web_browser_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("moa://")) {
					if (isTrustedPage(view.getUrl())) {
						handleJsCall(url);
					}
					return true;
				}
				// Returning false lets every other link load inside this WebView.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				titleHelper.hideProgress();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				titleHelper.hideProgress();
				// The failure text replaces the title even in fixed mode, since setTitle does not
				// check the display mode.
				titleHelper.setTitle(R.string.load_failed);
				loadFailedView.setVisibility(View.VISIBLE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleHelper.onPageTitle(title);
			}
		});
	}

	protected void initData() {
		if (!TextUtils.isEmpty(currentUrl)) {
			urlHolder.setUrl(currentUrl);
			titleHelper.showProgress();
			webView.loadUrl(currentUrl);
		}
	}

	/**
	 * 页面地址：写死的主机（*.example、203.0.113.x）换成服务器的地址
	 */
	protected String buildUrl(String url) {
		return ConnectManager.resolveUrl(url);
	}

	/**
	 * 执行网页的一次 moa:// 调用；认不出的调用忽略
	 */
	protected void handleJsCall(String url) {
		JsAction action = JsCall.run(this, url, this);
		// Only a non-null action replaces pendingCall; a null return leaves any earlier one in
		// place.
		if (action != null) {
			pendingCall = action;
		}
	}

	/** 只有和 currentUrl 同一来源的页面才能调用客户端 */
	private boolean isTrustedPage(String pageUrl) {
		if (pageUrl == null || currentUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		Uri home = Uri.parse(currentUrl);
		return TextUtils.equals(page.getScheme(), home.getScheme())
				&& TextUtils.equals(page.getHost(), home.getHost())
				&& page.getPort() == home.getPort();
	}

	@Override
	public void onCallResult(String callbackId, String result) {
		// Passes a call's result back to the page callback named by callbackId.
		JsCall.deliver(this, webView, callbackId, result);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are dropped, leaving the page's call unanswered.
		if (pendingCall == null || resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == GetPhotosCall.REQUEST_CODE) {
			List<String> uris = new ArrayList<String>();
			// Several picked photos arrive as ClipData and a single one may come only through
			// getData; e.g. three picks give a list of three URI strings.
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					uris.add(String.valueOf(clip.getItemAt(i).getUri()));
				}
			} else if (data.getData() != null) {
				uris.add(String.valueOf(data.getData()));
			}
			pendingCall.notifyResult(uris);
		} else if (requestCode == 6) {
			// For request code 6 the parcelable "extra_result_contact" extra is passed on as the
			// result.
			pendingCall.notifyResult(data.getParcelableExtra("extra_result_contact"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_touch_to_load) {
			// Hides the failure view and reloads the last address; onReceivedError shows it again
			// if this load fails too.
			loadFailedView.setVisibility(View.INVISIBLE);
			if (!TextUtils.isEmpty(urlHolder.getUrl())) {
				titleHelper.showProgress();
				webView.loadUrl(urlHolder.getUrl());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history before it leaves the screen.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/** 分享时用的标题（网页的 setShareTitle 调用） */
	public void setShareTitle(String title) {
		shareTitle = title;
	}

	/** Shares the page shown (its title and address) through the apps that take text. */
	public void shareWebpage(String logo, String title, boolean withLink) {
		// The title falls back from the argument, to the page's setShareTitle value, to the text
		// in the title bar.
		String useTitle = !TextUtils.isEmpty(title) ? title
				: !TextUtils.isEmpty(shareTitle) ? shareTitle : titleHelper.titleView.getText().toString();
		String url = webView.getUrl();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, useTitle);
		// The link is appended on a new line only when asked for and only when the WebView has an
		// address.
		send.putExtra(Intent.EXTRA_TEXT, withLink && url != null ? useTitle + "\n" + url : useTitle);
		if (!TextUtils.isEmpty(logo)) {
			// A non-empty logo string is parsed as a URI and attached as the stream.
			send.putExtra(Intent.EXTRA_STREAM, Uri.parse(logo));
		}
		startActivity(Intent.createChooser(send, getString(R.string.web_browser_share)));
	}

	/**
	 * 标题栏：标题文字与加载进度
	 */
	protected static class TitleHelper {
		/** 标题跟随网页的标题 */
		public static final int MODE_PAGE_TITLE = 0;
		/** 标题固定，不随网页变 */
		public static final int MODE_FIXED = 1;

		final TextView titleView;
		private final ProgressBar progressBar;
		/**
		 * Follows page titles until setDisplayMode changes the mode.
		 */
		private int displayMode = MODE_PAGE_TITLE;

		TitleHelper(TextView titleView, ProgressBar progressBar) {
			this.titleView = titleView;
			this.progressBar = progressBar;
		}

		public void setDisplayMode(int mode) {
			displayMode = mode;
		}

		void onPageTitle(String title) {
			// In fixed mode page titles are ignored.
			if (displayMode == MODE_PAGE_TITLE) {
				titleView.setText(title);
			}
		}

		public void setTitle(int resId) {
			titleView.setText(resId);
		}

		public void showProgress() {
			progressBar.setVisibility(View.VISIBLE);
		}

		public void hideProgress() {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 当前要显示的页面地址（重新加载时用）
	 */
	protected static class UrlHolder {
		private String url;

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
