/*
 * Wraps one activity to show toasts, hide the soft keyboard and show confirm dialogs. Both toast
 * methods are also exposed to a WebView page through the JavascriptInterface annotation.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/*
 | util class for an activity: toasts, dialogs and the soft keyboard
 |
 */
public class MagicActivity {
    private Activity activity;

    public MagicActivity(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void toast(String msg) {
        // Uses the short toast duration.
        toast(msg, false);
    }

    /**
     * Safe from any thread: the toast is shown on the activity's UI thread.
     */
    @JavascriptInterface
    public void toast(final String msg, final boolean isLong) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void releaseIMM() {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to close the keyboard from, so nothing
        // happens.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public AlertDialog confirm(String title, String message, int icon,
                               String positiveText, DialogInterface.OnClickListener positiveListener,
                               String negativeText, DialogInterface.OnClickListener negativeListener) {
        // A null listener leaves that button only dismissing the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
        // The dialog is already showing when it is returned; the caller can keep it to dismiss it
        // later.
        dialog.show();
        return dialog;
    }
}
