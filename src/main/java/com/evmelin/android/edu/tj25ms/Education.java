/*
 * Connects a web-view front end to native Android features for a messaging app. Page scripts reach
 * it through the ESMS3Auth and ESMS3Edu JavaScript interfaces and through pcall, which dispatches
 * lowercased function names to the methods here or hands them to the superclass. Session state
 * lives in sessionStatus (11 or 22). It is read from the opening bundle in setup, changed by
 * logonCallback, logout and getSessionStatus, and checked by the contact, group and message
 * getters, which answer with empty JSON when it is 11. Shared Contact, Message and Group stores
 * are queried by the current user name, and Helper.emitAppEvent tells pages about changes. View
 * updates are posted with runOnUiThread, while uploads and session checks run on their own
 * threads.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evmelin.android.edu.tj25ms.auth.Authentication;
import com.evmelin.android.edu.tj25ms.data.Attachment;
import com.evmelin.android.edu.tj25ms.data.Contact;
import com.evmelin.android.edu.tj25ms.data.Group;
import com.evmelin.android.edu.tj25ms.data.Message;
import com.evmelin.android.edu.tj25ms.data.Voice;
import com.evmelin.android.edu.tj25ms.push.Push;
import com.evmelin.android.edu.tj25ms.widget.ButtonTicker;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native controller built around a host Activity; its public methods are what page scripts call,
 * directly or through pcall.
 */
public class Education extends ActivityPush {
	
	/**
	 * Request codes passed to openActivity; onActivityResult acts only on the chat code, clearing
	 * the chat-open flag.
	 */
	public static final int ACTIVITY_FOR_RESULT_OPENCHAT = 5;
	public static final int ACTIVITY_FOR_RESULT_PAYMENT = 6;
	
	/**
	 * Channel ids for the bottom menu; openChannel maps each one to a page name and clickChannel
	 * maps it to a radio button, and both send unknown ids to their fallback entry.
	 */
	public static final int CHANNEL_MESSAGE = 100;
	public static final int CHANNEL_CONTACT = 200;
	public static final int CHANNEL_SETTING = 300;
	public static final int CHANNEL_LOGON = 400;
	public static final int CHANNEL_FUNCTION = 500;
	
	public static final int CHANNEL_2ND_CHAT = 1000;
	public static final int CHANNEL_2ND_HTML = 2000;
	
	/**
	 * Polling intervals in milliseconds: 10 s while a chat window is open and 60 s otherwise, as
	 * chosen in getPollingInterval.
	 */
	public static final int POLLING_MAKEUP_MESSAGE_CHATING = 1000 * 10;
	public static final int POLLING_MAKEUP_MESSAGE_GENERAL = 1000 * 60;
	public static final int POLLING_MAKEUP_MESSAGE_OPENING = 1000 * 1;
	
	/**
	 * Page name last announced by switchPage; it starts as "msg", so a first switch to "msg" emits
	 * no event.
	 */
	private String currentPage = "msg";
	/**
	 * Set by openChat and cleared when the chat activity returns; getPollingInterval reads it.
	 */
	private boolean isChatWinOpen = false;
	private boolean mayCreateGroup = false;
	private boolean toShowWelcome = true;
	/**
	 * True while homepage.html is shown, false after showMain.
	 */
	private boolean showingHome = true;
	/**
	 * Channel stored by openChannel and checked in the menu again each time showMain runs; it
	 * defaults to the function channel.
	 */
	private int redirectChannel = CHANNEL_FUNCTION;
	/**
	 * One-shot value: getRedirection hands it out once and then resets it to "".
	 */
	private String redirection = "";
	/**
	 * Last title applied on the UI thread by setTitle, returned by getTitle.
	 */
	private String headerTitle = "";
	private String notifyType;
	private Contact dataContact;
	private Authentication authen;
	private Message dataMessage;
	private Group dataGroup;
	// 11: not authenticated, 22: authenticated
	private int sessionStatus = 11;
	
	private RadioGroup menuRadioGroup;
	private LinearLayout menuLayout;
	private TextView headerText;
	private Button openOptionButton;
	private ButtonTicker openOptionButtonTicker;
	
	/**
	 * Menu buttons by category name, filled by registerBadge and read by markBadge.
	 */
	private HashMap<String, Badge> badges = new HashMap<String, Badge>();
	
	/**
	 * A field initializer runs after the superclass constructor, so the player gets the context as
	 * that constructor left it.
	 */
	private Voice voicePlayer = new Voice(context);
	
	private Button homeButton;
	
