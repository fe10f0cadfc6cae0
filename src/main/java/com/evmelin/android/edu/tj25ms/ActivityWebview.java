/*
 * Hosts a window whose content is a WebView. setup copies homepage, parameter, default value,
 * options and config from the launching bundle into fields. setupWebView stores and configures the
 * view and exposes magicActivity and magicContext to page scripts. Later calls such as loadUrl,
 * scrollTo and setLongClick act on that stored view, so setupWebView must run first. Page scripts
 * reach most features through pcall, which matches a method name to a local handler or passes it
 * to the base class. onActivityResult turns results from child activities into app events and
 * image uploads.
 */
package com.evmelin.android.edu.tj25ms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;

public class ActivityWebview extends ActivityBase {
	protected String homepage;		    // the page to be loaded
	protected String parameter;         // the default parameter for each html page
	protected String defaultValue;      // the default value for each html page
	protected String config;            // the config passed in the bundle
	/**
	 * Returned to pages by getWinOption, with a null or empty value mapped to an empty string.
	 */
	protected String options;	        // the options pass from previous window
	public boolean customiseRefresh = false;            // allowing pull to refresh in customised way
	public boolean customiseBackBtn = false;
	/**
	 * Stored by setupCookie and used by every setCookie overload; those overloads swallow any
	 * exception, including one thrown when it was never stored.
	 */
	private CookieManager cookieManager;

	private WebView webView;
	private boolean isChatWinOpen = false;

	/**
	 * Reads the bundle during construction, so the fields hold the passed values before any other
	 * call.
	 */
	public ActivityWebview(Activity activity) {
		super(activity);
		setup();
	}

	@Override
	public void setup() {
		super.setup();

		Bundle bundle = getBundle();
		// Each key is read only when present, so a missing key leaves its field null, and the
		// getWin getters return an empty string for it.
		if(bundle != null) {
			if(bundle.containsKey("BUNDLE_WEBVIEW_HOMEPAGE"))
				homepage = bundle.getString("BUNDLE_WEBVIEW_HOMEPAGE");
			if(bundle.containsKey("BUNDLE_WEBVIEW_PARAMETER"))
				parameter = bundle.getString("BUNDLE_WEBVIEW_PARAMETER");
			if(bundle.containsKey("BUNDLE_WEBVIEW_DEFAULT"))
				defaultValue = bundle.getString("BUNDLE_WEBVIEW_DEFAULT");
			if(bundle.containsKey("BUNDLE_WEBVIEW_OPTION"))
				options = bundle.getString("BUNDLE_WEBVIEW_OPTION");
			if(bundle.containsKey("BUNDLE_WEBVIEW_CONFIG"))
				config = bundle.getString("BUNDLE_WEBVIEW_CONFIG");
		}
	}

