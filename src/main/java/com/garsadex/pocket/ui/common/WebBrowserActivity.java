package com.garsadex.pocket.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * Shows the web page in "extra_url" with its title above it; links stay in the page. The back
 * key goes back in the page's history first.
 */
public class WebBrowserActivity extends Activity {

	protected WebView webView;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);
		titleView = (TextView) findViewById(R.id.web_browser_title);
		findViewById(R.id.web_browser_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.web_browser_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleView.setText(title);
			}
		});
		String url = getIntent().getStringExtra("extra_url");
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/** Shares the page shown (its title and address) through the apps that take text. */
	public void shareWebpage(String logo, String title, boolean withLink) {
		String shareTitle = TextUtils.isEmpty(title) ? titleView.getText().toString() : title;
		String url = webView.getUrl();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		send.putExtra(Intent.EXTRA_TEXT, withLink && url != null ? shareTitle + "\n" + url : shareTitle);
		startActivity(Intent.createChooser(send, getString(R.string.web_browser_share)));
	}
}
