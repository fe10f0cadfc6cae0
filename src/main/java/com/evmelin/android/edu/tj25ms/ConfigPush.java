/*
 * Holds the app's portal settings: init posts the device id to the portal's config address, and a
 * reply with errcode "0" is split by parseConfig into separate entries of the "EDU" storage (push
 * site, keys, ids, message and the whole reply), which the getters later read back and look up per
 * engine or name. It also records how far the server clock is from the local one. It loads the
 * pilot file from external storage into memory for getPilotConfig, and keeps the on/off switches
 * for the foreground and dummy services. Portal addresses are built by appending a path to
 * mainSiteCache, and the headers gathered by appendHttpHeader go out as a copy with each request.
 */
package com.evmelin.android.edu.tj25ms;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONObject;

/**
 * Settings that come from the portal's config reply (push site, keys, ids, notice) and from the
 * pilot file, kept in the app storage "EDU".
 */
public class ConfigPush {
    /**
     * Becomes true only after init gets a reply with errcode "0" and data; nothing here sets it
     * back to false.
     */
    protected boolean isInit = false;
    /**
     * Prefix for portal addresses; paths such as "rpc/system/config/" are appended with no
     * separator, so a value without a trailing '/' runs straight into the path.
     */
    protected String mainSiteCache = "";

    private MagicContext magicContext;
    /**
     * Replaced on each getPilotName call; until then it is an empty object, so getPilotConfig
     * returns its default.
     */
    private JSONObject pilotConfig = new JSONObject();
    /**
     * Absolute gap between the server's "time" and the local clock as of the last successful init;
     * 0 before that.
     */
    private long timestampSpan = 0;
    /**
     * Extra request headers, put by appendHttpHeader and copied out by makeHttpHeader.
     */
    private HashMap<String, String> httpHeader = new HashMap<String, String>();

