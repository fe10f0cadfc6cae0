// Stand-in for the Sina push SDK's PushManager: one instance that keeps the
// channel settings and logs; there is no network connection.
package com.sina.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "SinaPushStandIn";
    private static PushManager instance;

    private String appId;
    private String channelA;
    private String channelB;

    private PushManager() {
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void openChannel(String appId, String a, String b) {
        this.appId = appId;
        this.channelA = a;
        this.channelB = b;
        Log.i(TAG, "openChannel appId=" + appId + " a=" + a + " b=" + b);
    }

    public void refreshConnection() {
        Log.i(TAG, "refreshConnection appId=" + appId);
    }
}
