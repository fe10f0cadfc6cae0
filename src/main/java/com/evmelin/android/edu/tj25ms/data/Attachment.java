/*
 * Opens a message's file: on a worker thread the file is fetched into the cache directory set in
 * the constructor and its MIME type is taken from the address's extension. Back on the UI thread a
 * viewer for that type is started, with a toast when any step fails.
 */
package com.evmelin.android.edu.tj25ms.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.evmelin.android.edu.tj25ms.R;

import java.io.File;

import net.fennono.android.utils.MagicActivity;

/**
 * A file of a message: downloaded into the cache, then opened by a viewer for its type.
 */
public class Attachment extends Cachable {
    private Activity activity;
    private MagicActivity magicActivity;

    public Attachment(Activity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
        magicActivity = new MagicActivity(activity);
        setCachePath("/sdcard/com.evmelin.android.edu.tj25ms/file/cache/");
    }

    public void open(final String name, final String url) {
        new Thread() {
            public void run() {
                final String path = cache(name, url);
                final String ext = getExtName(url);
                // The first character of getExtName's result is dropped before lookup, so ".pdf"
                // is looked up as "pdf"; a result of one character or less gives no type.
                final String mime = ext.length() > 1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1)) : null;
                // startActivity and the toast run on the UI thread, while the download stays on
                // the worker.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // An empty path or unknown type is thrown here so it takes the same
                            // toast path as a failed startActivity, e.g. when no app handles the
                            // type.
                            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(mime)) {
                                throw new IllegalStateException("cannot open " + url);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(path)), mime);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            magicActivity.toast(activity.getString(R.string.msg_open_file_fail), true);
                        }
                    }
                });
            }
        }.start();
    }
}
