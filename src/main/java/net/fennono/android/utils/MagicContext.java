/*
 * Wraps an application context for key-value app storage, network checks, a device id and package
 * or service lookups, and exposes the storage calls to a WebView page. The storage file is shared
 * state: appStorage replaces it, and later get and set calls use the last file chosen. When no
 * file has been chosen, they fall back to one named after the package.
 */
package net.fennono.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.List;
import java.util.UUID;

/*
 | util class for the application context: app storage, network, device and package facts
 |
 */
public class MagicContext {
    public static final int CONNECT_WIFI = 1;
    public static final int CONNECT_MOBI = 2;
    public static final int CONNECT_ETHERNET = 4;

    private static final String DEVICE_STORAGE = "net.fennono.android.utils.device";

    private Context context;
    /**
     * The file last chosen by appStorage; null until the first storage call.
     */
    private SharedPreferences storage;

    public MagicContext(Context context) {
        this.context = context;
    }

    public SharedPreferences appStorage(String name) {
        return appStorage(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences appStorage(String name, int mode) {
        storage = context.getSharedPreferences(name, mode);
        return storage;
    }

    private SharedPreferences getStorage() {
        if (storage == null) {
            // Chosen lazily, so a caller that never calls appStorage still gets one private file
            // named after the package.
            appStorage(context.getPackageName());
        }
        return storage;
    }

    @JavascriptInterface
    public String appStorageGet(String key, String def) {
        return getStorage().getString(key, def);
    }

    @JavascriptInterface
    public void appStorageSet(String key, String val) {
        // commit writes before returning, so the value is stored by the time the call ends.
        getStorage().edit().putString(key, val).commit();
    }

    public boolean isNetworkAvailable() {
        // The three flags or-ed together give 7, so any connected network counts.
        return isNetworkAvailable(CONNECT_WIFI | CONNECT_MOBI | CONNECT_ETHERNET);
    }

    /**
     * True when the active network is connected and of one of the types or-ed into connectTypes.
     */
    public boolean isNetworkAvailable(int connectTypes) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return (connectTypes & CONNECT_WIFI) != 0;
        }
        if (type == ConnectivityManager.TYPE_ETHERNET) {
            return (connectTypes & CONNECT_ETHERNET) != 0;
        }
        // Every connected type other than Wi-Fi and Ethernet counts as mobile. With connectTypes 5
        // (Wi-Fi or Ethernet), a mobile connection gives 5 & 2 = 0, so the result is false.
        return (connectTypes & CONNECT_MOBI) != 0;
    }

    /**
     * The Android id, or where the system gives none a random id that is stored once.
     */
    @JavascriptInterface
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // The id is kept in its own preferences file, apart from whatever appStorage picked,
            // so the generated id stays the same across storage switches.
            SharedPreferences device = context.getSharedPreferences(DEVICE_STORAGE, Context.MODE_PRIVATE);
            id = device.getString("DEVICE_ID", "");
            if (TextUtils.isEmpty(id)) {
                // A random UUID without its dashes: 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                device.edit().putString("DEVICE_ID", id).commit();
            }
        }
        return id;
    }

    public boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
