/*
 * Adds repeated Push.makeup calls and four push-service setting commands on top of
 * ActivityWebview's bridge. launchPolling schedules a self-repeating task on a Handler, refresh
 * triggers one extra call, and cleanUp cancels the pending run. Commands this class does not
 * recognise go to the parent pcall.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.evmelin.android.edu.tj25ms.push.Push;

public class ActivityPush extends ActivityWebview{
    public static final int POLLING_MAKEUP_MESSAGE_DEFAULT = 60000;//1 minute
    public static final int POLLING_MAKEUP_MESSAGE_INIT = 1000;//1 second
    private Handler makeupMsgHandler;
    private Runnable makeupMsgRunnable;

    public ActivityPush(Activity activity) {
        super(activity);
        setup();
    }

    public void setup() {
        super.setup();
    }

    public void refresh() {
        super.refresh();
        makeup();
    }

    /**
     * Acts only the first time: the Handler binds to the calling thread's Looper, makeup first
     * fires after 1 second, and each run reposts itself after getPollingInterval() milliseconds.
     * cleanUp removes the pending run but leaves the handler set, so calling this again afterwards
     * does not restart polling.
     */
    public void launchPolling() {
        if(makeupMsgHandler == null) {
            makeupMsgHandler = new Handler();
            makeupMsgRunnable = new Runnable() {
                public void run() {
                    makeup();
                    makeupMsgHandler.postDelayed(this, getPollingInterval());
                }
            };
            makeupMsgHandler.postDelayed(makeupMsgRunnable, POLLING_MAKEUP_MESSAGE_INIT);
        }
    }

    /**
     * Overridable delay between runs, 60000 ms by default.
     */
    public int getPollingInterval() {
        return POLLING_MAKEUP_MESSAGE_DEFAULT;
    }

    private void makeup() {
        Push.makeup(context);
    }

    public void cleanUp() {
        super.cleanUp();
        if(makeupMsgHandler != null && makeupMsgRunnable != null) {
            makeupMsgHandler.removeCallbacks(makeupMsgRunnable);
        }
    }


    protected String pcall(String cmd, String ...params) {
        String ret = "";
        boolean match = true;
        cmd = cmd.toLowerCase();
        if(!TextUtils.isEmpty(cmd)) {
            // Stores the value, then passes the value read back from Config to Push.enfore.
            if(cmd.equals("setforeservice") && params.length >= 1) {
                appConfig.setForeService(params[0]);
                Push.enfore(context, appConfig.getForeService());
            } else if(cmd.equals("getforeservice")) {
                ret = appConfig.getForeService();
            } else if(cmd.equals("setdummyservice") && params.length >= 1) {
                appConfig.setDummyService(params[0]);
            } else if(cmd.equals("getdummyservice")) {
                ret = appConfig.getDummyService();
            } else {
                match = false;
            }
        }
        // Only commands handled here are logged here; all others are delegated to the parent
        // pcall.
        if(match) {// handled here
            super.pcallDebug(cmd, ret, params);
        } else {
            ret = super.pcall(cmd, params);
        }
        return ret;
    }
}
