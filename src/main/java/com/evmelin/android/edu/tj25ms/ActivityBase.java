/*
 * Bridges a web page to its hosting Android activity: an instance wraps one Activity, and the page
 * reaches it through the @JavascriptInterface call overloads, which all funnel into pcall. pcall
 * lowercases the command name, picks a handler by name and argument count, and returns a string
 * result, which is empty when the action yields nothing. Handlers read app settings through
 * Config, start child activities for result using the request codes below, or drive the native
 * view tree by text or resource id. UI work is posted with runOnUiThread because bridge calls
 * arrive off the main thread. Subclasses extend it through the empty hooks and by overriding
 * pcall, falling back to this one for commands they don't handle.
 */
package com.evmelin.android.edu.tj25ms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ActivityBase {
    /**
     * Request codes passed to startActivityForResult; onActivityResult receives the same value
     * back, so each launcher needs a distinct code.
     */
    public static final int ACTIVITY_FOR_RESULT_OPENIMAGE = 1;
    public static final int ACTIVITY_FOR_RESULT_VIEWVIDEO = 2;
    public static final int ACTIVITY_FOR_RESULT_PICKIMAGE = 3;
    public static final int ACTIVITY_FOR_RESULT_OPENHTML = 4;
    public static final int ACTIVITY_FOR_RESULT_OPENMENU = 6;
    public static final int ACTIVITY_FOR_RESULT_PICKDATE = 7;
    public static final int ACTIVITY_FOR_RESULT_PICKTIME = 8;

    private String notifyType;
    public boolean customiseRefresh = false;

    protected Activity activity;
    protected Config appConfig;
    protected Context context;
    protected MagicActivity magicActivity;
    protected MagicContext magicContext;

    private AlertDialog confirmDialog;

    /**
     * Collects the activity, its application context, the Config instance and the helper wrappers,
     * then calls setup() last so an override of setup sees these fields already assigned. Because
     * setup runs inside this constructor, fields declared in a subclass are not yet initialized
     * when its override runs.
     */
    public ActivityBase(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        appConfig = Config.getInstance(context);
        magicActivity = new MagicActivity(activity);
        magicContext = new MagicContext(context);
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
        setup();
    }

    /**
     * Empty hooks for subclasses; this class calls setup from its constructor but never calls
     * refresh or cleanUp itself.
     */
    public void setup() {}

    public void refresh() {}

    public void cleanUp() {}

    /**
     * Receives any page string starting with "javascript:" from openWin in place of opening a
     * window; the base version discards it.
     */
    public void loadUrl(String url) {}//handle special javascript url

    /**
     * Returns the extras of the intent that started the activity, or null when there is no intent
     * or it carries no extras.
     */
    public Bundle getBundle() {
        Intent intent = activity.getIntent();
        if(intent == null) return null;
        return intent.getExtras();
    }


    /**
     * Flattens the whole window hierarchy below the decor view; the decor view itself is not in
     * the list.
     */
    public ArrayList<View> getNativeViews() {
        View v = activity.getWindow().getDecorView();
        return getViewChildren(v);
    }

    /**
     * Depth-first pre-order walk: each child is added before its own descendants, so a parent
     * layout always precedes the views inside it. A view that is not a ViewGroup yields an empty
     * list.
     */
    private ArrayList<View> getViewChildren(View v) {
        ArrayList<View> views = new ArrayList<View>();
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                views.add(child);
                views.addAll(getViewChildren(child));
            }
        }
        return views;
    }

    /**
     * Clicks every view in the window whose text matches the given string, except that
     * CONFIRM::TRUE and CONFIRM::FALSE are routed to the open confirm dialog. Matching runs on the
     * calling thread while each click is posted to the UI thread.
     */
    public void clickNativeByText(String text) {
        ArrayList<View> views = getNativeViews();
        // Example: "CONFIRM::TRUE" becomes "TRUE" for confirmPerform, and the view scan is
        // skipped.
        if (text != null &&
                (text.equals("CONFIRM::TRUE") || text.equals("CONFIRM::FALSE"))) {
            confirmPerform(text.replace("CONFIRM::", ""));
            return;
        }
        // No early exit: if several views match, each gets its own posted click, so a label inside
        // a clickable LinearLayout and the layout itself can both fire.
        for (int i = 0; i < views.size(); i++) {
            final View view = views.get(i);
            Log.d("EVMELIN_EDU_TJ25MS", "Parsing view...");
            // Branch order matters because Button and EditText are both TextView subclasses;
            // testing TextView first would catch them. Buttons are clicked on a text match without
            // checking isClickable.
            if (view instanceof Button) {
                final Button btn = (Button) view;
                Log.d("EVMELIN_EDU_TJ25MS", "Button:" + btn.getText() +
                        " isClickable:" + btn.isClickable());
                if (btn.getText().equals(text)) {
                    Log.d("EVMELIN_EDU_TJ25MS", " will perform click");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            btn.performClick();
                        }
                    });
                }
            } else if (view instanceof EditText) {
                // Edit fields are only logged and never clicked.
                final EditText edit = (EditText) view;
                Log.d("EVMELIN_EDU_TJ25MS", "EditText:" + edit.getText() +
                        " isFocusable:" + edit.isFocusable());
            } else if (view instanceof TextView) {
                final TextView tv = (TextView) view;
                Log.d("EVMELIN_EDU_TJ25MS", "TextView:" + tv.getText() +
                        " isClickable:" + tv.isClickable());
                // A plain TextView must be clickable as well as match, unlike a Button.
                if (tv.isClickable() && tv.getText().equals(text)) {
                    Log.d("EVMELIN_EDU_TJ25MS", " will perform click");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv.performClick();
                        }
                    });
                }
            } else if (view instanceof ImageView) {
                Log.d("EVMELIN_EDU_TJ25MS", "ImageView");
            } else if (view instanceof LinearLayout) {
                // A LinearLayout is clicked when it is clickable and findViewsWithText finds the
                // text in it or its descendants; that lookup matches text that contains the
                // string, ignoring case, so it is looser than the exact equals used for buttons.
                final LinearLayout ll = (LinearLayout) view;
                ArrayList<View> outViews = new ArrayList<View>();
                ll.findViewsWithText(outViews, text, View.FIND_VIEWS_WITH_TEXT);
                Log.d("EVMELIN_EDU_TJ25MS", "LinearLayout size:" + outViews.size() +
                        " isClickable:" + ll.isClickable());
                if (outViews.size() > 0 && ll.isClickable()) {
                    Log.d("EVMELIN_EDU_TJ25MS", " will perform click");
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ll.performClick();
                        }
                    });
                }
            } else if (view instanceof RelativeLayout) {
                // RelativeLayouts are only logged; no click is sent to them.
                final RelativeLayout rl = (RelativeLayout) view;
                Log.d("EVMELIN_EDU_TJ25MS", "RelativeLayout isClickable:" +
                        rl.isClickable());
            }
        }
    }

    /**
     * Resolves the id name against this package's R.id entries; getIdentifier returns 0 for an
     * unknown name, so nothing is posted in that case.
     */
    public void clickNativeById(String id) {
        final int resId = context.getResources().getIdentifier(id, "id",
                context.getApplicationInfo().packageName);
        if (resId > 0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // findViewById returns null when the id is not in the current layout; the
                        // resulting exception is caught and logged instead of crashing the UI
                        // thread.
                        View view = activity.findViewById(resId);
                        if (view.isClickable()) {
                            view.performClick();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:clickNative Exception"
                                + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same id lookup as clickNativeById, but sets the text of an EditText; a view of another type
     * fails the cast and is only logged.
     */
    public void editNativeById(String id, final String value) {
        final int resId = context.getResources().getIdentifier(id, "id",
                context.getApplicationInfo().packageName);
        if (resId > 0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        EditText view = (EditText) activity.findViewById(resId);
                        // Text is written only into a field that is enabled and currently shown,
                        // so hidden or disabled inputs keep their value.
                        if (view.isEnabled() && view.isShown()) {
                            view.setText(value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:editNativeById Exception"
                                + e.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Builds the pilot-name display text from Config: a null or empty name is returned unchanged,
     * a name starting with "@" yields "", and any other name is substituted into the
     * msg_pilot_name string resource with String.format.
     */
    public String getConfigName() {
        String name = appConfig.getPilotName();
        if (!TextUtils.isEmpty(name)) {
            if (name.indexOf("@") == 0) {
                name = "";
            } else {
                name = String.format(activity.getString(R.string.msg_pilot_name), name);
            }
        }
        return name;
    }

    public String getNotice() {
        return appConfig.getMessage();
    }

    public void clearNotice() {
        appConfig.clearMessage();
    }

    public String getPortalUrl() {
        return appConfig.getMainSiteCache();
    }

    public String getPageUrl() {
        return appConfig.getPagePath();
    }

    /**
     * Forwards to upload with type "image"; upload is empty here, so this only has an effect in a
     * subclass that overrides upload.
     */
    public void uploadImage(String channel, String tag, String path) {
        upload("image", channel, tag, path);
    }

    /**
     * Starts ImagePickerActivity with the three strings as extras; count stays a string, and the
     * result comes back through onActivityResult with ACTIVITY_FOR_RESULT_PICKIMAGE.
     */
    public void pickImage(String channel, String tag, String count) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:pickImage(" + channel + ", "
                + tag + ", " + count + ")");
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        Bundle b = new Bundle();
        b.putString("ACTIVITY_CHANNEL", channel);
        b.putString("ACTIVITY_TAG", tag);
        b.putString("ACTIVITY_DATA", count);
        intent.putExtras(b);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICKIMAGE);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * date may be null, which pcall passes when the page gives only a tag.
     */
    public void pickDate(String tag, String date) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:pickDate(" + tag + ", " + date + ")");
        Intent intent = new Intent(activity, DatePickerActivity.class);
        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putString("date", date);
        intent.putExtras(b);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICKDATE);
    }

    public void pickTime(String tag) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:pickTime(" + tag + ")");
        Intent intent = new Intent(activity, TimePickerActivity.class);
        Bundle b = new Bundle();
        b.putString("tag", tag);
        intent.putExtras(b);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICKTIME);
    }

    /**
     * Opens the dialer with the number filled in through a tel: URI; ACTION_DIAL shows the number
     * but does not place the call.
     */
    private void dialPhone(String phoneNum) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:" + phoneNum));
        activity.startActivity(intent);
    }

    /**
     * Shared launcher for the open methods: copies the bundle into the intent extras and starts
     * the target for result with a slide animation.
     */
    protected void openActivity(Bundle b, Class c, int code) {
        Intent intent = new Intent(activity, c);
        intent.putExtras(b);
        activity.startActivityForResult(intent, code);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * A null or empty title is stored as ""; url, ttl and downloadable pass through as given, and
     * pcall supplies "0" and "true" when the page omits them.
     */
    public void openVideo(String title, String url, String ttl, String downloadable) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:openVideo(" + title + ", " + url + ")");
        Bundle b = new Bundle();
        b.putString("BUNDLE_VIDEOVIEW_LOCATION", url);
        b.putString("BUNDLE_VIDEOVIEW_TTL", ttl);
        b.putString("BUNDLE_VIDEOVIEW_DOWNLOADABLE", downloadable);
        b.putString("BUNDLE_VIDEOVIEW_TITLE", TextUtils.isEmpty(title) ? "" : title);
        openActivity(b, VideoActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
    }

    public void openImage(String url) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:openImage(" + url + ")");
        Bundle b = new Bundle();
        b.putString("BUNDLE_IMGVIEW_LOCATION", url);
        openActivity(b, ImageActivity.class, ACTIVITY_FOR_RESULT_OPENIMAGE);
    }

    /**
     * Empty param, config and option values are normalised to "" before openWinPrepareBundle gets
     * a chance to adjust the bundle.
     */
    public void openMenu(String page, String param, String config, String optionurl) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:openMenu(" + page + ", " + param + ", " + config + ")");
        Bundle b = new Bundle();
        b.putString("BUNDLE_WEBVIEW_HOMEPAGE", page);
        b.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(param) ? "" : param);
        b.putString("BUNDLE_WEBVIEW_CONFIG", TextUtils.isEmpty(config) ? "" : config);
        b.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(optionurl) ? "" : optionurl);
        b = this.openWinPrepareBundle(b);
        openActivity(b, MenuActivity.class, ACTIVITY_FOR_RESULT_OPENMENU);
    }

    /**
     * Passes returnData to Helper.emitAppEvent as an invokeAction "close" event, then finishes the
     * activity.
     */
    public void closeWin(final String returnData) {
        Helper.emitAppEvent(context, "invokeAction", "close", returnData);
        activity.finish();
    }

    public void openWin(String page) {
        openWin(page, null, null);
    }

    public void openWin(String page, String param) {
        openWin(page, param, null);
    }

    /**
     * A page starting with "javascript:" goes to loadUrl and no window opens; anything else
     * becomes an HtmlActivity with null or empty param and options stored as "". page must not be
     * null, since indexOf is called on it.
     */
    public void openWin(String page, String param, String options) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:openWin(" + page + ", " + param + ", " + options + ")");
        if (page.indexOf("javascript:") == 0) {
            loadUrl(page);
            return;
        }
        Bundle b = new Bundle();
        b.putString("BUNDLE_WEBVIEW_HOMEPAGE", page);
        b.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(param) ? "" : param);
        b.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(options) ? "" : options);
        b = this.openWinPrepareBundle(b);
        openActivity(b, HtmlActivity.class, ACTIVITY_FOR_RESULT_OPENHTML);
    }

    /**
     * Hook that lets a subclass add or replace extras before openWin and openMenu launch; the base
     * returns the bundle untouched.
     */
    public Bundle openWinPrepareBundle(Bundle b) {
        return b;
    }

    /**
     * Only logs the codes; handling results for the request codes above is left to subclasses.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:onActivityResult " + requestCode + ":" + resultCode);
    }

    public void upload(String type, String channel, String tag, String path) {
    }

    /**
     * Appends a dot-terminated marker for each network type for which isNetworkAvailable reports
     * true. Example: Wi-Fi and mobile both reported gives ".WIFI.APN.", and none gives ".".
     */
    public String getNetworkType() {
        String ret = ".";
        if (magicContext.isNetworkAvailable(magicContext.CONNECT_WIFI)) {
            ret += "WIFI.";
        }
        if (magicContext.isNetworkAvailable(magicContext.CONNECT_MOBI)) {
            ret += "APN.";
        }
        if (magicContext.isNetworkAvailable(magicContext.CONNECT_ETHERNET)) {
            ret += "ETH.";
        }
        return ret;
    }

    /**
     * Presses a button on the dialog opened by confirm; does nothing when no dialog is stored or
     * selection is empty. "TRUE" in any case presses the negative button, and any other value
     * presses the positive one.
     */
    private void confirmPerform(final String selection) {
        if (confirmDialog == null || TextUtils.isEmpty(selection)) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                confirmDialog
                        .getButton((selection.toUpperCase().equals("TRUE")) ?
                                DialogInterface.BUTTON_NEGATIVE :
                                DialogInterface.BUTTON_POSITIVE)
                        .performClick();
            }
        });
    }

    /**
     * Shows a dialog through magicActivity.confirm and keeps it in confirmDialog so confirmPerform
     * can press it later. Each button emits a confirm event with the tag and that button's label,
     * then clears confirmDialog, so later confirmPerform calls are ignored until a new dialog
     * opens.
     */
    private void confirm(final String title, final String message,
                         final String tag, final String yes, final String no) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                confirmDialog = magicActivity.confirm(title,
                        message,
                        android.R.drawable.ic_popup_reminder,
                        no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Helper.emitAppEvent(context, "invokeAction", "confirm", tag, no);
                                confirmDialog = null;
                            }
                        },
                        yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Helper.emitAppEvent(context, "invokeAction", "confirm", tag, yes);
                                confirmDialog = null;
                            }
                        });
            }
        });
    }

    /**
     * Screen density in dots per inch, returned as a string like every other bridge result.
     */
    @JavascriptInterface
    public String getDPI() {
        return "" + activity.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The overloads exist because the JavaScript bridge picks a Java method by name and argument
     * count; each one forwards to pcall, so at most five parameters can reach a command.
     */
    @JavascriptInterface
    public String call(String method) {
        return pcall(method);
    }

    @JavascriptInterface
    public String call(String method, String param1) {
        return pcall(method, param1);
    }

    @JavascriptInterface
    public String call(String method, String param1, String param2) {
        return pcall(method, param1, param2);
    }

    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3) {
        return pcall(method, param1, param2, param3);
    }

    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3, String param4) {
        return pcall(method, param1, param2, param3, param4);
    }

    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3, String param4, String param5) {
        return pcall(method, param1, param2, param3, param4, param5);
    }

    /**
     * Logs the command, its arguments and the result in one line.
     */
    public void pcallDebug(String cmd, String ret, String... params) {
        Log.d("EVMELIN_EDU_TJ25MS", "ActivityBase:JS call " + cmd + "(" + TextUtils.join(", ", params) + ") = " + ret);
    }

    /**
     * Dispatches on the lower-cased command name; the first branch whose name and argument count
     * both fit wins, and the result is "" for commands that only perform an action. Example:
     * call("OpenVideo", title, url) matches the two-argument openvideo branch, which supplies ttl
     * "0" and downloadable "true". An unknown name or an unsupported argument count falls to the
     * last branch, is logged as invalid and returns "".
     */
    protected String pcall(String cmd, String... params) {
        String ret = "";
        boolean match = true;
        cmd = cmd.toLowerCase();
        if (!TextUtils.isEmpty(cmd)) {
            if (cmd.equals("getportalurl")) {
                ret = getPortalUrl();
            } else if (cmd.equals("getpageurl")) {
                ret = getPageUrl();
            } else if (cmd.equals("issupportbell")) {
                ret = "false";
            } else if (cmd.equals("closewin") && params.length >= 1) {
                closeWin(params[0]);
            } else if (cmd.equals("getconfig") && params.length >= 1) {
                ret = appConfig.getConfig(params[0]);
            } else if (cmd.equals("openwin") && params.length == 1) {
                openWin(params[0]);
            } else if (cmd.equals("openwin") && params.length == 2) {
                openWin(params[0], params[1]);
            } else if (cmd.equals("clicknativebyid") && params.length == 1) {
                clickNativeById(params[0]);
            } else if (cmd.equals("clicknativebytext") && params.length == 1) {
                clickNativeByText(params[0]);
            } else if (cmd.equals("editnativebyid") && params.length == 2) {
                editNativeById(params[0], params[1]);
            } else if (cmd.equals("openwin") && params.length == 3) {
                openWin(params[0], params[1], params[2]);
            } else if (cmd.equals("openvideo") && params.length == 4) {
                openVideo(params[0], params[1], params[2], params[3]);
            } else if (cmd.equals("openvideo") && params.length == 3) {
                openVideo(params[0], params[1], params[2], "true");
            } else if (cmd.equals("openvideo") && params.length == 2) {
                openVideo(params[0], params[1], "0", "true");
            } else if (cmd.equals("openimage") && params.length > 0) {
                openImage(params[0]);
            } else if (cmd.equals("pickdate") && params.length == 1) {
                pickDate(params[0], null);
            } else if (cmd.equals("pickdate") && params.length == 2) {
                pickDate(params[0], params[1]);
            } else if (cmd.equals("confirm") && params.length == 5) {
                // title, message, tag, ok, cancel
                confirm(params[0], params[1], params[2], params[3], params[4]);
            } else if (cmd.equals("confirmperform") && params.length == 1) {
                confirmPerform(params[0]);
            } else if (cmd.equals("picktime") && params.length > 0) {
                pickTime(params[0]);
            } else if (cmd.equals("dialphone") && params.length > 0) {
                dialPhone(params[0]);
            } else if (cmd.equals("openmenu") && params.length > 3) {
                openMenu(params[0], params[1], params[2], params[3]);
            } else if (cmd.equals("openmenu") && params.length > 2) {
                openMenu(params[0], params[1], params[2], null);
            } else if (cmd.equals("openwinwithoption") && params.length > 2) {
                openWin(params[0], params[1], params[2]);
            } else if (cmd.equals("uploadimage") && params.length == 3) {
                uploadImage(params[0], params[1], params[2]);
            } else if (cmd.equals("pickimage") && params.length > 0) {
                // A missing tag defaults to "" and a missing count to "0".
                if (params.length > 2) {
                    pickImage(params[0], params[1], params[2]);
                } else if (params.length > 1) {
                    pickImage(params[0], params[1], "0");
                } else {
                    pickImage(params[0], "", "0");
                }
            } else if (cmd.equals("getnotice")) {
                ret = getNotice();
            } else if (cmd.equals("clearnotice")) {
                clearNotice();
            } else if (cmd.equals("getnetworktype")) {
                ret = getNetworkType();
            } else {
                match = false;
                pcallDebug(cmd, "Invalid JS API call", params);
            }
        }
        // Unmatched commands were already logged as invalid, so only matched ones are logged here.
        if (match) pcallDebug(cmd, ret, params);
        return ret;
    }
}
