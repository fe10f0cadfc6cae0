/*
 * Runs the start window: Education builds the menu, badges and web view, each radio button opens
 * its channel, and a receiver lets Helper broadcasts reach this web view. When started from a
 * message notice, the extras Notifier put in the intent become a redirect to the message channel
 * before startUp runs; then polling starts and Push.check is called. Back and pull-to-refresh are
 * passed to the page as appEvent calls when Education says the page handles them, otherwise they
 * behave as usual.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evmelin.android.edu.tj25ms.push.Push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen: the portal's page with the menu of channels.
 */
public class MainActivity extends Activity {

	private Education education;
	private WebView webView;
	private SwipeRefreshLayout swipeRefresh;
	private WebViewReceiver webViewReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("EVMELIN_EDU_TJ25MS", "[MainActivity:onCreate]");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		education = new Education(this);
		RadioGroup menuGroup = (RadioGroup) findViewById(R.id.menuGroup);
		education.setupMenu(menuGroup, (LinearLayout) findViewById(R.id.layout_menu));
		menuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checked ids with no channel here are ignored.
				if (checkedId == R.id.menuMessage) {
					education.openChannel(Education.CHANNEL_MESSAGE);
				} else if (checkedId == R.id.menuContact) {
					education.openChannel(Education.CHANNEL_CONTACT);
				} else if (checkedId == R.id.menuSetting) {
					education.openChannel(Education.CHANNEL_SETTING);
				} else if (checkedId == R.id.menuFunction) {
					education.openChannel(Education.CHANNEL_FUNCTION);
				}
			}
		});
		// Ties each badge key to its menu button and to its normal and badged icons.
		education.registerBadge("msg", R.id.menuMessage, R.drawable.menu_msg_normal, R.drawable.menu_msg_badged);
		education.registerBadge("contact", R.id.menuContact, R.drawable.menu_contact_normal, R.drawable.menu_contact_badged);
		education.registerBadge("setting", R.id.menuSetting, R.drawable.menu_setting_normal, R.drawable.menu_setting_badged);
		education.registerBadge("func", R.id.menuFunction, R.drawable.menu_func_normal, R.drawable.menu_func_badged);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				education.downloadAPK(view, url);
				return true;
			}
		});
		education.setupWebView(webView);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Same rule as the page windows: the page refreshes itself when customiseRefresh
				// is set, otherwise the view reloads and the spinner stops at once.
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
		Bundle notice = getIntent().getExtras();
		// B_N_MID is the key Notifier.notifyMessage puts in its intent, so only notice taps take
		// this path.
		if (notice != null && notice.containsKey("B_N_MID")) {
			// a tapped message notice: the main page, its message menu, and the message for the page to ask for
			education.setToShowWelcome(false);
			education.setRedirectChannel(Education.CHANNEL_MESSAGE);
			try {
				// B_N_MSGID can be null, since Notifier stores a missing id as null, and
				// JSONObject.put with a null value leaves the key out, so the redirection then has
				// only mid and type; a JSONException drops the redirection but keeps the message
				// channel.
				education.setRedirection(new JSONObject().put("mid", notice.getString("B_N_MID"))
						.put("type", notice.getString("B_N_TYPE")).put("id", notice.getString("B_N_MSGID")).toString());
			} catch (JSONException e) {
				Log.w("EVMELIN_EDU_TJ25MS", "[MainActivity:onCreate]" + e.getMessage());
			}
		}
		education.startUp(null);
		education.launchPolling();
		Push.check(getApplicationContext());
	}

	@Override
	public void onBackPressed() {
		// When the page handles back it is sent appEvent("invokeAction","back") and the window
		// stays open; otherwise the default closes it.
		if (education.isCustomiseBack()) {
			Helper.emitAppEvent(getApplicationContext(), "invokeAction", "back");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		education.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		Log.d("EVMELIN_EDU_TJ25MS", "[MainActivity:onDestroy]");
		education.cleanUp();
		try {
			unregisterReceiver(webViewReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
