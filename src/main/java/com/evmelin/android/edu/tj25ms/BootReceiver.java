/*
 * On any broadcast delivered to it, logs the event and passes the application context to
 * Push.check.
 */
package com.evmelin.android.edu.tj25ms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evmelin.android.edu.tj25ms.push.Push;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("EVMELIN_EDU_TJ25MS", "BootReceiver onReceive");
        Push.check(context.getApplicationContext());
    }
}
