/*
 * Keeps downloaded files in one external-storage cache folder, each named by the token genToken
 * derives from a title and url. Every method builds its file path as getSDCardPath() plus a token,
 * so an unmounted card or a folder that cannot be made turns lookups false and downloads into "".
 * download runs cache on its own thread, and download and remove both end by broadcasting the
 * token so that listeners can recheck the file with isExisted.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import net.fennono.android.utils.MagicUtils;

/**
 * Files downloaded into a cache folder on external storage, named by a hash of title and url.
 */
public class Cachable {
    private final String LOG_TAG = "EVMELIN_EDU_TJ25MS";
    private Context context;
    private String cachePath = "";

    public Cachable(Context context) {
        this.context = context;
    }

    public void setCachePath(String path) {
        cachePath = path;
    }

    /**
     * The cache folder, made when missing, while external storage is mounted; else "". A path
     * under /sdcard is taken as under the external storage directory.
     */
    public String getSDCardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        String path = cachePath;
        // Example: "/sdcard/tj/cache" becomes the external storage directory's path plus
        // "/tj/cache".
        if (path.startsWith("/sdcard/")) {
            path = Environment.getExternalStorageDirectory().getPath() + path.substring("/sdcard".length());
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        // The trailing slash lets callers append a token directly, as in path + id.
        return path.endsWith("/") ? path : path + "/";
    }

    public String getExtName(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String path = Uri.parse(url).getPath();
        if (path == null) return "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot).toLowerCase();
    }

    public String genToken(String title, String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The newline keeps title "ab" with url "c" apart from title "a" with url "bc". A null
            // title hashes the same as an empty one.
            byte[] hash = md5.digest(((title == null ? "" : title) + "\n" + url).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lower-case hex digits, so the token is 32 characters
                // followed by the url's extension, if it has one.
                token.append(String.format("%02x", b & 0xff));
            }
            return token.toString() + getExtName(url);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isExisted(String id) {
        String path = getSDCardPath();
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(id) && new File(path + id).isFile();
    }

    public void remove(String id) {
        String path = getSDCardPath();
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(id)) {
            new File(path + id).delete();
        }
        // The broadcast goes out even when no file was deleted or the id is empty, so it does not
        // prove that a file was removed.
        broadcast(id);
    }

    /**
     * Downloads in the background; false when it cannot start.
     */
    public boolean download(final String title, final String url) {
        // Checking here tells the caller at once that nothing will start, rather than leaving a
        // thread that ends with "".
        if (TextUtils.isEmpty(getSDCardPath()) || TextUtils.isEmpty(genToken(title, url))) {
            return false;
        }
        new Thread() {
            public void run() {
                cache(title, url);
                // This is sent whether cache succeeded or not. A listener tells the two apart by
                // calling isExisted with the token.
                broadcast(genToken(title, url));
            }
        }.start();
        return true;
    }

    /**
     * Blocking: the local path of the file, downloaded when missing, or "".
     */
    public String cache(String title, String url) {
        String path = getSDCardPath();
        String id = genToken(title, url);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(id)) {
            return "";
        }
        File file = new File(path + id);
        if (file.isFile()) {
            return file.getPath();
        }
        // The body is written to a ".part" file and renamed only once it is complete, so isFile on
        // the final name never sees a half-written download.
        File temp = new File(path + id + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() / 100 != 2) {
                conn.disconnect();
                return "";
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(temp);
            MagicUtils.copy(in, out);
            out.close();
            in.close();
            conn.disconnect();
            return temp.renameTo(file) ? file.getPath() : "";
        } catch (Exception e) {
            Log.w(LOG_TAG, "[Cachable:cache] " + url + " failed: " + e);
            // Drops a partly written ".part" file so that the next call starts over.
            temp.delete();
            return "";
        }
    }

    private void broadcast(String id) {
        Intent intent = new Intent("com.evmelin.android.edu.tj25ms_APP_RECEIVER_FILE_OPERATED");
        intent.putExtra("BUNDLE_DOWNLOAD_RES_ID", id);
        context.sendBroadcast(intent);
    }
}
