/*
 * Tests logging on, a wrong password, the session check done when WelcomeActivity starts, and
 * logging off, each against the local portal through MainActivity's page bridge. After logon, a
 * test waits for the group and contact lists filled in the background before checking them. The
 * status values 11 and 22 are compared either as the strings the bridge returns or as the int
 * extra that WelcomeActivity passes on.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.evmelin.android.edu.tj25ms.auth.Authentication;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuthTest extends AppTestBase {

    /**
     * Polls until the bridge call returns something other than "[]", which is what the lists
     * return before data arrives; false after ten seconds.
     */
    private boolean hasData(final Education education, final String call) throws Exception {
        return waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !education.call(call).equals("[]");
            }
        });
    }

    @Test
    public void logOnFetchesTheUsersGroupsAndContacts() throws Exception {
        Education education = openMain(11);
        String reply = logon(education, "alice", "alice-pw");

        assertEquals("22", education.call("getStatus"));
        assertEquals(context.getString(R.string.msg_logon_pass), ShadowToast.getTextOfLatestToast());
        // The WebView cookie for the portal must hold the token the portal issued to this user.
        assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("token=" + portal.tokenOf("alice")));
        boolean registered = false;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // The or-assignment keeps registered true once any broadcast names the user in
            // STRING_REG.
            registered |= "alice".equals(intent.getStringExtra("STRING_REG"));
        }
        assertTrue(registered);

        assertTrue(hasData(education, "getGroups"));
        assertEquals(2, new JSONArray(education.call("getGroups")).length());
        assertTrue(education.call("getGroup", "g1").contains("Class 1A"));
        assertTrue(hasData(education, "getContacts"));
        String contacts = education.call("getContacts");
        assertTrue(contacts.contains("bob") && contacts.contains("carol"));
        // The event that Contact.update emits after storing the list.
        assertTrue(awaitEvent("updateInfo", "contact"));

        // A second callback with an empty name and the same reply keeps the first user's name and
        // status 22.
        education.call("logonCallback", "", reply);
        assertEquals("alice", Authentication.getInstance(context).getName());
        assertEquals("22", education.call("getStatus"));
    }

    @Test
    public void wrongPasswordGivesNoSession() throws Exception {
        Education education = openMain(11);
        logon(education, "bob", "wrong");
        assertEquals("11", education.call("getStatus"));
        assertEquals(context.getString(R.string.msg_logon_fail), ShadowToast.getTextOfLatestToast());
        // The failed logon leaves the token empty, and the group list stays "[]".
        assertEquals("", Authentication.getInstance(context).getToken());
        assertEquals("[]", education.call("getGroups"));
    }

    private int startStatus() throws Exception {
        final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A one-element array lets the anonymous Callable hand the started intent out.
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(welcome).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // Gives -1 when the started intent carries no status extra.
        return next[0].getIntExtra("AUTH_STATUS_KEY", -1);
    }

    @Test
    public void sessionIsCheckedAtStart() throws Exception {
        Education education = openMain(11);
        logon(education, "carol", "carol-pw");
        assertEquals(22, startStatus());

        education.call("refreshSession");
        assertTrue(awaitEvent("invokeAction", "refreshed_session", "true"));

        // Replaces the stored token with one the portal did not issue, so the next start reports
        // 11.
        Authentication.getInstance(context).parseJSON("carol", "{\"errcode\":\"0\",\"data\":{\"token\":\"stale\"}}");
        assertEquals(11, startStatus());

        // With the portal stopped, the start check cannot reach it: status 0 and the
        // service-invalid toast follow.
        portal.stop();
        assertEquals(0, startStatus());
        assertEquals(context.getString(R.string.msg_service_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOffClearsTheSession() throws Exception {
        Education education = openMain(11);
        logon(education, "bob", "bob-pw");
        assertTrue(hasData(education, "getGroups"));

        education.call("logout");
        assertEquals("11", education.call("getStatus"));
        assertEquals("", Authentication.getInstance(context).getToken());
        // Logging off clears the token but keeps the user name.
        assertEquals("bob", Authentication.getInstance(context).getName());
        assertTrue(sentEvent("updateInfo", "setting"));
        assertTrue(sentEvent("updateInfo", "group"));
        assertEquals("[]", education.call("getGroups"));
        assertEquals("[]", education.call("getContacts"));
        assertEquals("[]", education.call("getLastMessages"));
    }
}
