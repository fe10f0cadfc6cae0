/*
 * Robolectric tests of the start path. In each case WelcomeActivity is set up against the test
 * portal, and the test checks which toast appears and whether MainActivity is started next. The
 * cases are a normal config reply, a reply held past the start wait, a portal that refuses config,
 * and no network with a config already stored.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    /**
     * Polls until WelcomeActivity starts another activity and returns that intent. The one-element
     * array lets the anonymous Callable hand its result back out, because a captured local must be
     * final.
     */
    private Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Robolectric removes the intent it returns from the started queue, so each poll
                // sees only newer starts.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void welcomeOpensMainWhichLoadsTheHomepage() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = awaitStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A default of -1 makes a missing AUTH_STATUS_KEY extra fail the check as well as a wrong
        // value.
        assertEquals(11, next.getIntExtra("AUTH_STATUS_KEY", -1));

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = (WebView) main.findViewById(R.id.webview);
        // The portal's config maps home to homepage, so the page URL is the portal URL plus
        // page/homepage.html.
        assertEquals(portal.url() + "page/homepage.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aConfigReplyAfterTheWaitStillOpensMain() throws Exception {
        portal.holdConfig();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // While the config reply is held, running the main looper 17 seconds lets the start wait
        // run out, which shows the init-failed toast. Releasing the reply afterwards shows that a
        // late reply still leads to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertEquals(context.getString(R.string.msg_error_init_failed), ShadowToast.getTextOfLatestToast());
        portal.releaseConfig();
        Intent next = awaitStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void portalWithoutConfigOpensNothing() throws Exception {
        // The portal then answers config with an empty 500 reply.
        portal.answerConfig(false);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return context.getString(R.string.msg_error_init_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // After the failure toast, no activity may have been started.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void offlineOpensMainFromTheStoredConfig() throws Exception {
        // Gives Config a stored state before going offline, and the test expects MainActivity to
        // start from it.
        Config.getInstance(context).init();
        // A later reply without a map keeps the stored one.
        Config.getInstance(context).parseConfig("{\"push\":\"\"}");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the welcome screen reports itself offline through the
        // network-invalid toast, yet still goes on.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(context.getString(R.string.msg_network_invalid), ShadowToast.getTextOfLatestToast());
        Intent next = awaitStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
