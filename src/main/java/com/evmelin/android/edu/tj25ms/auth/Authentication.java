/*
 * Keeps the logged-on user's name, token and nickname in the "EDU" storage, exposes the getters to
 * page scripts, and checks the token with the portal. parseJSON stores a logon reply, getHttpParam
 * adds name and token to the request parameters, and logout clears token and nickname while
 * keeping the name.
 */
package com.evmelin.android.edu.tj25ms.auth;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.evmelin.android.edu.tj25ms.Config;
import com.evmelin.android.edu.tj25ms.Helper;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

/**
 * The logged-on user: name, token and nickname kept in the app storage.
 */
public class Authentication {
    private static Authentication instance = null;
    private Config appConfig;
    private MagicContext magicContext;

    public Authentication(Context context) {
        appConfig = Config.getInstance(context);
        magicContext = new MagicContext(context);
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    /**
     * One shared instance built on the application context, so it does not hold on to the activity
     * passed first.
     */
    public static synchronized Authentication getInstance(Context context) {
        if (instance == null) {
            instance = new Authentication(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Annotated so a WebView bridge can call it from page JavaScript.
     */
    @JavascriptInterface
    public String getName() {
        return magicContext.appStorageGet("AUTH_NAME", "");
    }

    @JavascriptInterface
    public String getToken() {
        return magicContext.appStorageGet("AUTH_TOKEN", "");
    }

    @JavascriptInterface
    public String getNickname() {
        return magicContext.appStorageGet("AUTH_NICKNAME", "");
    }

    /**
     * Keeps the name and the token and nickname of the portal's logon reply.
     */
    public void parseJSON(String name, String reply) {
        // A reply without data, or an unparseable one, gives null here and then "" for token and
        // nickname; the name is stored in any case.
        String data = Helper.parseBizJSON(reply).get("data");
        String token = Helper.getJSONString(data, "token");
        String nickname = Helper.getJSONString(data, "nickname");
        magicContext.appStorageSet("AUTH_NAME", name);
        magicContext.appStorageSet("AUTH_TOKEN", token == null ? "" : token);
        magicContext.appStorageSet("AUTH_NICKNAME", nickname == null ? "" : nickname);
    }

    public HashMap<String, String> getHttpParam() {
        // Adds name and token to the map Config.makeHttpParams returns.
        HashMap<String, String> params = appConfig.makeHttpParams();
        params.put("name", getName());
        params.put("token", getToken());
        return params;
    }

    /**
     * 11 without a token or when the portal refuses it, 0 without a reply, 22 when accepted.
     */
    public int verify() {
        // No request is made without a token.
        if (TextUtils.isEmpty(getToken())) {
            return 11;
        }
        String content = MagicUtils.httpPost(appConfig.getMainSiteCache() + "rpc/system/auth/verify/",
                getHttpParam(), appConfig.makeHttpHeader());
        if (TextUtils.isEmpty(content)) {
            // An empty reply counts as 0, not as refused, so it is told apart from a refused
            // token.
            return 0;
        }
        // Any errcode other than "0", including the "-1" of an unparseable reply, counts as
        // refused.
        return "0".equals(Helper.parseBizJSON(content).get("errcode")) ? 22 : 11;
    }

    public void logout() {
        magicContext.appStorageSet("AUTH_TOKEN", "");
        magicContext.appStorageSet("AUTH_NICKNAME", "");
    }
}
