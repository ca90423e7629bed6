/*
 * Holds the server-sent settings. update replaces every field from one init answer and passes the
 * answer's refresh flag on to RuntimeState. The list getters return the stored lists themselves.
 */
package com.netease.mpay.oversea.state;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings the SDK's server sends in its init answer.
 */
public class ServerConfig {
    // Whether a retrieved account is bound to this device (0: not).
    private int bindState;
    public boolean offlineMode;
    // URLs starting with one of these open outside the SDK's web pages.
    private List<String> externalUrlPrefixes = new ArrayList<>();
    // Hosts whose pages may call the SDK through the web bridge (any host when empty).
    private List<String> webWhitelist = new ArrayList<>();

    public int getBindState() {
        return bindState;
    }

    public List<String> getExternalUrlPrefixes() {
        return externalUrlPrefixes;
    }

    public List<String> getWebWhitelist() {
        return webWhitelist;
    }

    public void update(JSONObject answer) {
        // Keys missing from the answer reset the fields instead of keeping old values: optInt
        // gives 0 and optBoolean gives false.
        bindState = answer.optInt("bind_state");
        offlineMode = answer.optBoolean("offline_mode");
        externalUrlPrefixes = toList(answer.optJSONArray("external_url_prefixes"));
        webWhitelist = toList(answer.optJSONArray("web_whitelist"));
        GlobalState.getRuntime().setRefreshEnabled(answer.optBoolean("refresh_enabled"));
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A missing array gives an empty list. Non-string items become their text form, so 3
        // becomes "3".
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
