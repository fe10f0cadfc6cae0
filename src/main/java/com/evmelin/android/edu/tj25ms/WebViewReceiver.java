/*
 * Applies commands carried as intent extras to a WebView and an optional SwipeRefreshLayout. Each
 * key is checked on its own, so one broadcast can redirect the page and change the refresh state
 * together; when both enable and disable keys are present, enable is applied last and wins.
 */
package com.evmelin.android.edu.tj25ms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebView;

public class WebViewReceiver extends BroadcastReceiver {

	private WebView webView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * With this constructor swipeRefresh stays null, so every refresh key is ignored.
	 */
	public WebViewReceiver(WebView webView) {
		this.webView = webView;
	}
	public WebViewReceiver(WebView webView, SwipeRefreshLayout swipeRefresh) {
		this.webView = webView;
		this.swipeRefresh = swipeRefresh;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle xBundle = intent.getExtras();
		// The extra's value is loaded as the new URL.
		if(xBundle.containsKey("BUNDLE_WEBVIEW_REDIRECT")){
			Log.d("EVMELIN_EDU_TJ25MS", "[WebViewReceiver:onReceive] "+xBundle.getString("BUNDLE_WEBVIEW_REDIRECT"));
			webView.loadUrl(xBundle.getString("BUNDLE_WEBVIEW_REDIRECT"));
		}
		// Stops the spinner only if one is showing.
		if(xBundle.containsKey("WIN_API_EVENT_REFRESHED")){
			Log.d("EVMELIN_EDU_TJ25MS", "[WebViewReceiver:onReceive] STOP REFRESH");
			if( (swipeRefresh != null) && (swipeRefresh.isRefreshing()) ){
				swipeRefresh.setRefreshing(false);
			}
		}
		if(xBundle.containsKey("WIN_API_EVENT_REFRESH_DISABLE")){
			Log.d("EVMELIN_EDU_TJ25MS", "[WebViewReceiver:onReceive] DISABLE REFRESH");
			if(swipeRefresh != null){
				swipeRefresh.setEnabled(false);
			}
		}
		if(xBundle.containsKey("WIN_API_EVENT_REFRESH_ENABLE")){
			Log.d("EVMELIN_EDU_TJ25MS", "[WebViewReceiver:onReceive] ENABLE REFRESH");
			if(swipeRefresh != null){
				swipeRefresh.setEnabled(true);
			}
		}
	}
}
