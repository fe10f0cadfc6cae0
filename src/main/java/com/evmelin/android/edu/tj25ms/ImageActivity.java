/*
 * Shows the address in the BUNDLE_IMGVIEW_LOCATION extra in a zoomable web view with an exit
 * button.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one picture (openImage) in a zoomable web view.
 */
public class ImageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		findViewById(R.id.header_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Wide viewport with overview mode starts the page zoomed out to fit the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		Bundle xBundle = getIntent().getExtras();
		// Without extras nothing loads; a missing key loads "".
		if (xBundle != null) {
			webView.loadUrl(xBundle.getString("BUNDLE_IMGVIEW_LOCATION", ""));
		}
	}
}
