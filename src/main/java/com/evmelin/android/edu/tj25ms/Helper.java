/*
 * Sends work to open pages by broadcasting intents with the action the page windows' receivers
 * listen for, and reads the portal's JSON replies into plain strings.
 */
package com.evmelin.android.edu.tj25ms;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Events to the web pages and reading of the portal's JSON replies.
 */
public class Helper {
    public static final String APP_RECEIVER_WEBVIEW = "com.evmelin.android.edu.tj25ms_APP_RECEIVER_WEBVIEW";

    /**
     * Every open page gets javascript:appEvent("a","b",...) through its WebViewReceiver.
     */
    public static void emitAppEvent(Context context, String... args) {
        // Each argument is JSON-quoted, so ("invokeAction","refresh") becomes
        // javascript:appEvent("invokeAction","refresh"), with any quotes or backslashes inside an
        // argument escaped.
        StringBuilder js = new StringBuilder("javascript:appEvent(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) js.append(',');
            js.append(JSONObject.quote(args[i]));
        }
        js.append(')');
        emitWinEvent(context, "BUNDLE_WEBVIEW_REDIRECT", js.toString());
    }

    public static void emitWinEvent(Context context, String key, String val) {
        Intent intent = new Intent(APP_RECEIVER_WEBVIEW);
        intent.putExtra(key, val);
        context.sendBroadcast(intent);
    }

    public static String getJSONString(String json, String key) {
        try {
            JSONObject obj = new JSONObject(json);
            // null when the text is not a JSON object, the key is missing or its value is JSON
            // null; other values come back as text, e.g. the number 5 as "5".
            return obj.isNull(key) ? null : obj.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static HashMap<String, String> parseBizJSON(String text) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            JSONObject obj = new JSONObject(text);
            // A reply without errcode counts as "-1", and an unparseable one keeps only errcode
            // "-1"; data is present only when the reply has a non-null value for it, so callers
            // test errcode "0" and data != null.
            result.put("errcode", obj.optString("errcode", "-1"));
            result.put("errmsg", obj.optString("errmsg", ""));
            if (!obj.isNull("data")) {
                result.put("data", obj.getString("data"));
            }
        } catch (Exception e) {
            result.put("errcode", "-1");
        }
        return result;
    }
}
