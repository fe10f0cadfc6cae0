/*
 * Tests the JavaScript bridge of the app's screens. Most tests open MainActivity through openMain,
 * then drive the returned Education object with call(name, args...). They check the outcome in
 * three ways: the views, the Robolectric WebView shadow, or the events the bridge sends back to
 * the page (sentEvent). The helpers webView and pull read the shared main field that openMain
 * fills, so they only work after openMain has run.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ControlsTest extends AppTestBase {

    /**
     * Looks the WebView up again on every call, so it always reflects the activity that openMain
     * last stored in main.
     */
    private WebView webView() {
        return (WebView) main.findViewById(R.id.webview);
    }

    /**
     * Plays one pull-down gesture: press at y=10, move to y=300, release. That is a 290-pixel
     * drag, and the refresh assertions in pullToRefreshReloadsOrAsksThePage depend on it being
     * long enough to trigger the layout.
     */
    private void pull(SwipeRefreshLayout swipe) {
        long now = SystemClock.uptimeMillis();
        // All three events share downTime now, so the layout reads them as one gesture; the event
        // times step 0, 50 and 100 ms after it.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    @Test
    public void settingsAndFactsComeFromThePortalAndStorage() throws Exception {
        // Initialises the Config singleton before the screen is built, so the bridge getters below
        // read whatever it has loaded.
        Config.getInstance(context).init();
        Education education = openMain(22);
        assertEquals("notice", education.call("getConfig", "message"));
        assertEquals(portal.url(), education.call("getPortalUrl"));
        assertEquals(portal.url() + "page/", education.call("getPageUrl"));
        assertEquals(portal.url(), education.call("getStorageUrl"));
        assertEquals("{\"home\":\"homepage\"}", education.call("getConfigMap"));
        assertEquals("ON", education.call("getSaveFluxMode"));
        // "maybe" turns the mode OFF, while lowercase "on" on the next call turns it back ON.
        education.call("setSaveFluxMode", "maybe");
        assertEquals("OFF", education.call("getSaveFluxMode"));
        education.call("setSaveFluxMode", "on");
        assertEquals("ON", education.call("getSaveFluxMode"));
        assertEquals("OFF", education.call("getForeService"));
        assertEquals("notice", education.call("getNotice"));
        // Clearing leaves the notice as an empty string, not null.
        education.call("clearNotice");
        assertEquals("", education.call("getNotice"));
        assertEquals(".APN.", education.call("getNetworkType"));
        // getDPI is a plain method rather than a call name, and returns the density as a decimal
        // string.
        assertEquals("" + context.getResources().getDisplayMetrics().densityDpi, education.getDPI());
        // An unknown call name yields "" instead of throwing.
        assertEquals("", education.call("noSuchCall", "x"));
    }

    @Test
    public void menusSwitchPagesAndCarryBadges() throws Exception {
        Education education = openMain(11);
        // showMain shows the menu bar and loads index.html under the page URL.
        education.call("showMain");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_menu).getVisibility());
        assertEquals(portal.url() + "page/index.html", shadowOf(webView()).getLastLoadedUrl());
        ((RadioButton) main.findViewById(R.id.menuContact)).performClick();
        assertTrue(sentEvent("switchPage", "logon"));

        logon(education, "alice", "alice-pw");
        int[] menus = { R.id.menuMessage, R.id.menuContact, R.id.menuSetting, R.id.menuFunction };
        String[] pages = { "msg", "contact", "setting", "func" };
        // After logon, each menu in menus must send switchPage with the name at the same index in
        // pages, and getCurrentPage must return that name.
        for (int i = 0; i < menus.length; i++) {
            ((RadioButton) main.findViewById(menus[i])).performClick();
            assertTrue(sentEvent("switchPage", pages[i]));
            assertEquals(pages[i], education.call("getCurrentPage"));
        }

        RadioButton message = (RadioButton) main.findViewById(R.id.menuMessage);
        education.call("markBadge", "msg", "3");
        // Index 1 of getCompoundDrawables is the top drawable. A count of "3" swaps in the badged
        // icon and "0" restores the normal one.
        assertEquals(R.drawable.menu_msg_badged, shadowOf(message.getCompoundDrawables()[1]).getCreatedFromResId());
        education.call("markBadge", "msg", "0");
        assertEquals(R.drawable.menu_msg_normal, shadowOf(message.getCompoundDrawables()[1]).getCreatedFromResId());
        // A badge for a menu name the bridge does not know must not throw.
        education.call("markBadge", "nothing", "2");

        // The header home button hides the menu bar and loads homepage.html from the page URL.
        main.findViewById(R.id.header_home).performClick();
        assertEquals(portal.url() + "page/homepage.html", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.layout_menu).getVisibility());
        // Nothing was opened from a notification, so there is no redirection to report.
        assertEquals("", education.call("getRedirection"));
    }

    @Test
    public void titleAndOptionButtonAreSetByThePage() throws Exception {
        Education education = openMain(22);
        education.call("setTitle", "Inbox");
        assertEquals("Inbox", ((TextView) main.findViewById(R.id.headerText)).getText().toString());
        assertEquals("Inbox", education.call("getTitle"));

        // The first argument becomes the button text and the last one the parameter. Clicking the
        // button starts HtmlActivity, which receives that parameter as BUNDLE_WEBVIEW_PARAMETER.
        education.call("setOptionBtn", "Edit", "true", "true", "options", "p9");
        Button option = (Button) main.findViewById(R.id.header_optionBtn);
        assertEquals("Edit", option.getText().toString());
        assertEquals(View.VISIBLE, option.getVisibility());
        // clickNativeById takes the view's resource name as a string, not its numeric id.
        education.call("clickNativeById", "header_optionBtn");
        HtmlActivity options = startChild(main, HtmlActivity.class);
        assertEquals("p9", options.getIntent().getStringExtra("BUNDLE_WEBVIEW_PARAMETER"));
        // Clicking by the button's text starts no further activity for result here.
        education.call("clickNativeByText", "Edit");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // An id name with no matching view is ignored rather than throwing.
        education.call("clickNativeById", "no_such_view");
    }

    @Test
    public void pullToRefreshReloadsOrAsksThePage() throws Exception {
        Education education = openMain(22);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe);
        // By default a pull reloads the WebView itself and does not leave the spinner running.
        pull(swipe);
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertFalse(swipe.isRefreshing());

        // customiseRefresh hands refreshing over to the page. idle() runs the UI work the bridge
        // posted before the next pull.
        education.call("customiseRefresh");
        idle();
        pull(swipe);
        // Once customised, a pull only sends invokeAction refresh, and the spinner keeps turning
        // until the page calls stopRefreshing.
        assertTrue(sentEvent("invokeAction", "refresh"));
        assertTrue(swipe.isRefreshing());
        education.call("stopRefreshing");
        idle();
        assertFalse(swipe.isRefreshing());

        education.call("disableRefresh");
        idle();
        assertFalse(swipe.isEnabled());
        education.call("enableRefresh");
        idle();
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void pageControlsActOnTheWebView() throws Exception {
        Education education = openMain(22);
        // With back customised, the back key goes to the page as invokeAction back and the
        // activity stays open.
        education.call("customiseBack", "true");
        main.onBackPressed();
        assertTrue(sentEvent("invokeAction", "back"));
        assertFalse(main.isFinishing());

        education.call("disableLongClick");
        // When disabled, the long-click listener consumes the event (returns true); after
        // enableLongClick it returns false, leaving the WebView's own handling in place.
        assertTrue(shadowOf(webView()).getOnLongClickListener().onLongClick(webView()));
        education.call("enableLongClick");
        assertFalse(shadowOf(webView()).getOnLongClickListener().onLongClick(webView()));
        education.call("clearCache");
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
    }

    @Test
    public void chatViewsAreEditedAndConfirmsAnsweredFromThePage() throws Exception {
        // The chat screen is built directly, with "chat" as its homepage. Its bridge is fetched
        // under the JavaScript name ESMS3Edu.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra("BUNDLE_WEBVIEW_HOMEPAGE", "chat")).setup().get();
        Education education = (Education) shadowOf((WebView) chat.findViewById(R.id.webview)).getJavascriptInterface("ESMS3Edu");
        education.call("editNativeById", "footer_chatMessage", "typed by the page");
        assertEquals("typed by the page", ((EditText) chat.findViewById(R.id.footer_chatMessage)).getText().toString());
        // The confirm arguments include an action key ("del") and the labels for both answers.
        // Clicking the "CONFIRM::FALSE" text answers with the second label, which reaches the page
        // as invokeAction confirm del No.
        education.call("confirm", "Delete?", "Delete it", "del", "Yes", "No");
        education.call("clickNativeByText", "CONFIRM::FALSE");
        idle();
        assertTrue(sentEvent("invokeAction", "confirm", "del", "No"));
    }

    @Test
    public void apkLinksGoToTheDownloadManagerThenTheInstaller() throws Exception {
        openMain(22);
        // An ordinary page URL is simply loaded in the WebView.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), portal.url() + "page/next.html");
        assertEquals(portal.url() + "page/next.html", shadowOf(webView()).getLastLoadedUrl());

        // A link ending in .apk is not loaded; it becomes exactly one DownloadManager request.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), portal.url() + "files/app.apk");
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The request id comes from the manager's query cursor, because the shadow request is
        // keyed by it.
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        // The download URI is not the clicked one: app.apk is requested as app-tj25ms.apk.
        assertEquals(portal.url() + "files/app-tj25ms.apk", shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
        // Broadcasting completion for that id makes the app start an ACTION_VIEW intent with the
        // package-archive MIME type, which hands the file to the installer.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
