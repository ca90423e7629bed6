/*
 * Parses the server's sdk/init answer. The request's parse hands the whole JSON to the server
 * config as a side effect and keeps only web_params for the SDK's own use.
 */
package com.netease.mpay.oversea.init;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.state.GlobalState;

import org.json.JSONObject;

/**
 * What the server's init answer gives the SDK's own pages; the answer's settings go to
 * GlobalState's server config.
 */
public class InitData {
    // Handed to the SDK's web pages.
    public String webParams;

    public static class Request extends ApiRequest<InitData> {
        public Request() {
            super("sdk/init");
        }

        @Override
        protected InitData parse(JSONObject answer) {
            // Runs on the ApiTask's background thread, so the server config changes before the
            // result reaches the main thread.
            GlobalState.getServerConfig().update(answer);
            InitData data = new InitData();
            // Null when the answer has no web_params key.
            data.webParams = answer.optString("web_params", null);
            return data;
        }
    }
}
