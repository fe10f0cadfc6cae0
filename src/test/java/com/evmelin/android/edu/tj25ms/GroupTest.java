/*
 * Tests how group lists and per-group settings are kept. It covers four routes: bridge calls after
 * logon, a logout followed by logon under the same name in another case, the Group singleton
 * saving two users' lists, and the page's group callbacks. Group lists are loaded in the
 * background, so every count check goes through awaitGroups, which polls getGroups instead of
 * reading it once.
 */
package com.evmelin.android.edu.tj25ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmelin.android.edu.tj25ms.data.Group;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;

public class GroupTest extends AppTestBase {

    /**
     * Polls getGroups until its JSON array has count entries; if waitUntil gives up, the
     * assertTrue fails the test.
     */
    private void awaitGroups(final Education education, final int count) throws Exception {
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new JSONArray(education.call("getGroups")).length() == count;
            }
        }));
    }

    @Test
    public void groupSettingsOutliveLogOffAndOnInAnotherCase() throws Exception {
        Education education = openMain(11);
        logon(education, "bob", "bob-pw");
        awaitGroups(education, 2);

        // The group setting is an opaque string here; "UP|Q" must come back unchanged.
        education.call("setGroupConfig", "g1", "UP|Q");
        assertEquals("UP|Q", education.call("getGroupConfig", "g1"));

        education.call("logout");
        // Records how many group updates the page has had so far, so the wait below only succeeds
        // on a new one from the next logon.
        final int updates = eventCount("updateInfo", "group");
        // The same user logs on with a capitalised name, yet the setting stored before logout is
        // still returned for g1.
        logon(education, "Bob", "bob-pw");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return eventCount("updateInfo", "group") > updates;
            }
        }));
        awaitGroups(education, 2);
        assertEquals("UP|Q", education.call("getGroupConfig", "g1"));
    }

    @Test
    public void savingOneUsersGroupsKeepsTheOthers() throws Exception {
        Group group = Group.getInstance(context);
        // Saving the second user's list must leave the first user's list in place.
        group.save("carol", new JSONArray("[{\"_id\":\"g2\",\"groupname\":\"Notices\"}]"));
        group.save("alice", new JSONArray("[{\"_id\":\"g1\",\"groupname\":\"Class 1A\"}]"));
        assertEquals(1, group.get("carol").size());
        assertEquals(1, group.get("alice").size());
    }

    @Test
    public void thePagesGroupCallbacksAreStored() throws Exception {
        Education education = openMain(11);
        logon(education, "alice", "alice-pw");
        awaitGroups(education, 2);

        // updateGroupCallback replaces the whole stored list, taking it from two groups down to
        // the one given.
        education.call("updateGroupCallback", "[{\"_id\":\"g1\",\"groupname\":\"Class 1A\",\"creator\":\"alice\"}]");
        awaitGroups(education, 1);
        // createGroupCallback adds a single group to the list (1 to 2) and tells the page through
        // updateInfo group.
        education.call("createGroupCallback", "{\"_id\":\"g9\",\"groupname\":\"Trip\",\"creator\":\"alice\"}");
        awaitGroups(education, 2);
        assertTrue(education.call("getGroup", "g9").contains("Trip"));
        assertTrue(sentEvent("updateInfo", "group"));
        // upgradeGroupCallback also replaces the list, leaving only g9 under its new name.
        education.call("upgradeGroupCallback", "[{\"_id\":\"g9\",\"groupname\":\"Trip 2\"}]");
        awaitGroups(education, 1);
        assertTrue(education.call("getGroup", "g9").contains("Trip 2"));
        // Text that is not JSON leaves the stored list as it was.
        education.call("upgradeGroupCallback", "not json");
        awaitGroups(education, 1);
    }
}
