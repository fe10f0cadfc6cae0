/*
 * Starts the app's own push channel by broadcasting an empty UID tagged with engine ME through
 * Push.notifyService; onTextMessage does nothing.
 */
package com.evmelin.android.edu.tj25ms.push;

import android.content.Context;
import android.os.Bundle;

public class MeMsgRecvService {

    private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";

    public void startWork(Context context) {
        broadcast(context, Push.BUNDLE_FROM_PUSH_UID_KEY, "");
    }

    public void onTextMessage(Context context) {

    }

    /**
     * Tags every bundle with engine ME so receivers can tell it from the other engines.
     */
    private void broadcast(Context context, String key, String val) {
        Bundle bundle = new Bundle();
        bundle.putString(key, val);
        bundle.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_SELF);

        Push.notifyService(context.getApplicationContext(), bundle);
    }
}
