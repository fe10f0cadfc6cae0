/*
 * Tests the push path end to end. A member posts through the portal's RPC endpoints with send. The
 * push service is built by hand from the intent the app asked for, and is fed message ids through
 * Push.makeup or Push.notifyService. The service stores the messages, counts them as unread and
 * shows notifications, and tests read the results back through bridge calls on the shared
 * education field. Tests that restart the service destroy the old instance and keep the new one in
 * service. A bounded waitUntil whose result is ignored gives background work time to run before
 * checking that something did not happen.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.evmelin.android.edu.tj25ms.push.Push;
import com.evmelin.android.edu.tj25ms.push.PushService;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends AppTestBase {
    /**
     * Set by bobOnThisDevice or directly in a test; messages and awaitMessages read through it, so
     * it must be set before they are used.
     */
    private Education education;
    /**
     * The currently built push service; replaced whenever a test simulates a restart.
     */
    private PushService service;

    /** Bob logs on at this device, where MainActivity has started the push service. */
    private void bobOnThisDevice() throws Exception {
        education = openMain(11);
        startPushService();
        logon(education, "bob", "bob-pw");
    }

    /** Plays the system: the service that the app asked for starts. */
    private void startPushService() throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(context).getNextStartedService();
                return started[0] != null;
            }
        }));
        // The first service the app starts must be PushService, or the test fails before building
        // it.
        assertEquals(PushService.class.getName(), started[0].getComponent().getClassName());
        service = Robolectric.buildService(PushService.class, started[0]).create().startCommand(0, 1).get();
    }

    /** The member posts to a group from the device did, as the page does; returns the message id. */
    private String send(String name, String did, String group, String content) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("pwd", name + "-pw");
        // Logs the sender on through RPC only when the portal has no token for that name yet. The
        // password is the name plus "-pw", the same scheme the logon calls use.
        String token = portal.tokenOf(name);
        if (token == null) {
            MagicUtils.httpPost(portal.url() + "rpc/system/auth/logon/", params, null);
            token = portal.tokenOf(name);
        }
        params.put("token", token);
        params.put("did", did);
        params.put("id", group);
        params.put("content", content);
        String reply = MagicUtils.httpPost(portal.url() + "rpc/system/message/send/", params, null);
        // Keeps consecutive sends at least 5 ms apart.
        Thread.sleep(5);
        // The send reply is unwrapped with Helper.parseBizJSON; its data field is a JSON object
        // holding the message id.
        return new JSONObject(Helper.parseBizJSON(reply).get("data")).getString("mid");
    }

    private JSONArray messages(String group) throws Exception {
        // Arguments are type, group id, offset and count: the first ten messages, newest first.
        return new JSONArray(education.call("getMessages", "group", group, "0", "10"));
    }

    private boolean awaitMessages(final String group, final int count) throws Exception {
        return waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return messages(group).length() == count;
            }
        });
    }

    private List<Notification> notices() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushServiceStartsAtBootAndBindsTheAppsOwnEngineForTheUser() throws Exception {
        logon(openMain(11), "bob", "bob-pw");
        // Clears services started during logon, so the one picked up next must come from the boot
        // broadcast.
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        startPushService();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The service has bound the "ME" engine for the logged-on user.
                return "bob".equals(portal.boundUser("ME"));
            }
        }));
    }

    @Test
    public void aMemberReceivesReadsAndCleansAGroupsMessages() throws Exception {
        bobOnThisDevice();
        String mid = null;
        for (int i = 1; i <= 3; i++) {
            mid = send("alice", "alice-phone", "g1", "line " + i);
        }
        Push.makeup(context);
        assertTrue(awaitMessages("g1", 3));
        // The page gets updateInfo msg carrying the newest message.
        assertTrue(awaitEvent("updateInfo", "msg", messages("g1").getString(0), ""));
        assertEquals("line 3", new JSONObject(messages("g1").getString(0)).getString("content"));

        JSONArray unread = new JSONArray(education.call("getUnreadMessageCount"));
        assertEquals(1, unread.length());
        // All three messages count as unread for g1, reported as one entry with count "3".
        assertEquals("3", unread.getJSONObject(0).getString("count"));
        assertEquals("g1", unread.getJSONObject(0).getString("cateid"));

        education.call("readMessages", "group", "g1");
        assertEquals("[]", education.call("getUnreadMessageCount"));
        // With offset "2", only the third of the three messages is left.
        assertEquals(1, new JSONArray(education.call("getMessages", "group", "g1", "2", "10")).length());

        // The service restarts, forgetting the ids it has seen, and a message is pushed again.
        service.onDestroy();
        service = Robolectric.buildService(PushService.class).create().startCommand(0, 2).get();
        assertTrue(notices().isEmpty());
        Bundle again = new Bundle();
        again.putString("STRING_MSG", mid + ":com.evmelin.android.edu.tj25ms");
        again.putString("STRING_ENGINE", "ME");
        // The id is pushed as "mid:package" with engine ME. The new service has seen no ids, yet
        // the message is already stored, so no notice appears and nothing becomes unread again.
        Push.notifyService(context, again);
        // Waits up to 2000 ms for a notice that must not appear; the result is ignored and checked
        // below.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !notices().isEmpty();
            }
        }, 2000);
        assertTrue(notices().isEmpty());
        assertEquals("[]", education.call("getUnreadMessageCount"));
        assertEquals(3, messages("g1").length());

        // Cleaning removes every stored message of the group and shows a toast.
        education.call("cleanMessages", "g1");
        assertEquals(0, messages("g1").length());
        assertEquals(context.getString(R.string.msg_chatmessage_cleaned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoppedServiceLeavesMessagesToTheNextOne() throws Exception {
        education = openMain(11);
        startPushService();
        service.onDestroy();
        logon(education, "bob", "bob-pw");
        send("alice", "alice-phone", "g1", "while stopped");
        // Five seconds of looper time plus one second of real waiting (the callable never
        // succeeds) let anything the stopped service might do run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 1000);
        service = Robolectric.buildService(PushService.class).create().startCommand(0, 2).get();
        // A fresh service asked to make up missed messages fetches the one sent while it was
        // stopped.
        Push.makeup(context);
        assertTrue(awaitMessages("g1", 1));
    }

    @Test
    public void messagesAreOrderedByTheirSendingTime() throws Exception {
        bobOnThisDevice();
        String first = send("alice", "alice-phone", "g1", "first");
        String second = send("alice", "alice-phone", "g1", "second");
        // Bob's other device polls them first, so this one gets only the ids, newest first.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr", "bob");
        params.put("name", "bob");
        params.put("token", portal.tokenOf("bob"));
        // Polling the missed endpoint as the same user on another device means the pushes below
        // carry only ids to resolve.
        MagicUtils.httpPost(portal.url() + "rpc/system/message/missed/", params, null);
        // Ids arrive newest first. After the first push one message is stored, after the second
        // two, yet index 0 still holds "second", so order follows sending time, not arrival.
        for (String mid : new String[]{ second, first }) {
            Bundle bundle = new Bundle();
            bundle.putString("STRING_MSG", mid + ":com.evmelin.android.edu.tj25ms");
            bundle.putString("STRING_ENGINE", "ME");
            Push.notifyService(context, bundle);
            final int expected = mid.equals(second) ? 1 : 2;
            assertTrue(awaitMessages("g1", expected));
        }
        assertEquals("second", new JSONObject(messages("g1").getString(0)).getString("content"));
    }

    @Test
    public void aMessageIsNotifiedAndOpensTheApp() throws Exception {
        bobOnThisDevice();
        String mid = send("alice", "alice-phone", "g1", "hello");
        Push.makeup(context);
        assertTrue(awaitMessages("g1", 1));
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return notices().size() == 1;
            }
        }));
        Notification notice = notices().get(0);
        // The notice uses the default sound.
        assertTrue((notice.defaults & Notification.DEFAULT_SOUND) != 0);
        // Tapping the notice opens WelcomeActivity with the message id, type and group as B_N_
        // extras.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mid, open.getStringExtra("B_N_MID"));
        assertEquals("group", open.getStringExtra("B_N_TYPE"));
        assertEquals("g1", open.getStringExtra("B_N_MSGID"));

        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, open).setup().get();
        final Intent[] next = new Intent[1];
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(welcome).getNextStartedActivity();
                return next[0] != null;
            }
        }));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // The welcome screen forwards to MainActivity, which loads index.html and selects the
        // message menu.
        assertEquals(portal.url() + "page/index.html",
                shadowOf((WebView) opened.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(R.id.menuMessage, ((RadioGroup) opened.findViewById(R.id.menuGroup)).getCheckedRadioButtonId());
        Education page = (Education) shadowOf((WebView) opened.findViewById(R.id.webview)).getJavascriptInterface("ESMS3Edu");
        // The redirection built from the notice is returned once as JSON, and the next call
        // returns "".
        JSONObject redirection = new JSONObject(page.call("getredirection"));
        assertEquals(mid, redirection.getString("mid"));
        assertEquals("group", redirection.getString("type"));
        assertEquals("g1", redirection.getString("id"));
        assertEquals("", page.call("getredirection"));

        // Push.clear removes the shown notices.
        Push.clear(context);
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return notices().isEmpty();
            }
        }));
    }

    @Test
    public void dummyServiceAndQuietGroupsAreSilent() throws Exception {
        bobOnThisDevice();
        // "Q" marks g2 as quiet before a message is sent to it.
        education.call("setGroupConfig", "g2", "Q");
        send("carol", "carol-phone", "g2", "quiet");
        education.call("setDummyService", "ON");
        assertEquals("ON", education.call("getDummyService"));
        send("alice", "alice-phone", "g1", "dummy");
        Push.makeup(context);
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return notices().size() == 2;
            }
        }));
        // Both notices, one from the quiet group and one sent with the dummy service on, carry no
        // default sound, vibration or lights.
        for (Notification notice : notices()) {
            assertEquals(0, notice.defaults);
        }
    }

    @Test
    public void ownRepeatedAndLoggedOffMessagesAreNotStoredTwiceNorNotified() throws Exception {
        bobOnThisDevice();
        // Sent with this device's id, the user's own message is stored but neither unread nor
        // notified.
        String own = send("bob", new MagicContext(context).getDeviceId(), "g1", "mine");
        Push.makeup(context);
        assertTrue(awaitMessages("g1", 1));
        assertEquals("[]", education.call("getUnreadMessageCount"));

        Bundle again = new Bundle();
        again.putString("STRING_MSG", own + ":com.evmelin.android.edu.tj25ms");
        again.putString("STRING_ENGINE", "ME");
        // The same id is pushed again while logged on, then again after logout together with a new
        // message from another member.
        Push.notifyService(context, again);
        education.call("logout");
        send("alice", "alice-phone", "g1", "while away");
        Push.notifyService(context, again);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 2000);
        logon(education, "bob", "bob-pw");
        // After logging on again, g1 holds only the one message and no notice was shown.
        assertEquals(1, messages("g1").length());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void foreServiceKeepsANoticeNamingTheUser() throws Exception {
        bobOnThisDevice();
        education.call("setForeService", "ON");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The foreground notice must be showing, not stopped, and name the user with a
                // capitalised name.
                Notification fore = shadowOf(service).getLastForegroundNotification();
                return fore != null && !shadowOf(service).isForegroundStopped()
                        && fore.extras.getString(Notification.EXTRA_TEXT).contains("Bob");
            }
        }));
        education.call("setForeService", "OFF");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isForegroundStopped();
            }
        }));
    }

    @Test
    public void lastMessagesListTopGroupsFirstAndSystemGroups() throws Exception {
        bobOnThisDevice();
        for (int i = 1; i <= 5; i++) {
            send("alice", "alice-phone", "g1", "#" + i);
        }
        Push.makeup(context);
        assertTrue(awaitMessages("g1", 5));
        // One entry per group: g1 first with its newest content "#5", then g2.
        JSONArray last = new JSONArray(education.call("getLastMessages"));
        assertEquals(2, last.length());
        assertEquals("g1", new JSONObject(last.getString(0)).getString("id"));
        assertEquals("#5", new JSONObject(last.getString(0)).getString("content"));
        assertEquals("g2", new JSONObject(last.getString(1)).getString("id"));

        // Marking g2 as "UP" moves it to the top, and its gstatus reports the setting.
        education.call("setGroupConfig", "g2", "UP");
        last = new JSONArray(education.call("getLastMessages"));
        assertEquals("g2", new JSONObject(last.getString(0)).getString("id"));
        assertEquals("UP", new JSONObject(last.getString(0)).getString("gstatus"));
    }
}
