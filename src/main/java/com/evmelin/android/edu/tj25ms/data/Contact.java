/*
 * Fetches the user's contact list from the portal on a background thread. It stores the list, with
 * the version the portal returned, in the "EDU" app storage under keys suffixed with the user
 * name. update is the only writer, and get reads what the last successful update left, so get
 * returns "[]" until one has finished.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.Config;
import com.evmelin.android.edu.tj25ms.Helper;
import com.evmelin.android.edu.tj25ms.auth.Authentication;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

/**
 * The user's contacts, fetched from the portal and kept per user in the app storage.
 */
public class Contact {
    private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
    private final String SETTINGS_CONTACT_VER = "SETTINGS_CONTACT_VER_";
    private final String SETTINGS_CONTACT_DATA = "SETTINGS_CONTACT_DATA_";
    private Context context;
    private MagicContext magicContext;

    public Contact(Context context) {
        this.context = context;
        magicContext = new MagicContext(context);
        // Switches this MagicContext's shared storage to the "EDU" file, so every appStorageGet
        // and appStorageSet below uses it rather than the package default.
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    public void update(final Authentication auth, final Config config) {
        new Thread() {
            public void run() {
                String user = auth.getName();
                HashMap<String, String> params = auth.getHttpParam();
                // Sends the version stored by this user's last successful update, or "" on the
                // first one.
                params.put("ver", magicContext.appStorageGet(SETTINGS_CONTACT_VER + user, ""));
                String content = MagicUtils.httpPost(config.getMainSiteCache() + "rpc/data/contact/all/",
                        params, config.makeHttpHeader());
                HashMap<String, String> json = Helper.parseBizJSON(content);
                String list = Helper.getJSONString(json.get("data"), "list");
                // On any failure the stored list and version stay as they were, and no event is
                // sent.
                if (!"0".equals(json.get("errcode")) || list == null) {
                    Log.w(LOG_TAG, "[Contact:update] no contacts: " + content);
                    return;
                }
                String ver = Helper.getJSONString(json.get("data"), "ver");
                magicContext.appStorageSet(SETTINGS_CONTACT_DATA + user, list);
                magicContext.appStorageSet(SETTINGS_CONTACT_VER + user, TextUtils.isEmpty(ver) ? "" : ver);
                // This is sent only after both values are stored, so a page that reacts to it
                // reads the new list through get.
                Helper.emitAppEvent(context, "updateInfo", "contact");
            }
        }.start();
    }

    public String get(Authentication auth) {
        return magicContext.appStorageGet(SETTINGS_CONTACT_DATA + auth.getName(), "[]");
    }
}