	/**
	 * Loads bundle state through setup first, then wires the header home and option buttons, and
	 * obtains the contact, auth, message and group stores last.
	 */
	public Education(Activity activity) {
		super(activity);
		
		this.setup();
		
		homeButton = (Button) this.activity.findViewById(R.id.header_home);
		if (homeButton != null) {
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHome();
				}
			});
		}
		
		headerText = (TextView) this.activity.findViewById(R.id.headerText);
		
		openOptionButton = (Button) this.activity.findViewById(R.id.header_optionBtn);
		// The ticker wraps the option button even when the lookup returned null; the click handler
		// asks it through canClick whether a click goes ahead.
		openOptionButtonTicker = new ButtonTicker(openOptionButton);
		
		if(openOptionButton != null){
			// The option button is made visible here only when the inherited options string is
			// non-empty; setOptionBtn can change this later.
			if(!TextUtils.isEmpty(options)){
				openOptionButton.setVisibility(Button.VISIBLE);
			}
			
			openOptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					if(openOptionButtonTicker.canClick()){
						// options and parameter are read at click time, so values set later by
						// setOptionBtn take effect on the next click.
						openWin(options, parameter);		
					}
				}
			});	
		}
		
		dataContact = new Contact(context);
		authen = Authentication.getInstance(context);
		dataMessage = Message.getInstance(context);
		dataGroup = Group.getInstance(context);
	}
	/**
	 * While unauthenticated (11), every requested channel becomes logon, and that replacement is
	 * stored as the redirect channel. Example: openChannel(CHANNEL_MESSAGE) with status 11 stores
	 * 400 and switches to "logon".
	 */
	public void openChannel(int channel) {
		
		if(sessionStatus == 11) {
			channel = CHANNEL_LOGON;
		}
				
		this.setRedirectChannel(channel);
		switch(channel) {
		case CHANNEL_MESSAGE:
			switchPage("msg");
			break;
		case CHANNEL_CONTACT:
			switchPage("contact");
			break;	
		case CHANNEL_SETTING:
			switchPage("setting");
			break;
		case CHANNEL_FUNCTION:
			switchPage("func");
			break;
		case CHANNEL_LOGON:
		default:
			switchPage("logon");
			break;
		}
	}
	
	@Override
	public int getPollingInterval() {
		return isChatWinOpen ? POLLING_MAKEUP_MESSAGE_CHATING : POLLING_MAKEUP_MESSAGE_GENERAL;
	}
	
	/**
	 * Checks the menu entry of the given channel; falls back to the setting entry when not authenticated.
	 * @param channel
	 */
	public void clickChannel(int channel) {
		if(this.menuRadioGroup == null)
			return;
		
		// With status 11 the setting entry is always checked; the value is copied into a final
		// local so the Runnable can read it later on the UI thread.
		final int authedChannel = (sessionStatus == 11) ? CHANNEL_SETTING : channel;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// RadioGroup.check ignores an id that is already checked, so clearing first makes
				// a repeated check of the same entry count as a new change.
				menuRadioGroup.clearCheck();
				switch(authedChannel) {
					case CHANNEL_MESSAGE:
						menuRadioGroup.check(R.id.menuMessage);
						break;
					case CHANNEL_CONTACT:
						menuRadioGroup.check(R.id.menuContact);
						break;	
					case CHANNEL_SETTING:
						menuRadioGroup.check(R.id.menuSetting);
						break;
					case CHANNEL_FUNCTION:
						menuRadioGroup.check(R.id.menuFunction);
						break;
					// Logon and any unknown channel check the setting entry.
					default:
						menuRadioGroup.check(R.id.menuSetting);
						break;
				}
			}
		});
	}
	
	private void switchPage(String page) {
		// The event fires only on a real change, so repeated calls for the current page stay
		// silent.
		if(!page.equals(currentPage)) {
			currentPage = page;
			Helper.emitAppEvent(context, "switchPage", page);
		}
	}
	
	@Override
	public void setup() {
		super.setup();
		Bundle b = this.getBundle();			
		if(b != null) {
			if(b.containsKey("AUTH_STATUS_KEY")) {
				this.sessionStatus = b.getInt("AUTH_STATUS_KEY", 11);
			}
			
			if(b.containsKey("NOTIFY_TYPE")) {
				this.notifyType = b.getString("NOTIFY_TYPE", "");
			}
			
		}
	}
	
	@Override
	public Bundle openWinPrepareBundle(Bundle b) {
		// Stores the session status under the same key that setup reads, so a window opened with
		// this bundle starts in the same state.
		b.putInt("AUTH_STATUS_KEY", this.sessionStatus);
		return b;
	}
	
	/**
	 * Until this runs, clickChannel returns at once and showMain skips the menu, because both
	 * depend on these views.
	 */
	public void setupMenu(RadioGroup menuGroup, LinearLayout menuLayout) {
		this.menuRadioGroup = menuGroup;
		this.menuLayout =  menuLayout;
	}

	@Override
	public void setupCookie(CookieManager cookie) {
		super.setupCookie(cookie);		
		
		HashMap<String, String> cookieList = (HashMap<String, String>) authen.getHttpParam().clone();			
		cookieList.put("name", authen.getName());		
		cookieList.put("token", authen.getToken());
		try {
			String sid = URLDecoder.decode(appConfig.getValue("CONF_SETTINGS_SESSIONID", ""), "UTF-8");
			cookieList.put("connect.sid", sid);
		}catch (Exception e) {
		}
		// Put after the copy, so pwd is always sent empty even when the copied parameters contain
		// one.
		cookieList.put("pwd", "");
		
		for( String key : cookieList.keySet() ) {
			this.setCookie(key, cookieList.get(key) );
		}
	}
	
	@Override
	public void refresh() {
		// After the superclass refresh, the contact and group stores are asked to update for the
		// current user.
		super.refresh();
		updateContact();
		updateGroup();
	}
	
	public void setToShowWelcome(boolean toShowWelcome) {		
		this.toShowWelcome = toShowWelcome;
	}
	
	public boolean getShowingHome() {
		return this.showingHome;
	}
	
	public void setRedirectChannel(int channel) {
		this.redirectChannel = channel;
	}
	
	public int getRedirectChannel() {
		return this.redirectChannel;
	}
	
	public void setRedirection(String redirection) {
		this.redirection = redirection;
	}
	
	/**
	 * Read-once: a second call returns "" until setRedirection is called again.
	 */
	public String getRedirection() {
		String result = this.redirection;
		this.redirection = "";
		return result;
	}
		
	public void startUp(String startupPage) {
		// With neither a startup page nor a homepage, toShowWelcome decides between the welcome
		// home and the main page. Otherwise startupPage wins over homepage.
		if (TextUtils.isEmpty(startupPage) && TextUtils.isEmpty(this.homepage)) {
			if (this.toShowWelcome) {
				showHome();
			} else {
				showMain();
			}
		} else {
			String page = (TextUtils.isEmpty(startupPage)) ? this.homepage : startupPage;
			
			String pageLow = page.toLowerCase();
			// indexOf(...) != 0 means "does not start with", so a value beginning with http (which
			// also covers https) or file is loaded as is, and anything else is treated as a page
			// name and becomes pagePath + page + ".html".
			if (pageLow.indexOf("http") != 0 && pageLow.indexOf("file") != 0){
				String pagePath = appConfig.getPagePath();
				if(page.indexOf("/") == 0){
					String[] a = pagePath.split("//");
					if(a.length > 1){
						String[] t = a[1].split("/");
						if(t.length > 0) pagePath = a[0] + "//" + t[0];
					}
				}
				page = pagePath + page + ".html";				
			}
			
			super.loadUrl(page);
		}
	}
	
	public boolean isShowingHome() {
		return showingHome;		
	}
	
	/**
	 * On the UI thread, marks home as no longer showing, reveals the home button, loads index.html
	 * through the portal URL, shows the menu and checks the stored redirect channel in it.
	 */
	public void showMain() {
		activity.runOnUiThread(new Runnable(){
			public void run(){
				showingHome = false;
				homeButton.setVisibility(View.VISIBLE);
				loadUrl(appConfig.getPortalURL(appConfig.getPagePath() + "index.html") );
				if(menuLayout != null) {
					menuLayout.setVisibility(View.VISIBLE);
					clickChannel(redirectChannel);
				}
			}
		});
	}
	
	/**
	 * Reverse of showMain. INVISIBLE keeps the home button's space in the header, while GONE takes
	 * the menu out of the layout.
	 */
	public void showHome() {
		activity.runOnUiThread(new Runnable(){
			public void run(){
				showingHome = true;
				homeButton.setVisibility(View.INVISIBLE);
				loadUrl(appConfig.getPortalURL(appConfig.getPagePath() + "homepage.html") );
				if(menuLayout != null) {
					menuLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void cleanUp() {
		Log.d("EVMELIN_EDU_TJ25MS", "Eudcation:cleanUp()");
		super.cleanUp();
		if(voicePlayer != null) {
			voicePlayer.play(null);
		}
	}
	
	@Override
	public void setupWebView(WebView webview){
		// Page scripts get the Authentication object as ESMS3Auth and this controller as ESMS3Edu.
		super.setupWebView(webview);
		super.addJavascriptInterface(authen, "ESMS3Auth");
		super.addJavascriptInterface(this, "ESMS3Edu");

	}
	
	/**
	 * The server reply is handed to authen, and success is judged only by whether a token came out
	 * of it. On failure the status becomes 11 and a toast appears. On success a background session
	 * check starts, the token and name cookies are written, the user is registered for push, the
	 * status becomes 22, contacts and groups are refreshed and the menu moves to setting.
	 */
	public void logonCallback(String name, String reply) {
		
		// an empty name keeps the current user
		if(name.equals("")) {
			name = authen.getName();
		}
		
		authen.parseJSON(name, reply);
		String token = authen.getToken();
		if(TextUtils.isEmpty(token)) {
			sessionStatus = 11;
			this.magicActivity.toast(this.activity.getString(R.string.msg_logon_fail), true);
		} else {
			refreshSession();
			setCookie("token", token);
			setCookie("name", name);
			Push.register(context, name);
			sessionStatus = 22;
			this.magicActivity.toast(this.activity.getString(R.string.msg_logon_pass), true);
			refresh();
			
			Helper.emitAppEvent(context, "updateInfo", "setting");
			// The status is already 22 here, so clickChannel checks the setting entry because it
			// was asked for, not as its fallback.
			clickChannel(CHANNEL_SETTING);
		}
	}
	
	public void logout() {
		sessionStatus = 11;
		// The name for push unregistration is read from authen before authen.logout is called.
		Push.unregister(context, authen.getName());
		authen.logout();

		setCookie("token", "");
		
		Helper.emitAppEvent(context, "updateInfo", "setting");
		// The msg event carries one extra empty argument that the other three events do not.
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
		Helper.emitAppEvent(context, "updateInfo", "contact");
		Helper.emitAppEvent(context, "updateInfo", "group");
		
		// The status is already 11, so clickChannel checks the setting entry; no menu entry exists
		// for logon.
		clickChannel(CHANNEL_LOGON);
	}
	
	public void payment(String order,String subject,String body,String price) {
		// Order details go in a bundle to PaymentActivity, opened for result with the payment
		// code; onActivityResult takes no special step for that code.
		Bundle b = new Bundle();
		
		b.putString("PAYMENT_BODY", body);
		b.putString("PAYMENT_ORDER", order);
		b.putString("PAYMENT_PRICE", price);
		b.putString("PAYMENT_SUBJECT", subject);
		
		this.openActivity(b,PaymentActivity.class,ACTIVITY_FOR_RESULT_PAYMENT);
	}
	
	public String getCurrentPage() {
		return this.currentPage;
	}
	
	public String getContacts() {
	
		String result = "[]";
		// Returns "[]" without a session; otherwise returns the contact store's JSON for authen.
		if(sessionStatus != 11) {
			result = dataContact.get(authen);
		}
		return result;
	}
	
	public void updateContact() {
		dataContact.update(authen, appConfig);
	}
	
	public String getGroupConfig(String groupId) {
		String result = dataGroup.getStatus(authen.getName(), groupId);
		return result;
	}
	
	public void setGroupConfig(String groupId,String status) {
		Log.d("EVMELIN_EDU_TJ25MS", "[Eudcation:setGroupConfig]"+ groupId +" "+status);
		dataGroup.setStatus(authen.getName(), groupId, status);
	}
	
	public void updateGroup() {
		dataGroup.update(authen, appConfig);
	}
	/**
	 * Parses the reply as a JSON array and saves it for the current user. A parse error is only
	 * printed and nothing is saved. No update event is emitted, unlike upgradeGroupCallback.
	 */
	public void updateGroupCallback(String result) {
	
		try {
			JSONArray  jsonGroupList  =  new JSONArray(result);
			dataGroup.save(authen.getName(), jsonGroupList);
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	public void createGroupCallback(String result, String status) {
		Log.d("EVMELIN_EDU_TJ25MS", "Eudcation:createGroupCallback "+result);
		// The raw result text is saved for the current user, and pages are told through the
		// store's update event.
		dataGroup.save(authen.getName(), result);
		dataGroup.emitUpdateInfo();
	}
	
	public void upgradeGroupCallback(String result) {
		try {
			// Same parse-and-save as updateGroupCallback, followed by an update event; a parse
			// error is dropped without output.
			JSONArray  jsonGroupList  =  new JSONArray(result);
			dataGroup.save(authen.getName(), jsonGroupList);
			dataGroup.emitUpdateInfo();
		} catch (JSONException e1) {
			
		}
	}
	
	public String getTitle(){
		return headerTitle;
	}
	
	public void setTitle(final String title){
		// A missing header view or an empty title is ignored. headerTitle changes only inside the
		// posted Runnable, so getTitle can return the old title until it runs.
		if(headerText != null && !TextUtils.isEmpty(title)){			
			activity.runOnUiThread(new Runnable(){
				public void run(){
					headerTitle = title;
					headerText.setText(title);
				}
			});
		}
	}
	
	/**
	 * Empty options or parameter keep the earlier values, so the button keeps opening the last
	 * given target. The name is always set, even when empty. isEnable and isShow are compared to
	 * "TRUE" ignoring case: any other non-empty value disables or hides the button (INVISIBLE),
	 * and an empty value leaves that property alone.
	 */
	public void setOptionBtn(final String name, final String isEnable, final String isShow, String options, String parameter ){
		if(openOptionButton != null) {
			
			if(!TextUtils.isEmpty(options))
				this.options = options;
			
			if(!TextUtils.isEmpty(parameter))
				this.parameter = parameter;
			
			activity.runOnUiThread(new Runnable(){
				public void run(){
					openOptionButton.setText(name);

					if(!TextUtils.isEmpty(isEnable)) {	
						openOptionButton.setEnabled( isEnable.equalsIgnoreCase("TRUE") );
					}
					if(!TextUtils.isEmpty(isShow)) {
						openOptionButton.setVisibility( isShow.equalsIgnoreCase("TRUE") ? Button.VISIBLE : Button.INVISIBLE);
					}
				}
			});
		}		
	}
	
	public void setChatWinOpen(boolean isChatWinOpen) {
		this.isChatWinOpen = isChatWinOpen;
	}
	
	/**
	 * Fills the bundle for ChatActivity, turning a null or empty parameter, options or default
	 * into "". Marking the chat as open switches polling to 10 s until onActivityResult clears the
	 * flag.
	 */
	public void openChat(String page, String parameter, String options, String defaultValue) {
		Log.d("EVMELIN_EDU_TJ25MS", "Eudcation:openChat(" + page + ", " + parameter + ", " + options+ ", " + defaultValue + ")");
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", page);
		bundle.putInt("AUTH_STATUS_KEY", this.sessionStatus);
		bundle.putString("BUNDLE_WEBVIEW_PARAMETER", (TextUtils.isEmpty(parameter) ? "" : parameter));
		bundle.putString("BUNDLE_WEBVIEW_OPTION", (TextUtils.isEmpty(options) ? "" : options));
		bundle.putString("BUNDLE_WEBVIEW_DEFAULT", (TextUtils.isEmpty(defaultValue) ? "" : defaultValue));
		
		isChatWinOpen = true;
		openActivity(bundle, ChatActivity.class, ACTIVITY_FOR_RESULT_OPENCHAT);
	}
	
	public void openFile(String name, String path) {
		Attachment attachment = new Attachment(activity);
		attachment.open(name, path);
	}
	
	@Override
	public void upload(final String type, String channel, final String tag, final String file) {
		// Copies the auth parameters and adds the uppercased name, token, channel, type and the
		// file extension.
		final HashMap<String, String> params = (HashMap<String, String>) authen.getHttpParam().clone();
		params.put("name", authen.getName().toUpperCase());
		params.put("token", authen.getToken());
		params.put("channel", channel);
		params.put("type", type);
		// The extension is the text after the last dot: "x/y.amr" gives "amr". With no dot,
		// lastIndexOf returns -1 and +1 makes it 0, so the whole path is used.
		params.put("ext", file.substring( file.lastIndexOf(".") + 1));
		// The upload runs on a new thread so the calling thread is not held up; the reply reaches
		// pages only through the invokeAction event below.
		Thread connect = new Thread() {
			public void run() {
				HashMap<String, String> files = new HashMap<String, String>();
				files.put("Filedata", file);
				
			    String result = MagicUtils.upload(appConfig.getUploadSite(),
		                params, null, files);
			    
			    Log.d("EVMELIN_EDU_TJ25MS", "Eudcation:upload result (" + file + ") : " + result);
			    
			    String method = "send_img";
				if(type.equals("voice")){
					method = "send_voice";
				}
				// Type "voice" reports as send_voice and every other type as send_img. A null
				// result becomes "", and the caller's tag is passed back unchanged.
				Helper.emitAppEvent(context, "invokeAction", method, TextUtils.isEmpty(result)? "" : result ,tag);
			}
		};
		connect.start();
	}
	
	public void openVoice(String file) {
		// An empty file name stops playback. Otherwise the file goes through the voice cache and
		// plays only when the cache returns a non-empty result.
		String result = "";
		if(voicePlayer != null) {
			if(TextUtils.isEmpty(file)) {
				voicePlayer.play( null );				
			} else {
				result = voicePlayer.cache("", file);
				if(!TextUtils.isEmpty(result)) {
					voicePlayer.play( result );
				}
			}
		}
	}
	
	/**
	 * Menu radio button plus two drawable resource ids: the normal top icon and the one shown when
	 * there is a count.
	 */
	class Badge {
		RadioButton button;
		int normal;
		int badged;
		
		public Badge(RadioButton button, int normal, int badged) {
			this.button = button;
			this.normal = normal;
			this.badged = badged;
		}
		
		public RadioButton getView() {
			return button;
		}
		
		public int getNormal() {
			return normal;
		}
		
		public int getBadged() {
			return badged;
		}
	}
	
	public void registerBadge(String cate, int id, int normal, int badged) {
		// Ids not found in the activity layout are not registered, so markBadge for that category
		// does nothing; registering a category again replaces its badge.
		RadioButton button = (RadioButton) activity.findViewById(id);
		if(button != null) {
			badges.put(cate, new Badge(button, normal, badged));
		}
	}
	
	/**
	 * The value is parsed as base 10 and anything unparseable counts as 0. Example: "0" or "abc"
	 * shows the normal icon, while "3" or "-1" shows the badged one. The icon is set as the top
	 * compound drawable on the UI thread.
	 */
	public void markBadge(String cate, String value) {
		if( !badges.containsKey(cate) ) return;
		
		final Badge badge = badges.get(cate);
		int n = 0;
		try {
			n = Integer.parseInt(value, 10);
		} catch (Exception e) {
			
		}
		
		final int nCount = n;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				if(nCount == 0) {
					badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getNormal()), null, null);
				} else {
					badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getBadged()), null, null);
				}
			}
		});
		
	}

	
	/**
	 * Does nothing without a session; otherwise marks messages of this type and category as read
	 * for the current user.
	 */
	public void readMessages(String type,String cateId) {
		if(sessionStatus == 11){
			return;
		}
		String user = authen.getName();				
		Log.d("EVMELIN_EDU_TJ25MS", "[Education:readMessages]"+type+", "+cateId);
		dataMessage.readUnreadByUser(user, type, cateId);				
	}
	/**
	 * Returns a JSON array of the store's unread-count rows for the user, one object per row, or
	 * "[]" without a session. A row that throws is skipped. If loading either list fails, the rows
	 * added before the failure are returned.
	 */
	public String getUnreadMessageCount() {
		JSONArray jsonArray = new JSONArray();
		if(sessionStatus == 11){
			Log.d("EVMELIN_EDU_TJ25MS", "[Education:getUnreadMessages]result:" + jsonArray.toString());
			return jsonArray.toString();
		}
		try {
			String user = authen.getName();
			ArrayList<HashMap<String, String>> msgList = dataMessage.queryUnreadCountByUser(user);
			ArrayList<HashMap<String, String>> grouplist = dataGroup.get(user);
			
			for( int i = 0 ; i < msgList.size() ; i++ ) {
				try {											
					String type = msgList.get(i).get("type");
					String cateid = msgList.get(i).get("cateid");
					
					// group messages only count when the group is still known
					boolean isAddToArray=true;					
					if (!TextUtils.isEmpty(type) && type.equals("group")){
						
						int j=0;
						isAddToArray=false;
						while(j < grouplist.size())
						{							
							if(cateid.equals(grouplist.get(j).get("id")))
							{
								isAddToArray=true;
								break;								
							}
							j++;							
						}							
					}	
					if (isAddToArray){
					
						// Each row map becomes one JSONObject, with its keys as fields.
						jsonArray.put(  new JSONObject(msgList.get(i))  );
					}
				} catch (Exception e) {
				}				
			}
		} catch ( Exception e) {
			Log.d("EVMELIN_EDU_TJ25MS", "[Education:getUnreadMessages]Exception:" + e.toString());
			e.printStackTrace();
		}
		Log.d("EVMELIN_EDU_TJ25MS", "[Education:getUnreadMessages]result:" + jsonArray.toString());
		return jsonArray.toString();
	}
	
	/**
	 * Builds the conversation list in four bands: pinned conversations (group status containing
	 * "UP") with a last message, then pinned system groups without one, then all other
	 * conversations, then unpinned system groups. Without a session, or on any exception, the
	 * result is "[]".
	 */
	public String getLastMessages(){
		JSONArray jsonArray = new JSONArray();
		if(sessionStatus == 11){
			return jsonArray.toString();
		}
		try {
			String user = authen.getName();
			
			ArrayList<HashMap<String, String>> grouplist = dataGroup.get(user);
			ArrayList<HashMap<String, String>> lastContents = dataMessage.queryLastContentByUser(user);
			
			ArrayList<String> lastTopMsgList = new ArrayList<String>();
			ArrayList<String> lastLowMsgList = new ArrayList<String>();
			ArrayList<String> lastSysTopMsgList = new ArrayList<String>();
			ArrayList<String> lastSysLowMsgList = new ArrayList<String>();
			
			// LinkedHashMap keeps the group list order for the second pass. A group is removed
			// once it matches a last message, so that pass sees only groups that have none.
			LinkedHashMap<String, HashMap<String, String>> groupsMap = new LinkedHashMap<String, HashMap<String, String>>();
			
			for( int i = 0 ; i < grouplist.size() ; i++ ) {
				groupsMap.put(grouplist.get(i).get("id"), grouplist.get(i));
			}
			
			for( int i = 0 ; i < lastContents.size() ; i++ ) {
				String type = lastContents.get(i).get("type");
				String cateid = lastContents.get(i).get("cateid");
				String content = lastContents.get(i).get("content");
				
				if(TextUtils.isEmpty(type) || TextUtils.isEmpty(cateid)) {
					continue;
				}
				
				// Only content shaped like a JSON object text (starting with { and ending with })
				// is kept, because the gstatus field is spliced in after the first brace.
				if(!content.startsWith("{") || !content.endsWith("}")) continue;

				if(groupsMap.containsKey(cateid)) {
					String status = groupsMap.get(cateid).get("status");
					if(TextUtils.isEmpty(status))
						status = "";
					// Example: status "UP" and content {"a":1} give {"gstatus":"UP","a":1}, which
					// goes to the top list.
					content = content.replaceFirst("\\{", "{\"gstatus\":\"" + status + "\",");
					
					if(status.indexOf("UP") == -1) {
						lastLowMsgList.add(content);
					} else {
						lastTopMsgList.add(content);
					}
					groupsMap.remove(cateid);
				} else {
					// Messages whose category is not a listed group go to the low list unless
					// their type is group, so messages of groups no longer listed are dropped.
					if(!type.equalsIgnoreCase("group"))
						lastLowMsgList.add(content);
				}
			}
			// system groups without a last message are still listed
			for( String key : groupsMap.keySet() ) {
				
				String creator = groupsMap.get(key).get("creator");
				String status = groupsMap.get(key).get("status");
				
				// The creator test is a substring match on "system"; non-system groups with no
				// last message are left out.
				if(!TextUtils.isEmpty(creator) && creator.indexOf("system") != -1) {
					// The group store turns the group record into content, which gets the same
					// gstatus prefix.
					String content = dataGroup.toMessage(groupsMap.get(key));
					if(TextUtils.isEmpty(status))
						status = "";
					content = content.replaceFirst("\\{", "{\"gstatus\":\"" + status + "\",");
					if(status.indexOf("UP") == -1) {
						lastSysLowMsgList.add(content);
					} else {
						lastSysTopMsgList.add(content);
					}
				} 
			}
			
			lastTopMsgList.addAll(lastSysTopMsgList);
			lastTopMsgList.addAll(lastLowMsgList);
			lastTopMsgList.addAll(lastSysLowMsgList);
			
			// The list holds strings, so each array entry is a quoted JSON string containing the
			// object text, not a nested object.
			jsonArray = new JSONArray(lastTopMsgList);
			
		} catch (Exception e) {
			Log.d("EVMELIN_EDU_TJ25MS", "[Education:getLastMessages]Exception:" + e.toString());
			e.printStackTrace();
		}
		return jsonArray.toString();
	}
	public void sendMessageCallback(String time, String id, String content) {
		if(TextUtils.isEmpty(time))
			return;
	}
	
	public String getGroups() {	
		// Returns "[]" without a session; otherwise returns the group store's JSON for the user.
		String groups = "[]";
		
		if(sessionStatus != 11) {
			groups = dataGroup.getJSON(authen.getName());
		}
			
		return groups;
	}
	
	public String getGroup(String id) {
		// Wraps the store's record for this id in a JSONObject; without a session, or on any
		// failure, the result is "" rather than "{}".
		JSONObject json = null;
		if(sessionStatus != 11) {
			try {
				json = new JSONObject(dataGroup.get(authen.getName(), id));
			} catch (Exception e) {
				
			}
			
		}
		
		return (json == null) ? "" : json.toString();
	}
	public void cleanMessages(String id) {	
		// The toast appears only when the store reports that messages were cleaned.
		if(dataMessage.cleanGroupMsg(authen.getName(), id)){
			magicActivity.toast(activity.getString(R.string.msg_chatmessage_cleaned), true);
		}
	}
	
	/**
	 * start and count must be base-10 integers, e.g. "20" and "10" pass 20 and 10 to the query. A
	 * parse or store failure, or no session, returns "[]".
	 */
	public String getMessages(String type, String id, String start, String count) {
		JSONArray result = new JSONArray();
		if(sessionStatus != 11) {	
			try {
				int nStart = Integer.parseInt(start, 10);
				int nCount = Integer.parseInt(count, 10);
				result = new JSONArray( dataMessage.queryContentByUserType(authen.getName(), type, id, nStart, nCount) );
			} catch (Exception e){
				
			}
		} 
		return result.toString();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the chat code is handled: returning from ChatActivity sends polling back to the
		// general interval.
		switch(requestCode) {
			case ACTIVITY_FOR_RESULT_OPENCHAT:
				setChatWinOpen(false);
				break;	
			default:
				break;
		}
	}
	public String getSessionStatus() {
		// An empty user name forces status 11 before the status is returned as text ("11" or
		// "22").
		if(TextUtils.isEmpty(authen.getName())) {
			this.sessionStatus = 11;
		} 
		return "" + this.sessionStatus;
	}
	/**
	 * authen.verify runs on a new thread, and the result is reported as refreshed_session with
	 * "true" only for 22; sessionStatus itself is not changed here.
	 */
	private void refreshSession() {
		Thread connect = new Thread() {
			public void run() {
				int rc = authen.verify();
				Helper.emitAppEvent(context, "invokeAction", "refreshed_session", (rc == 22) ? "true" :"false");
			};
		};
		connect.start();
	}
	
	@Override
	protected String pcall(String funcName, String... parameters) {
		String fname = funcName.toLowerCase();
		String result = "";
		boolean callbackFound =  true;
		// An empty name leaves callbackFound true, so it returns "" through pcallDebug without
		// reaching super.pcall.
		if(!TextUtils.isEmpty(fname)) {
			
			if(fname.equals("logoncallback") && parameters.length >= 2) {
				logonCallback(parameters[0], parameters[1]);
			} else if(fname.equals("markbadge") && parameters.length > 1) {
				this.markBadge(parameters[0], parameters[1]);
			} else if(fname.equals("creategroupcallback")) {
				if(parameters.length == 1) {
					createGroupCallback(parameters[0], "");
				} else if(parameters.length == 2){
					createGroupCallback(parameters[0], parameters[1]);
				}
			} else if(fname.equals("upgradegroupcallback") && parameters.length >= 1) {
				upgradeGroupCallback(parameters[0]);
			} else if(fname.equals("sendmessagecallback") && parameters.length > 2) {
				sendMessageCallback(parameters[0], parameters[1], parameters[2]);
			} else if(fname.equals("logout")) {
				logout();
			} else if(fname.equals("refreshsession")) {
				refreshSession();
			} else if(fname.equals("getstorageurl")) {
				result = appConfig.getStorageUrl();
			} else if(fname.equals("getconfigmap")) {
				result = appConfig.getConfigMap();
			} else if(fname.equals("getcurrentpage")) {
				result = this.getCurrentPage();
			} else if(fname.equals("getcontacts") ) {
				result = this.getContacts();
			} else if(fname.equals("updatecontact")) {
				updateContact();
			} else if(fname.equals("cleanmessages") && parameters.length >= 1) {
				cleanMessages(parameters[0]);
			} else if(fname.equals("updategroup")) {
				updateGroup();
			} else if(fname.equals("setgroupconfig") && parameters.length >= 2) {
				setGroupConfig(parameters[0], parameters[1]);
			} else if(fname.equals("payment") && parameters.length >= 4) {
				payment(parameters[0], parameters[1], parameters[2], parameters[3]);
			} else if(fname.equals("getgroupconfig") && parameters.length >= 1) {
				result = getGroupConfig(parameters[0]);
			} else if(fname.equals("updategroupcallback") && parameters.length >= 1  ) {
				updateGroupCallback(parameters[0]);
			} else if(fname.equals("settitle") && parameters.length > 0) {
				setTitle(parameters[0]);
			} else if(fname.equals("gettitle")) {
				result = getTitle();
			} else if(fname.equals("setoptionbtn") && parameters.length == 5) {
				setOptionBtn(parameters[0], parameters[1], parameters[2], parameters[3], parameters[4]);
			} else if(fname.equals("setoptionbtn") && parameters.length == 4) {
				setOptionBtn(parameters[0], parameters[1], parameters[2], parameters[3], "");
			} else if(fname.equals("setoptionbtn") && parameters.length == 3) {
				setOptionBtn(parameters[0], parameters[1], parameters[2], "", "");
			} else if(fname.equals("setoptionbtn") && parameters.length == 2) {
				setOptionBtn(parameters[0], parameters[1], "", "", "");
			} else if(fname.equals("setoptionbtn") && parameters.length == 1) {
				setOptionBtn(parameters[0], "", "", "", "");
			} else if(fname.equals("setoptionbtnname")) {
				this.setOptionBtn(parameters[0], "", "", "", "");
			} else if(fname.equals("openwinwithoption") && parameters.length > 2) {
				openWin(parameters[0], parameters[1], parameters[2]);
			} else if(fname.equals("openchat") && parameters.length == 3) {
				this.openChat(parameters[0], parameters[1], parameters[2], "");
			} else if(fname.equals("openfile") && parameters.length == 2) {
				this.openFile(parameters[0], parameters[1]);
			}  else if(fname.equals("openchat") && parameters.length > 3) {
				this.openChat(parameters[0], parameters[1], parameters[2], parameters[3]);
			} else if(fname.equals("openvoice") && parameters.length > 0) { 
				openVoice(parameters[0]);
			}			
			else if(fname.equals("getlastmessages") ){
				result = getLastMessages();
			} else if(fname.equals("getunreadmessagecount") ) {
				result = getUnreadMessageCount();
			} else if(fname.equals("readmessages") && parameters.length == 2  ) {  
				readMessages(parameters[0], parameters[1]);			
			}
			else if(fname.equals("getredirection")) {
				result = this.getRedirection();
			} else if(fname.equals("setsavefluxmode") && parameters.length >= 1){
				appConfig.setSaveFluxMode( parameters[0] ); 
			} else if(fname.equals("getsavefluxmode")){
				result = appConfig.getSaveFluxMode();				
			} else if(fname.equals("getgroups")) {
				result = this.getGroups();
			} else if(fname.equals("showmain")) {
				this.showMain();
			} else if(fname.equals("showhome")) {
				this.showHome();
			} else if(fname.equals("getstatus")) {
				result = getSessionStatus();
			} else if(fname.equals("getgroup") && parameters.length == 1) {
				result = getGroup(parameters[0]);
			} else if(fname.equals("getmessages") && parameters.length >= 4) {
				result = getMessages(parameters[0], parameters[1], parameters[2], parameters[3]);
			}	
            else {
				callbackFound = false;
			}
		}
		
		// Handled calls go to pcallDebug with their result; for unhandled names the superclass
		// supplies the result.
		if(callbackFound) {
			super.pcallDebug(fname, result, parameters);
		
		} else {
			result = super.pcall(fname, parameters);
		}
		return result;
	}
	
}
