package com.evmelin.android.edu.tj25ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.evmelin.android.edu.tj25ms.auth.Authentication;
import com.evmelin.android.edu.tj25ms.data.Group;
import com.evmelin.android.edu.tj25ms.data.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import portal.Portal;

/**
 * Plays the device for the tests: a fresh app (its singletons dropped), mounted external storage,
 * and pilot.json pointing PORTAL at a portal stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Portal portal;
    protected Application context;

    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        reset(Config.class, "instance");
        reset(Authentication.class, "instance");
        reset(Group.class, "instance");
        reset(Message.class, "instance");
        portal = Portal.start();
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
        out.write(("{\"NAME\":\"@local\",\"PORTAL\":\"" + portalUrl + "\"}").getBytes("UTF-8"));
        out.close();
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper (and its clock) until the condition holds or 10 s have passed. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