    public ConfigPush(Context context) {
        magicContext = new MagicContext(context);
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    public String getValue(String key, String def) {
        return magicContext.appStorageGet(key, def);
    }

    public void setValue(String key, String val) {
        magicContext.appStorageSet(key, val);
    }

    /**
     * Appends '/' unless the string is empty or already ends with one: "a/b" gives "a/b/", while
     * "a/b/" and "" stay as they are, and null gives "".
     */
    public String addTailSlash(String s) {
        if (s == null) return "";
        return (s.length() == 0 || s.endsWith("/")) ? s : s + "/";
    }

    public String getMainSite() {
        return mainSiteCache;
    }

    public String getMainSiteCache() {
        if (TextUtils.isEmpty(mainSiteCache)) {
            getMainSite();
        }
        return mainSiteCache;
    }

    /**
     * Reads the pilot file into memory and returns its NAME, "" when there is no file.
     */
    public String getPilotName() {
        JSONObject pilot = new JSONObject();
        File file = new File(Environment.getExternalStorageDirectory(), "com.evmelin.android.edu.tj25ms/pilot.json");
        if (file.isFile()) {
            try {
                FileInputStream in = new FileInputStream(file);
                // Sized to the file length; the loop reads until the buffer is full or the stream
                // ends, and only the n bytes read are decoded.
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) break;
                    n += r;
                }
                in.close();
                // pilot is replaced only when the text parses as a JSON object; on any read or
                // parse error it stays empty, so the in-memory pilot config is cleared and the
                // name is "".
                pilot = new JSONObject(new String(data, 0, n, "UTF-8"));
            } catch (Exception e) {
                Log.w("EVMELIN_EDU_TJ25MS", "[ConfigPush:getPilotName] bad pilot file " + e.getMessage());
            }
        }
        pilotConfig = pilot;
        return pilot.optString("NAME", "");
    }

    public String getPilotConfig(String key, String def) {
        return pilotConfig.optString(key, def);
    }

    /**
     * Fetches the config from the portal; without a reply isInit stays false.
     */
    public void init() {
        // getMainSite() returns mainSiteCache, so the address is that prefix plus the config path.
        String url = getMainSite() + "rpc/system/config/";
        // Sends the did parameter and a copy of the gathered headers.
        String content = MagicUtils.httpPost(url, makeHttpParams(), makeHttpHeader());
        Log.d("EVMELIN_EDU_TJ25MS", "[ConfigPush:init] " + url + " : " + content);
        HashMap<String, String> reply = Helper.parseBizJSON(content);
        // parseBizJSON sets errcode to "-1" for an empty or unparseable reply and leaves data out
        // when it is null, so either check returns here without touching storage or isInit.
        if (!"0".equals(reply.get("errcode")) || reply.get("data") == null) {
            return;
        }
        String data = reply.get("data");
        parseConfig(data);
        // If data is not a JSON object the span keeps its old value, yet isInit still becomes true
        // because the config is already stored.
        try {
            // A missing "time" defaults to the local clock, giving a span near 0; the absolute
            // value hides which side is ahead: server 1,000,500 against local 1,000,000 gives 500,
            // and so does the reverse.
            long serverTime = new JSONObject(data).optLong("time", System.currentTimeMillis());
            timestampSpan = Math.abs(serverTime - System.currentTimeMillis());
        } catch (Exception e) {
        }
        isInit = true;
    }

    public long getTimestampSpan() {
        return timestampSpan;
    }

    public void parseConfig(String data) {
        // An empty or missing push address falls back to mainSiteCache plus "push/"; either way
        // addTailSlash makes it end in '/'.
        String push = Helper.getJSONString(data, "push");
        setValue("CONF_SETTINGS_PUSH", addTailSlash(TextUtils.isEmpty(push) ? getMainSiteCache() + "push/" : push));
        String keys = Helper.getJSONString(data, "keys");
        // Missing keys, ids or message are stored as "", so values from an earlier reply do not
        // linger.
        setValue("CONF_SETTINGS_KEYS", keys == null ? "" : keys);
        String ids = Helper.getJSONString(data, "ids");
        setValue("CONF_SETTINGS_IDS", ids == null ? "" : ids);
        String message = Helper.getJSONString(data, "message");
        setValue("CONF_SETTINGS_MESSAGE", message == null ? "" : message);
        // The whole data text is kept so getConfig can look up any top-level name later.
        setValue("CONF_SETTINGS_REPLY", data);
    }

    public String getPushSite() {
        return getValue("CONF_SETTINGS_PUSH", getMainSiteCache() + "push/");
    }

    public String getPushKey(String engine) {
        return Helper.getJSONString(getValue("CONF_SETTINGS_KEYS", ""), engine);
    }

    public long getPushId(String engine) {
        try {
            // Reads the engine's entry in the stored ids in base 10; a missing entry (null) or
            // non-numeric text throws and yields 0, e.g. {"x":"123"} gives 123 for engine "x" and
            // 0 for any other.
            return Long.parseLong(Helper.getJSONString(getValue("CONF_SETTINGS_IDS", ""), engine), 10);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getConfig(String name) {
        String value = Helper.getJSONString(getValue("CONF_SETTINGS_REPLY", ""), name);
        return value == null ? "" : value;
    }

    public String getMessage() {
        return getValue("CONF_SETTINGS_MESSAGE", "");
    }

    public void clearMessage() {
        setValue("CONF_SETTINGS_MESSAGE", "");
    }

    public String getPagePath() {
        return getMainSiteCache() + "page/";
    }

    public void appendHttpHeader(String key, String val) {
        // A null value is stored as ""; putting an existing key replaces its value.
        httpHeader.put(key, val == null ? "" : val);
    }

    public HashMap<String, String> makeHttpHeader() {
        // Returns a copy, so callers can add to it without changing the stored headers.
        return new HashMap<String, String>(httpHeader);
    }

    public HashMap<String, String> makeHttpParams() {
        // A fresh map on each call, holding only the device id; Authentication adds name and token
        // to such a map.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("did", magicContext.getDeviceId());
        return params;
    }

    public void setForeService(String mode) {
        // Anything other than "on" in any case, null included, is written as "OFF", so this setter
        // writes only "ON" or "OFF".
        setValue("FORESERVICE", "ON".equalsIgnoreCase(mode) ? "ON" : "OFF");
    }

    public String getForeService() {
        return getValue("FORESERVICE", "OFF");
    }

    public boolean isForeService() {
        return getForeService().equals("ON");
    }

    public void setDummyService(String mode) {
        setValue("DUMMYSERVICE", "ON".equalsIgnoreCase(mode) ? "ON" : "OFF");
    }

    public String getDummyService() {
        return getValue("DUMMYSERVICE", "OFF");
    }

    public boolean isDummyService() {
        return getDummyService().equals("ON");
    }
}
