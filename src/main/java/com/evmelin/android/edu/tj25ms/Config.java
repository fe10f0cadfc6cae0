/*
 * Holds app settings on top of ConfigPush's getValue/setValue store, as one lazily created shared
 * instance. The constructor reloads cached DNS, storage, map, portal and plugin values, and
 * parseConfig takes a JSON string, fills those fields and writes most of them back to the store.
 * The getters derive upload, storage and portal addresses from stored values and the main site,
 * whose computed value is also left in mainSiteCache for later calls.
 */
package com.evmelin.android.edu.tj25ms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class Config extends ConfigPush {
    public static final int RULE_UPLOAD_IMAGE_MAX = 3;
    public static final int RULE_UPLOAD_IMAGE_THUMB_MAXSIZE = 160;
    public static final int RULE_BANNER_ROLL_INTERVAL = 6000;

    /**
     * Created by the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    public static Config instance = null;
    private String dnsConf = "";
    private String ossConf = "";
    private String mapConf = "";
    private String pluginsConf = "";
    private String portalConf = "";

    public Config(Context context) {
        super(context);

        // Any exception while reading is dropped, leaving the affected fields as empty strings; a
        // null context leaves all of them empty.
        try {
            if (context != null) {
                dnsConf = getValue("CONF_SETTINGS_DNS", dnsConf);
                ossConf = getValue("CONF_SETTINGS_OSS", ossConf);
                mapConf = getValue("CONF_SETTINGS_MAP", mapConf);
                portalConf = getValue("CONF_SETTINGS_PORTAL", portalConf);
                pluginsConf = getValue("CONF_SETTINGS_PLUGINS", pluginsConf);
            }
        } catch (Exception ex) {
        }
    }

    public static Config getInstance(Context context) {
        if (instance == null) {
            Log.d("EVMELIN_EDU_TJ25MS", "[Config:getInstance]Create Configuration...");
            instance = new Config(context);
        }

        return instance;
    }

    public String getUploadSite() {
        // Once isInit is set the cached main site is reused instead of recomputed; either way it
        // ends with a slash, so the path is appended directly.
        return (isInit ? getMainSiteCache() : getMainSite()) + "rpc/data/upload/";
    }

    public String getStorageUrl() {
        Log.d("EVMELIN_EDU_TJ25MS", "[Config:getStorageUrl]var=" + ossConf + " xml=" + getValue("CONF_SETTINGS_OSS", mainSiteCache));
        // Reads the stored value, falling back to mainSiteCache; the ossConf field is only logged
        // here.
        return getValue("CONF_SETTINGS_OSS", mainSiteCache);
    }

    public String getConfigMap() {
        return getValue("CONF_SETTINGS_MAP", "");
    }

    public String getPortalURL(String url) {

        // An absolute URL gets the portal setting appended
        if (url.toLowerCase().indexOf("http") == 0) {
            return url + getValue("CONF_SETTINGS_PORTAL", "");
        }

        // A relative URL is returned unchanged
        return url;
    }

    public boolean isReady() {
        // mapConf is reloaded from the store at the end of parseConfig, so this turns true once
        // any non-empty map has been stored.
        return !TextUtils.isEmpty(mapConf);
    }

    /**
     * Empty JSON fields become empty strings. DNS and storage values are always written, even when
     * empty, while map and plugins are written only when present, so earlier stored values survive
     * a reply without them. The portal value is kept in the field but not written to the store.
     */
    public void parseConfig(String data) {
        super.parseConfig(data);

        ossConf = Helper.getJSONString(data, "oss");
        ossConf = TextUtils.isEmpty(ossConf) ? "" : ossConf;

        dnsConf = Helper.getJSONString(data, "dns");
        dnsConf = TextUtils.isEmpty(dnsConf) ? "" : dnsConf;

        portalConf = Helper.getJSONString(data, "portal");
        portalConf = TextUtils.isEmpty(portalConf) ? "" : portalConf;

        Log.d("EVMELIN_EDU_TJ25MS", "[Config:parseConfig]ossConf=" + ossConf);
        if (TextUtils.isEmpty(ossConf))
            ossConf = addTailSlash(mainSiteCache);
        Log.d("EVMELIN_EDU_TJ25MS", "[Config:parseConfig]ossConf=" + ossConf);

        setValue("CONF_SETTINGS_DNS", dnsConf);
        setValue("CONF_SETTINGS_OSS", addTailSlash(ossConf));

        mapConf = Helper.getJSONString(data, "map");

        if (!TextUtils.isEmpty(mapConf))
            setValue("CONF_SETTINGS_MAP", mapConf);
        mapConf = getConfigMap();

        pluginsConf = Helper.getJSONString(data, "plugins");

        if (!TextUtils.isEmpty(pluginsConf))
            setValue("CONF_SETTINGS_PLUGINS", pluginsConf);

        Log.d("EVMELIN_EDU_TJ25MS", "[Config:parseConfig]mapConf=" + mapConf);
        Log.d("EVMELIN_EDU_TJ25MS", "[Config:parseConfig]portalConf=" + portalConf);
        Log.d("EVMELIN_EDU_TJ25MS", "[Config:parseConfig]pluginsConf=" + pluginsConf);
    }

    public void setSaveFluxMode(String mode) {
        // Matching ignores case, so "on" or "On" store ON; null or any other text stores OFF.
        boolean isON = mode != null && mode.toUpperCase().equals("ON");

        super.setValue("SAVEFLUX", isON ? "ON" : "OFF");
    }

    public String getSaveFluxMode() {
        // ON is the default until a mode has been stored.
        return super.getValue("SAVEFLUX", "ON");
    }

    public boolean isSaveFluxMode() {
        return getSaveFluxMode().equals("ON");
    }

    public String getMainSite() {
        getPilotName();
        // A non-empty pilot PORTAL value replaces the built-in address.
        String pilotSite = getPilotConfig("PORTAL", "");
        String mainSite = "https://school-portal.example/";
        mainSite = TextUtils.isEmpty(pilotSite) ? mainSite : pilotSite;

        // Besides being returned, the result is cached for getUploadSite, getStorageUrl and
        // parseConfig.
        mainSiteCache = addTailSlash(mainSite);

        Log.v("EVMELIN_EDU_TJ25MS", "[Config:getMainSite] mainSite=" + mainSiteCache);

        return mainSiteCache;
    }

    public static void main(String[] args) {
    }
}