	public void downloadAPK(WebView view, final String url) {
		// Only URLs ending in .apk, in any case, are downloaded; any other URL, including an empty
		// one, is loaded into the given view instead.
		if(!TextUtils.isEmpty(url) && url.toLowerCase().endsWith(".apk")) {
			String apkTag = "TJ25MS".toLowerCase();
			String s = url.replace(".apk", "-" + apkTag + ".apk");
			final Uri source = Uri.parse(s);

			// At or below Froyo the download manager is not used, and the URL goes to whichever
			// app handles ACTION_VIEW.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				try {
					// The file name is the text after the last slash; a stored lastVer goes before
					// the extension, so app-tj25ms.apk with lastVer 3 becomes app-tj25ms.3.apk.
					String apkName = s.substring(s.lastIndexOf("/") + 1);
					String lastVer = magicContext.appStorageGet("lastVer", "");
					if (!TextUtils.isEmpty(lastVer))
						apkName = apkName.replace(".apk", "." + lastVer + ".apk");

					DownloadManager.Request request = new DownloadManager.Request(source);
					request.setDescription(activity.getString(R.string.msg_downloading) + apkName);
					request.setTitle(apkName);

					// Media scanning and the completion notification are only set on Honeycomb or
					// later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);

					request.setMimeType("application/vnd.android.package-archive");
					request.setVisibleInDownloadsUi(true);

					// get download service and enqueue file
					final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
					// The returned id lets the receiver tell this download's completion from the
					// completions of other downloads.
					final long referenceId = manager.enqueue(request);

					IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					BroadcastReceiver receiver = new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
							long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
							// Broadcasts for other downloads are ignored; on a match the receiver
							// unregisters itself, so it acts only once.
							if(referenceId == downloadId) {
								activity.unregisterReceiver(this);
								try {
									Intent install = new Intent(Intent.ACTION_VIEW);
									Uri downloadFileUri = manager.getUriForDownloadedFile(referenceId);
									install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
									install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(install);

								} catch (Exception e) {
									// If the install intent cannot be resolved or started, the
									// tagged source URL is opened instead.
									Intent originalIntent = new Intent(Intent.ACTION_VIEW, source);
									activity.startActivity(originalIntent);
								}
							}
						}
					};
					activity.registerReceiver(receiver, filter);

				} catch (Exception e) {
					// Any failure while building, enqueuing or registering also falls back to
					// viewing the tagged source URL.
					Intent intent = new Intent(Intent.ACTION_VIEW, source);
					activity.startActivity(intent);
				}

			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, source);
				activity.startActivity(intent);
			}

		} else
			view.loadUrl(url);
	}

	public void setupCookie(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
		cookieManager.setAcceptCookie(true);
	}

	public void setCookie(String key, String val) {
		// Cookies set without a URL go to the cached main site address from appConfig.
		String portalUrl = appConfig.getMainSiteCache();
		setCookie(portalUrl, key, val);
	}

	/**
	 * Passes the whole cookie string unchanged, with no path added.
	 */
	public void setCookie(String str) {
		try {
			String portalUrl = appConfig.getMainSiteCache();
			cookieManager.setCookie(portalUrl, str);
		} catch (Exception e) { }
	}

	@SuppressWarnings({"deprecation", "RedundantSuppression"})
	public void setCookie(String url, String key, String val) {
		try {
			// Builds a string such as token=abc;path=/ so the cookie covers every path on that
			// URL's site.
			cookieManager.setCookie(url, key + "=" + val + ";path=/");
		} catch (Exception e) { }
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	public void clearWebViewCache() {
		// clearCache(true) also removes disk files; before setupWebView this does nothing.
		if (webView != null)
			webView.clearCache(true);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
	}

	@Override
	public void loadUrl(String page) {
		Log.d("EVMELIN_EDU_TJ25MS", "[ActivityWebview:loadUrl] " + page);
		// Needs the view stored by setupWebView.
		webView.loadUrl(page);
	}

	@SuppressLint("JavascriptInterface")
	public void setupWebView(WebView webView) {

		this.webView = webView;

		WebSettings settings = this.webView.getSettings();
		// JavaScript, DOM storage and database are enabled; zoom is off; on Jelly Bean and later,
		// file URLs may not read other file URLs.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			settings.setAllowFileAccessFromFileURLs(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Page scripts reach magicActivity and magicContext through these two global names.
		webView.addJavascriptInterface(magicActivity, "ESMS3Activity");
		webView.addJavascriptInterface(magicContext, "ESMS3Context");

		// Page debugging is enabled only when a config name is set, and only on KitKat or later.
		if(!TextUtils.isEmpty(getConfigName())) { // for debug only
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	@SuppressWarnings({"SameParameterValue", "unused"})
	public void addJavascriptInterface(Object obj, String ns) {
		webView.addJavascriptInterface(obj, ns);
	}

	public void setLongClick(final boolean clickable) {
		// Returning true from the listener consumes the long press, so with clickable false the
		// default long-press action does not run.
		webView.setLongClickable(clickable);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return !clickable;
			}
		});
	}

	public void enableLongClick() {
		setLongClick(true);
	}

	public void disableLongClick() {
		setLongClick(false);
	}

	public void stopRefreshing() {
		// This and the next two methods only emit a window event through Helper and keep no state
		// here.
		Helper.emitWinEvent(context, "WIN_API_EVENT_REFRESHED", "");
	}

	public void disableRefresh() {
		Helper.emitWinEvent(context, "WIN_API_EVENT_REFRESH_DISABLE", "");
	}

	public void enableRefresh() {
		Helper.emitWinEvent(context, "WIN_API_EVENT_REFRESH_ENABLE", "");
	}

	public void customiseRefresh(boolean isSupport) {
		// Records the flag, then emits the same enable event as enableRefresh.
		customiseRefresh = isSupport;
		Helper.emitWinEvent(context, "WIN_API_EVENT_REFRESH_ENABLE", "");
	}

	public void customiseBack(String isCust) {
		// Only the exact string true turns it on; null, empty or TRUE all give false.
		customiseBackBtn = !TextUtils.isEmpty(isCust) && isCust.equals("true");
	}

	public boolean isCustomiseBack() {
		return customiseBackBtn;
	}

	public void scrollToBottom() {
		// The Handler posts to the calling thread's looper; after 800 ms it scrolls to the end
		// through scrollTo(-1).
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollTo(-1);
			}
		}, 800);
	}

	/**
	 * -1 means scroll to the bottom; any other value is in CSS pixels and is scaled by screen
	 * density.
	 */
	public void scrollTo(final int h) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int height = -1;
				final float ratio = activity.getResources().getDisplayMetrics().density;
				// Content height is in CSS pixels, so it is scaled to device pixels before
				// comparing it with the view height; content 1000 at density 2 in a 1500-pixel
				// view scrolls to 500.
				int pageHeight = (int) (webView.getContentHeight() * ratio);
				int winHeight = webView.getHeight();
				if (h == -1){
					if(pageHeight > winHeight){
						height = pageHeight - winHeight;
					}
				} else{
					height = (int) (h * ratio);
				}
				// A target of zero or less, or a page no taller than the view, leaves the scroll
				// position unchanged.
				if(height > 0){
					webView.scrollTo(0, height);
				}
			}
		});
	}

	public void scrollTo(String h) {
		int height = -1;
		// Text that does not parse as a base-10 integer stays -1, so it scrolls to the bottom
		// after the same 800 ms delay.
		try {
			height = Integer.parseInt(h, 10);
		} catch (Exception ignore) { }
		final int toHeight = height;

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollTo(toHeight);
			}
		}, 800);
	}

	@SuppressWarnings({"unused"})
	public String getWinOption() {
		String s = TextUtils.isEmpty(options) ? "" : options;
		Log.v("EVMELIN_EDU_TJ25MS", "[ActivityWebview:getWinOption] = "+s);
		return s;
	}

	@SuppressWarnings({"unused"})
	public String getWinConfig() {
		String s = TextUtils.isEmpty(config) ? "" : config;
		Log.v("EVMELIN_EDU_TJ25MS", "[ActivityWebview:getWinConfig] = "+s);
		return s;
	}

	@SuppressWarnings({"unused"})
	public String getWinParam() {
		String s = TextUtils.isEmpty(parameter) ? "" : parameter;
		Log.d("EVMELIN_EDU_TJ25MS", "[ActivityWebview:getWinParam] = "+s);
		return s;
	}

	@SuppressWarnings({"unused"})
	public String getWinDefault() {
		String s = TextUtils.isEmpty(defaultValue) ? "" : defaultValue;
		Log.d("EVMELIN_EDU_TJ25MS", "[ActivityWebview:getWinDefault] = "+s);
		return s;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The default page name is the request code as text, so 7 becomes "7"; a returned bundle
		// may replace it and supply a parameter.
		String page = ""+requestCode;
		String param = "";
		if (data != null) {
			Bundle oBundle = data.getExtras();
			Log.d("EVMELIN_EDU_TJ25MS", "[ActivityWebview:onActivityResult] oBundle = " + oBundle);
			if (oBundle != null) {
				page = oBundle.getString("BUNDLE_WEBVIEW_HOMEPAGE", page);
				param = oBundle.getString("BUNDLE_WEBVIEW_PARAMETER", "");
			}
		}
		// page_return is emitted for every result, before any request-specific handling.
		Helper.emitAppEvent(context, "invokeAction", "page_return", page, param);

		switch (requestCode) {
			case ACTIVITY_FOR_RESULT_PICKIMAGE: // upload the images
				if (data != null) {
					String channel, tag;
					// Each returned image path is uploaded separately with the given channel and
					// tag; one toast is shown first when the list is not empty.
					ArrayList<String> images = data.getStringArrayListExtra("ACTIVITY_DATA");
					channel = data.getStringExtra("ACTIVITY_CHANNEL");
					tag = data.getStringExtra("ACTIVITY_TAG");
					Log.d("EVMELIN_EDU_TJ25MS", "[ActivityWebview:onActivityResult] Channel from intent:" + channel + ":" + tag + data.toString());
					if (images.size() > 0)
						magicActivity.toast(activity.getString(R.string.msg_uploading_image), true);
					for (int i = 0; i < images.size(); i++)
						upload("image", channel, tag, images.get(i));
				}
				break;

			case ACTIVITY_FOR_RESULT_PICKDATE: // date picked
				if (data != null && data.hasExtra("data")) {
					Bundle bundle = data.getBundleExtra("data");
					String tag = bundle.getString("tag");
					String day = bundle.getString("day");
					String month = bundle.getString("month");
					String year = bundle.getString("year");
					// Joins the returned strings as year/month/day, exactly as given and without
					// padding.
					Helper.emitAppEvent(context, "invokeAction", "fill_date", tag, year + "/" + month + "/" + day);
				}
				break;

			case ACTIVITY_FOR_RESULT_PICKTIME: // time picked
				if (data != null && data.hasExtra("data")) {
					Bundle bundle = data.getBundleExtra("data");
					String tag = bundle.getString("tag");
					String hour = bundle.getString("hour");
					String minute = bundle.getString("minute");
					// Joins the returned strings as hour:minute, without padding.
					Helper.emitAppEvent(context, "invokeAction", "fill_time", tag, hour + ":" + minute);
				}
				break;
		}
	}

	@Override
	protected String pcall(String method, String ...params) {
		String result = "";
		boolean processed = true;

		// Names are compared in lower case, so page calls are case-insensitive; customiseback and
		// scrollto match only with exactly one parameter, otherwise they go to the base class.
		String s = method.toLowerCase();

		if (!TextUtils.isEmpty(s)) {
			if (s.equals("scrolltobottom")){
				scrollToBottom();
			}else if (s.equals("enablelongclick")){
				enableLongClick();
			}else if (s.equals("disablelongclick")){
				disableLongClick();
			}else if (s.equals("stoprefreshing")){
				stopRefreshing();
			}else if (s.equals("customiserefresh")){
				customiseRefresh(true);
			}else if (s.equals("customiseback") && params.length == 1){
				customiseBack(params[0]);
			}else if (s.equals("disablerefresh")){
				disableRefresh();
			}else if (s.equals("enablerefresh")){
				enableRefresh();
			}else if (s.equals("scrollto") && params.length == 1){
				scrollTo(params[0]);
			}else if (s.equals("clearcache")){
				clearWebViewCache();
			}else if (s.equals("getwinparam")){
				// Only the two getters set a result; the other local handlers return an empty
				// string.
				result = getWinParam();
			}else if (s.equals("getwindefault")){
				result = getWinDefault();
			}else {
				processed = false;
			}
		}

		// Handled calls are only logged through pcallDebug; unhandled ones, including an empty
		// name, go to the base implementation, whose value becomes the result.
		if (processed) {
			super.pcallDebug(s, result, params);
		} else {
			result = super.pcall(s, params);
		}

		return result;
	}
}
