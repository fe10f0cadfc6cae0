/*
 * Base push client that keeps per-engine device UIDs, starts the configured third-party push SDKs
 * and polls the main site on a timer for missed messages. Missed messages and the static command
 * helpers all go out as permission-guarded broadcasts whose action notifyService picks from the
 * message id. The constructor schedules the timer on a Handler. Both makeup() and retrievePush()
 * stamp lastMakeupTimestamp, so the timer skips a poll after recent traffic. getUsername and
 * getToken return empty strings here, so makeup and registerPush send nothing until a subclass
 * overrides them.
 */
package com.evmelin.android.edu.tj25ms.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.evmelin.android.edu.tj25ms.Config;
import com.evmelin.android.edu.tj25ms.Helper;
import com.evmelin.android.edu.tj25ms.data.Message;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Push {

    public static final String APP_LOG_TAG = "EVMELIN_EDU_TJ25MS";
    public static final String APP_PREFERENCES = "EDU";
    /**
     * Broadcast action prefix. notifyService appends the tag taken from a message id, and
     * APP_PUSH_RECEIVER is the action used when no tag is found.
     */
    public static final String APP_PUSH_RECEIVER_PRE = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.";
    public static final String APP_PUSH_RECEIVER = APP_PUSH_RECEIVER_PRE + "TJ25MS";
    public static final String APP_PUSH_SERVICE = "com.evmelin.android.edu.tj25ms.push.PushService";
    public static final String APP_PUSH_PERMISSION = "com.evmelin.android.edu.tj25ms.permission.PUSH";

    /**
     * Engine codes serve as engineMap keys, as suffixes of stored UID preference keys and as the
     * bundle's engine value; NONE marks messages recovered by makeup.
     */
    public static final String APP_PUSH_ENG_NONE = "NONE";
    public static final String APP_PUSH_ENG_BAIDU = "BD";
    public static final String APP_PUSH_ENG_XINGE = "XG";
    public static final String APP_PUSH_ENG_SINA = "SN";
    public static final String APP_PUSH_ENG_SELF = "ME";
    public static final String APP_PUSH_ENG_UID = "PUSH_ENG_UID_";

    /**
     * Joins mid and target in the message string built by makeup, so mid "MID1-TJ25MS-9" and
     * target "grp" give "MID1-TJ25MS-9:grp".
     */
    public static final String APP_PUSH_MSGID_TARGET_SPLITER = ":";
    public static final String BUNDLE_FROM_PUSH_UID_KEY = "STRING_UID";
    public static final String BUNDLE_FROM_PUSH_MSG_KEY = "STRING_MSG";
    public static final String BUNDLE_FROM_PUSH_REG_KEY = "STRING_REG";
    public static final String BUNDLE_FROM_PUSH_DEL_KEY = "STRING_DEL";
    public static final String BUNDLE_FROM_PUSH_FORE_KEY = "STRING_FORE";
    public static final String BUNDLE_FROM_PUSH_CLEAN_KEY = "STRING_CLEAN";
    public static final String BUNDLE_FROM_PUSH_CHECK_KEY = "STRING_CHECK";
    public static final String BUNDLE_FROM_PUSH_MAKEUP_KEY = "STRING_MAKEUP";
    public static final String BUNDLE_FROM_PUSH_PAYLOAD_KEY = "STRING_PAYLOAD";

    /** Following are information from notification message **/
    public static final String BUNDLE_FROM_PUSH_ENG_KEY = "STRING_ENGINE";
    /**
     * Has the same value as BUNDLE_FROM_PUSH_MSG_KEY, so notification and push bundles share one
     * message entry.
     */
    public static final String BUNDLE_FROM_NOTIFI_MSG_KEY = "STRING_MSG";
    public static final String BUNDLE_FROM_NOTIFI_PKG_KEY = "STRING_PKG";
    public static final String BUNDLE_FROM_NOTIFI_IDX_KEY = "STRING_IDX";
    public static final String BUNDLE_FROM_NOTIFI_ENT_KEY = "STRING_ENT";
    public static final String BUNDLE_FROM_NOTIFI_MID_KEY = "STRING_MID";

    private Context context;

    private Config appConfig;
    private Message dataMessager;
    private MagicSQLite magicSQLite;
    private MagicContext magicContext;
    /**
     * Milliseconds of the last makeup or retrieve. 0 means none yet, which makes the first timer
     * run poll at once.
     */
    private long lastMakeupTimestamp = 0;

    /**
     * Maps engine code to device UID; registerEngine fills it from stored preferences and
     * bindEngine updates it.
     */
    private HashMap<String, String> engineMap;
    private HashMap<String, String> httpHeader;
    private HashMap<String, String> httpParam;

    private Runnable makeupRunnable;
    private Handler  makeupHandler;

    public Push(Context context) {
        this.context = context;

        magicContext = new MagicContext(context.getApplicationContext());
        magicContext.appStorage(Push.APP_PREFERENCES, Context.MODE_MULTI_PROCESS);

        appConfig = Config.getInstance(context);
        dataMessager = Message.getInstance(context);

        httpHeader = appConfig.makeHttpHeader();
        httpParam = appConfig.makeHttpParams();

        engineMap = new HashMap<String, String>();
        // The no-argument Handler binds to the Looper of the constructing thread, so Push must be
        // built on a thread that has one; the timer runs there.
        makeupHandler = new Handler();
        makeupRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(APP_LOG_TAG, "[Push:runnable] Service makeup...");

                // Polling period is 240000 ms (4 min) on Wi-Fi or Ethernet and 960000 ms (16 min)
                // otherwise, including when no network is reported.
                long interval = 960000L;
                interval = Math.max(interval, 240000L);

                if (magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI | MagicContext.CONNECT_ETHERNET)) {
                    interval = 240000L;
                } else if (magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)) {
                    interval = 960000L;
                }

                long current = System.currentTimeMillis();

                // After a recent poll or retrieve, the runnable only waits out the rest of the
                // period. With a 240000 ms period and a retrieve 100000 ms ago, the next run comes
                // in 140000 ms.
                if (lastMakeupTimestamp != 0 && ((current - lastMakeupTimestamp) < interval)) {
                    /** For reduce the traffic, we need re-consider and re-calculate the timer **/
                    interval = interval - (current - lastMakeupTimestamp);

                    Log.d(APP_LOG_TAG, "[Push:runnable] Need rest...");
                } else {
                    Push.this.makeup();
                }

                // Reposts itself on every run, so the timer continues until finalize removes it.
                makeupHandler.postDelayed(this, interval);
            }
        };
        // First run comes 4000 ms after construction.
        makeupHandler.postDelayed(makeupRunnable, 4000);
    }

    public void updateMakeupTimestamp() {
        lastMakeupTimestamp = System.currentTimeMillis();
    }

    /**
     * Stamps the time first, so the timer counts from this request even if the call fails. The
     * POST runs on a new thread because Android rejects network calls on the main thread. Each
     * returned entry needs mid and target. A missing field throws JSONException and drops the
     * entries after it, while those already broadcast stay sent.
     */
    public void makeup() {
        updateMakeupTimestamp();
        final String usr = getUsername();

        if (!TextUtils.isEmpty(usr)) {
            // Clones the shared base parameters so the per-call user fields never end up in
            // httpParam.
            final HashMap<String, String> param = (HashMap<String, String>)httpParam.clone();

            param.put("usr", usr);
            param.put("name", usr);
            param.put("token", getToken());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String serviceUrl = getMakeupUrl();
                    String content = MagicUtils.httpPost(serviceUrl, param, httpHeader);

                    Log.d(APP_LOG_TAG, "[Push:makeup] "+serviceUrl+" : "+content);

                    if (TextUtils.isEmpty(content)) {
                        Log.d(APP_LOG_TAG, "[Push:makeup] Missed nothing");
                    } else {
                        String data = content;
                        // Uses the wrapper's data field when it is present and non-null; otherwise
                        // the whole response is parsed as the JSON array.
                        HashMap<String, String> jsonMap = Helper.parseBizJSON(content);
                        if (jsonMap.containsKey("data") && jsonMap.get("data") != null) {
                            data = jsonMap.get("data");
                        }

                        if (TextUtils.isEmpty(data)) {
                            Log.d(APP_LOG_TAG, "[Push:makeup] Got empty content, missed nothing");
                        } else {
                            try {
                                JSONArray missedMsgs = new JSONArray(data);
                                Log.d(APP_LOG_TAG, "[Push:makeup] Got "+missedMsgs.length()+" msg(s)");

                                for (int i = 0; i < missedMsgs.length(); i++) {
                                    JSONObject missedMsg = missedMsgs.getJSONObject(i);
                                    String    missedMid = missedMsg.getString("mid");
                                    String    missedTar = missedMsg.getString("target");

                                    Bundle    missedBun = new Bundle();

                                    missedBun.putString(BUNDLE_FROM_PUSH_MSG_KEY, missedMid+APP_PUSH_MSGID_TARGET_SPLITER+missedTar);
                                    missedBun.putString(BUNDLE_FROM_PUSH_ENG_KEY, APP_PUSH_ENG_NONE);
                                    // Carries the whole missed entry as JSON text alongside the
                                    // id.
                                    missedBun.putString(BUNDLE_FROM_PUSH_PAYLOAD_KEY, missedMsg.toString());

                                    notifyService(context, missedBun);
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.d(APP_LOG_TAG, "[Push:makeup] Got exception when parse JSONArray");
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public String getMakeupUrl() {
        return appConfig.getMainSiteCache() + "rpc/system/message/missed/";
    }

    /**
     * While these identity hooks stay empty, getCurrentUser is empty too, so makeup and
     * registerPush send nothing.
     */
    public String getUsername() {

        return "";
    }

    public void setUsername(String username) {

    }

    public String getToken() {

        return "";
    }

    /**
     * Returns the username only when a token exists, else an empty string.
     */
    public String getCurrentUser() {

        return TextUtils.isEmpty(getToken()) ? "" : getUsername();
    }

    public String getCurrentNickname() {

        return "";
    }

    public void saveMessage(HashMap<String, String> message) {

    }

    public boolean isDummyMessage(String body) {
        return false;
    }

    /**
     * Runs the HTTP GET on the caller's thread for message/<mid>/<uid>/ on the push site. An
     * unbound engine leaves the uid segment empty. The makeup time is stamped even on an empty
     * reply, which delays the next timed poll.
     */
    public String retrievePush(String engine, String mid) {
        String pushUID = getEngineUid(engine);
        String pushSite = appConfig.getPushSite();

        String serviceUrl = pushSite + "message/"+mid+"/"+pushUID+"/";

        Log.d(APP_LOG_TAG, "[Push:retrieve] retrieve Url="+serviceUrl);

        String content = MagicUtils.httpGet(serviceUrl, httpHeader);
        if (TextUtils.isEmpty(content)) {
            Log.d(APP_LOG_TAG, "[Push:retrieve] Got nothing");
        } else {
            Log.d(APP_LOG_TAG, "[Push:retrieve] Got  "+content);
        }

        updateMakeupTimestamp();

        return content;
    }

    /**
     * Binds the UID to the current user on the push site from a background thread, and is skipped
     * when no user or token is set. The result is only logged.
     */
    public void registerPush(String engine, String uid) {
        String usr = getCurrentUser();

        if (!TextUtils.isEmpty(usr)) {
            try {
                final HashMap<String, String> param = (HashMap<String, String>) httpParam.clone();
                param.put("usr", usr);
                param.put("uid", uid);

                new Thread() {
                    @Override
                    public void run() {
                        String serviceURL = appConfig.getPushSite() + "user/UID" + uid;
                        String bindResult = MagicUtils.httpPost(serviceURL, param, httpHeader);

                        Log.d(APP_LOG_TAG, "[Push:register] Bind result: " + serviceURL + ", " + param + "=" + bindResult);
                    }
                }.start();

            } catch (Exception ex) {
                Log.d(APP_LOG_TAG, "[Push:register] Bind failed!");
            }
        }
    }

    public void unregisterPush(String cate) {
        HashMap<String, String> param = (HashMap<String, String>)httpParam.clone();
        param.put("usr", cate);

        setUsername("");

        String serviceURL = appConfig.getPushSite();
    }

    /**
     * Records the UID in memory and in preferences under PUSH_ENG_UID_<engine>, which
     * registerEngine reads back on the next start.
     */
    public void bindEngine(String engine, String uid) {
        engineMap.put(engine, uid);

        Log.d(APP_LOG_TAG, "[Push:bind] Bind Engine("+ engine +"="+ uid +")");
        magicContext.appStorageSet(APP_PUSH_ENG_UID + engine, uid);
    }

    /**
     * True when did equals this device's id; did must not be null.
     */
    public boolean isMyself(String did) {
        boolean flagMe = false;

        if (did.equals(magicContext.getDeviceId())) {
            flagMe = true;
        }

        return flagMe;
    }

    /**
     * Returns a shallow copy so callers cannot change the internal map.
     */
    public HashMap<String, String> getEngineMap() {

        return (HashMap<String, String>) engineMap.clone();
    }

    public boolean isForeService() {
        return appConfig.isForeService();
    }

    public boolean isDummyService() {
        return appConfig.isDummyService();
    }

    /**
     * Returns the bound UID, or an empty string for an unknown engine.
     */
    public String getEngineUid(String engine) {
        String engineUID = "";

        if (engineMap.containsKey(engine)) {
            engineUID = engineMap.get(engine);
        }

        return engineUID;
    }

    /**
     * Starts each engine whose key is configured, and Xinge only with a non-zero id too, after
     * restoring the engine's stored UID into engineMap. If no started engine has a stored UID,
     * including when none is configured, the app's own channel is started through MeMsgRecvService
     * instead.
     */
    public void registerEngine(Context context) {
        String baiduKey     = appConfig.getPushKey(Push.APP_PUSH_ENG_BAIDU);
        String sinaKey      = appConfig.getPushKey(Push.APP_PUSH_ENG_SINA);
        long   xingeId      = appConfig.getPushId(Push.APP_PUSH_ENG_XINGE);
        String xingeKey     = appConfig.getPushKey(Push.APP_PUSH_ENG_XINGE);

        boolean needBindMe = true;

        Log.d(APP_LOG_TAG, "[Push:engine] To start Engine");
        if (baiduKey != null) {
            String baiduUID = magicContext.appStorageGet(APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_BAIDU, "");
            if (!TextUtils.isEmpty(baiduUID)) {
                needBindMe = false; /** We have received non-null engine UID, that means we don't need bind ME!**/
            }

            engineMap.put(Push.APP_PUSH_ENG_BAIDU, baiduUID);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Baidu Push Engine("+baiduUID+")");

            PushSettings.enableDebugMode(context, false);
            PushManager.startWork(context, 0, baiduKey);
        }

        if (sinaKey != null) {
            String sinaUID = magicContext.appStorageGet(APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_SINA, "");
            if (!TextUtils.isEmpty(sinaUID)) {
                needBindMe = false; /** We have received non-null engine UID, that means we don't need bind ME!**/
            }

            engineMap.put(Push.APP_PUSH_ENG_SINA, sinaUID);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Sina Push Engine");

            com.sina.push.PushManager         sinaManager = com.sina.push.PushManager.getInstance(context);
            sinaManager.openChannel(sinaKey, "100", "100");
            sinaManager.refreshConnection();
        }

        if (xingeKey != null && xingeId != 0) {
            String xingeUID = magicContext.appStorageGet(APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_XINGE, "");
            if (!TextUtils.isEmpty(xingeUID)) {
                needBindMe = false; /** We have received non-null engine UID, that means we don't need bind ME!**/
            }

            engineMap.put(Push.APP_PUSH_ENG_XINGE, xingeUID);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Xinge Push Engine");

            XGPushConfig.enableDebug(context, false);

            XGPushConfig.setAccessId(context, xingeId);
            XGPushConfig.setAccessKey(context, xingeKey);
            XGPushManager.registerPush(context);
        }

        if (needBindMe) {
            MeMsgRecvService meRecv = new MeMsgRecvService();
            meRecv.startWork(context);
        }
    }

    /**
     * Removes the pending makeup run from the Handler when this instance is finalized.
     */
    @Override
    public void finalize() {
        Log.d(APP_LOG_TAG, "[Push:finalize] Finalize Push Instance");

        if (makeupHandler != null && makeupRunnable != null) {
            makeupHandler.removeCallbacks(makeupRunnable);
        }
    }

    /**
     * Only receivers holding APP_PUSH_PERMISSION get the broadcast. A message string matching
     * MID…-…-… routes to the prefix plus the second group. The groups are greedy:
     * "MID1-TJ25MS-9:grp" yields TJ25MS, while "MIDa-b-c-d" yields c because the first group takes
     * "a-b".
     */
    public static void notifyService(Context context, Bundle pushBundle) {
        String action = APP_PUSH_RECEIVER;

        if (pushBundle != null && pushBundle.containsKey(BUNDLE_FROM_PUSH_MSG_KEY)) {
            String msgGUID = pushBundle.getString(BUNDLE_FROM_PUSH_MSG_KEY);

            if (!TextUtils.isEmpty(msgGUID)) {
                Pattern tagReg = Pattern.compile("MID(.*)-(.*)-(.*)");
                Matcher tagMat = tagReg.matcher(msgGUID);

                if (tagMat.find()) {
                    action = APP_PUSH_RECEIVER_PRE + tagMat.group(2);
                }
            }
        }

        Intent it = new Intent(action);
        it.putExtras(pushBundle);

        context.sendBroadcast(it, APP_PUSH_PERMISSION);
    }

    /**
     * Wraps one key/value command in a bundle; each static helper below sends one such command.
     */
    public static void notifyService(Context context, String bundleKey, String bundleVal) {
        Bundle bundle = new Bundle();
        bundle.putString(bundleKey, bundleVal);

        notifyService(context, bundle);
    }

    public static void register(final Context context, final String cate) {
        notifyService(context, BUNDLE_FROM_PUSH_REG_KEY, cate);
    }

    public static void unregister(final Context context, final String cate) {
        notifyService(context, BUNDLE_FROM_PUSH_DEL_KEY, cate);
    }

    public static void makeup(final Context context) {
        notifyService(context, BUNDLE_FROM_PUSH_MAKEUP_KEY, "TRUE");
    }

    public static void clear(final Context context) {
        notifyService(context, BUNDLE_FROM_PUSH_CLEAN_KEY, "TRUE");
    }

    public static void enfore(final Context context, final String forceString) {
        notifyService(context, BUNDLE_FROM_PUSH_FORE_KEY, forceString);
    }

    /**
     * Sends an empty key, so the bundle carries no command and goes to the default action.
     */
    public static void hello(final Context context) {
        notifyService(context, "", "");
    }

    /**
     * Starts PushService if needed before broadcasting the check command.
     */
    public static void check(final Context context) {
        Log.v(APP_LOG_TAG, "[Push:check] Push.check");

        Push.init(context);

        notifyService(context, BUNDLE_FROM_PUSH_CHECK_KEY, "TRUE");
    }

    /**
     * If PushService is not running, initializes Config and starts the service on a background
     * thread, so this call returns before the service is up.
     */
    public static void init(final Context context) {
        Log.d(APP_LOG_TAG, "[Push:init] do init");

        MagicContext magicContext = new MagicContext(context);
        if (!magicContext.isServiceRunning(APP_PUSH_SERVICE)) {
            Log.d(APP_LOG_TAG, "[Push:init] To start PushService");

            new Thread() {
                @Override
                public void run() {
                    Config appConfig = Config.getInstance(context);

                    appConfig.init();

                    Intent it = new Intent(context, PushService.class);
                    context.startService(it);
                }
            }.start();
        }
    }
}
