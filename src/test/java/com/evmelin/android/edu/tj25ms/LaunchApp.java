/*
 * Runs the app from its launcher entry point with Robolectric. It builds WelcomeActivity from a
 * MAIN/LAUNCHER intent, waits for the activity it starts and builds that one, then builds the push
 * service the app asked for. Finally it pumps the main looper for a while, printing screens, the
 * loaded page, the service and any toasts along the way. Nothing is asserted: a wait that times
 * out only causes later steps to be skipped or left unprinted.
 */
package com.evmelin.android.edu.tj25ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.evmelin.android.edu.tj25ms.push.PushService;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example (mvn -q test -Dtest=LaunchApp): plays the device, starting the app as the
 * launcher would against the portal stand-in, and prints what the user would see.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        System.out.println("Portal stand-in at " + portal.url());
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Screen: " + welcome.getClass().getSimpleName());
        // One-element arrays let the anonymous Callable hand its result out, since it can only
        // capture final locals.
        final Intent[] next = new Intent[1];
        // The waitUntil result is ignored; the null check below decides whether to go on.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(welcome).getNextStartedActivity();
                return next[0] != null;
            }
        });
        printToasts();
        if (next[0] == null) {
            System.out.println("WelcomeActivity opened nothing");
            return;
        }
        // Builds whatever activity class the welcome screen's intent names, loaded by reflection
        // from its component.
        Activity main = Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " (AUTH_STATUS_KEY "
                + next[0].getIntExtra("AUTH_STATUS_KEY", -1) + ")");
        WebView webView = (WebView) main.findViewById(R.id.webview);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());

        final Intent[] service = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                service[0] = shadowOf(context).getNextStartedService();
                return service[0] != null;
            }
        });
        if (service[0] != null) {
            // Robolectric does not start services by itself, so the requested intent is fed to
            // PushService with flags 0 and start id 1.
            Robolectric.buildService(PushService.class, service[0]).create().startCommand(0, 1);
            System.out.println("Service: " + service[0].getComponent().getShortClassName() + " started");
        }
        // Forty rounds of 100 ms looper time advance the clock by 4 s in total. The 25 ms real
        // sleep in each round gives background threads time to post their results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            printToasts();
        }
    }

    /**
     * Number of toasts already printed; printToasts compares against it so each toast count is
     * reported only once.
     */
    private int toastsShown = 0;

    /** Prints the toasts shown since the last call (the latest one when several came at once). */
    private void printToasts() {
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
