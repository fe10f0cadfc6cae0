// Stand-in for the Xinge push SDK's XGPushConfig: keeps the debug flag,
// access id and access key in static fields.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    private static boolean debug;
    private static long accessId;
    private static String accessKey;

    public static void enableDebug(Context context, boolean enabled) {
        debug = enabled;
    }

    public static void setAccessId(Context context, long id) {
        accessId = id;
    }

    public static void setAccessKey(Context context, String key) {
        accessKey = key;
    }
}
