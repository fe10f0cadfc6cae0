// Stand-in for the Baidu push SDK's PushSettings: keeps the debug-mode flag
// in a static field.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
    private static boolean debugMode;

    public static void enableDebugMode(Context context, boolean debugEnabled) {
        debugMode = debugEnabled;
    }
}
