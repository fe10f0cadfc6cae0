// Stand-in for the Xinge push SDK's XGPushBaseReceiver: turns the feedback
// and push-message broadcasts into calls on the app's callback methods.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // This stub dispatches only registration tokens, always with error code 0, and text
        // messages; the Xinge SDK also delivers unregister, tag and notification results to the
        // other callbacks.
        if (XGPushManager.ACTION_FEEDBACK.equals(action)) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                onRegisterResult(context, 0, new XGPushRegisterResult(token));
            }
        } else if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
