/*
 * Gives each test a fresh device and helpers that act as the page would. openMain hands out
 * MainActivity's JavaScript bridge, logon posts to the portal and feeds the reply to the bridge,
 * and the event helpers read back which javascript:appEvent calls were broadcast for the WebView.
 * Background work is awaited with waitUntil, which keeps running the main looper while it polls.
 * startChild and returnResult play the system's part when one activity starts another for a
 * result.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.evmelin.android.edu.tj25ms.auth.Authentication;
import com.evmelin.android.edu.tj25ms.data.Group;
import com.evmelin.android.edu.tj25ms.data.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import net.fennono.android.utils.MagicUtils;

import portal.Portal;

/**
 * Plays the device for the tests: a fresh app (its singletons dropped), mounted external storage,
 * and pilot.json pointing PORTAL at a portal stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Portal portal;
    protected Application context;
    protected MainActivity main;
    private Intent child;

    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clearing these first makes each test build Config, Authentication and the group and
        // message data anew, instead of reusing state left by an earlier test.
        reset(Config.class, "instance");
        reset(Authentication.class, "instance");
        reset(Group.class, "instance");
        reset(Message.class, "instance");
        // Started before pilot.json is written, because that file needs the portal's url.
        portal = Portal.start();
        // Set before writePilot and before any activity starts, so code that checks the storage
        // state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writePilot(portal.url());
    }

    @After
    public void stopDevice() {
        portal.stop();
    }

    public static void writePilot(String portalUrl) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "com.evmelin.android.edu.tj25ms");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "pilot.json"));
        // The JSON is built by concatenation, so the url is written as given, without escaping.
        out.write(("{\"NAME\":\"@local\",\"PORTAL\":\"" + portalUrl + "\"}").getBytes("UTF-8"));
        out.close();
    }

    /** Opens MainActivity as WelcomeActivity would, and returns the bridge its page gets. */
    protected Education openMain(int status) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("AUTH_STATUS_KEY", status);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup runs the activity through create, start and resume; only after that is the page
        // bridge looked up by its registered name.
        return (Education) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("ESMS3Edu");
    }

    /** Logs on as the page does: the logon post, then its reply handed to logonCallback. */
    protected String logon(Education education, String name, String pwd) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("pwd", pwd);
        // No headers are passed. The reply goes to logonCallback unchanged, whether the logon
        // passed or failed.
        String reply = MagicUtils.httpPost(portal.url() + "rpc/system/auth/logon/", params, null);
        education.call("logonCallback", name, reply);
        return reply;
    }

    /** Whether the page was sent javascript:appEvent(args) since the test began. */
    protected boolean sentEvent(String... args) {
        return eventCount(args) > 0;
    }

    protected boolean awaitEvent(final String... args) throws Exception {
        return waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sentEvent(args);
            }
        });
    }

    protected int eventCount(String... args) {
        StringBuilder js = new StringBuilder("javascript:appEvent(");
        for (int i = 0; i < args.length; i++) {
            // JSONObject.quote makes each argument a JSON string, so ("updateInfo", "contact")
            // builds javascript:appEvent("updateInfo","contact"), the exact text compared below.
            js.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        }
        js.append(")");
        int count = 0;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Only exact matches count, over every broadcast since the test began. A call with
            // more, fewer or differently quoted arguments is not counted.
            if (js.toString().equals(intent.getStringExtra("BUNDLE_WEBVIEW_REDIRECT"))) count++;
        }
        return count;
    }

    /** Plays the system: the activity that the opener started for a result runs, and its result goes back. */
    protected <T extends Activity> T startChild(Activity opener, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Remembered for returnResult, so returnResult has to follow the matching startChild.
        child = started.intent;
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    protected void returnResult(Activity opener, Activity child) {
        // Hands the child's result code and data back to the opener, as the system would deliver
        // them.
        shadowOf(opener).receiveResult(this.child, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for a static field, so each name passed here must be a static
        // field of that type.
        field.set(null, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds or the time (10 s) has passed. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        return waitUntil(condition, 10000);
    }

    public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper's clock by 50 ms so that posted and delayed work runs;
            // the real 20 ms sleep then gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        // Returns false rather than failing, leaving the assertion to the caller.
        return false;
    }
}
