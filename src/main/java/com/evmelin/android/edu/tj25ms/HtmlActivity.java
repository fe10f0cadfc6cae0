/*
 * Runs a page window: Education sets up the web view, pull-down either reloads or hands the
 * refresh to the page, and a registered receiver lets broadcasts sent by Helper reach this web
 * view. Results of activities started from here go to Education, and onDestroy releases Education
 * and the receiver.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A secondary window (openWin): the page named in its bundle.
 */
public class HtmlActivity extends Activity {

	protected Education education;
	private WebView webView;
	private SwipeRefreshLayout swipeRefresh;
	private WebViewReceiver webViewReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, as the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html);

		education = new Education(this);
		findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps followed links inside this web view rather than an outside
		// browser.
		webView.setWebViewClient(new WebViewClient());
		education.setupWebView(webView);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When the page has taken over refreshing it is told through appEvent and the
				// spinner is not stopped here; otherwise the reload is followed by stopping the
				// spinner at once.
				if (education.customiseRefresh) {
					Helper.emitAppEvent(getApplicationContext(), "invokeAction", "refresh");
				} else {
					webView.reload();
					swipeRefresh.setRefreshing(false);
				}
			}
		});

		webViewReceiver = new WebViewReceiver(webView, swipeRefresh);
		registerReceiver(webViewReceiver, new IntentFilter(Helper.APP_RECEIVER_WEBVIEW));

		education.setupCookie(CookieManager.getInstance());
		education.startUp(null);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		education.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		education.cleanUp();
		// Wrapped because unregisterReceiver throws when the receiver is not registered.
		try {
			unregisterReceiver(webViewReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
