// Stand-in for the Baidu push SDK's PushManager: the cloud service is not
// rebuilt, so starting push work only logs the request.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "BaiduPushStandIn";

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i(TAG, "startWork loginType=" + loginType + " apiKey=" + apiKey);
    }
}
