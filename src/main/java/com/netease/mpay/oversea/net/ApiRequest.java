/*
 * Base of every server call. Subclasses fix the path in their constructor and implement parse, and
 * callers add params before ApiClient.execute reads them.
 */
package com.netease.mpay.oversea.net;

import com.netease.mpay.oversea.api.param.RequestParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One call of the SDK's server: the path under the server address, its parameters, and how the
 * answer of a success reads into T.
 */
public abstract class ApiRequest<T> {
    public final String path;
    /**
     * Public and mutable: filled after construction and sent in insertion order after game_id.
     */
    public final ArrayList<RequestParam> params = new ArrayList<>();

    protected ApiRequest(String path) {
        this.path = path;
    }

    /**
     * ApiClient calls this only for answers with code 0; a JSONException thrown here becomes an
     * unreadable-answer ApiException.
     */
    protected abstract T parse(JSONObject answer) throws JSONException;
}
