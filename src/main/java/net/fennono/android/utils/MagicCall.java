/*
 * Lets JavaScript in a WebView call into Java by name: each call overload takes a method name plus
 * zero to six string arguments and forwards them to pcall, which maps the name and arguments to a
 * result string. Because pcall is protected, a subclass can override it to dispatch on the name.
 */
package net.fennono.android.utils;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

/*
 | util class for WebView JS interface
 |
 */
public class MagicCall {
    /**
     * Only methods carrying this annotation are reachable from page scripts; there is one overload
     * per argument count, up to six.
     */
    @JavascriptInterface
    public String call(String method) { return pcall(method); }

    @JavascriptInterface
    public String call(String method, String param1) { return pcall(method, param1); }


    @JavascriptInterface
    public String call(String method, String param1, String param2) { return pcall(method, param1, param2); }


    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3) { return pcall(method, param1, param2, param3); }


    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3, String param4) { return pcall(method, param1, param2, param3, param4); }


    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3, String param4, String param5) { return pcall(method, param1, param2, param3, param4, param5); }


    @JavascriptInterface
    public String call(String method, String param1, String param2, String param3, String param4, String param5, String param6) { return pcall(method, param1, param2, param3, param4, param5, param6); }

    /**
     * Writes one debug line such as "javascript: foo(a, b) = x"; with no params the parentheses
     * stay empty.
     */
    public void pcallDebug(String method, String ret, String ... params) {
        Log.d("FennoNo!", "javascript: " + method + "(" + TextUtils.join(", ", params) + ") = " + ret);

    }

    /**
     * The default handles any name as unknown: it logs it as an invalid call and returns an empty
     * string rather than null.
     */
    protected String pcall(String method, String ... params) {
        pcallDebug(method, "Invalid JS API call", params);
        return "";
    }
}
