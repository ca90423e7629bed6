/*
 * Builds the form body from the game id and the request's params, posts it to the configured
 * server URL plus the request path through RequestExecutor, and turns the answer into the parsed
 * result or an ApiException. A non-200 status gives an exception carrying the status and raw body.
 * A JSON answer with a nonzero code gives one carrying the ServerError, and unparsable JSON gives
 * a local one. It blocks the calling thread, which is ApiTask's background thread for the shown
 * callers.
 */
package com.netease.mpay.oversea.net;

import android.app.Activity;

import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.http.RequestExecutor;
import com.netease.mpay.oversea.http.RequestSpec;
import com.netease.mpay.oversea.http.ResponseCallback;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.state.GlobalState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request to the game's server as a form POST and reads the JSON answer: code 0 is a
 * success, any other code is the server's error answer.
 */
public class ApiClient<T> {
    private final String gameId;

    public ApiClient(Activity activity, String gameId) {
        this.gameId = gameId;
    }

    public T execute(ApiRequest<T> request) throws ApiException {
        // game_id always comes first; for example, game id "a b" with a param uid=7 gives
        // game_id=a+b&uid=7.
        StringBuilder body = new StringBuilder("game_id=").append(encode(gameId));
        for (RequestParam param : request.params) {
            // Params with a null value are dropped rather than sent empty.
            if (param.value() != null)
                body.append('&').append(encode(param.name)).append('=').append(encode(param.value()));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The path is joined with one slash; for example, a server URL ending in /api and the path
        // sdk/init give /api/sdk/init.
        RequestSpec spec = new RequestSpec(GlobalState.getConfig().getServerUrl() + "/" + request.path, "POST",
                headers, body.toString().getBytes(StandardCharsets.UTF_8));

        ResponseCallback response = new RequestExecutor(spec).execute(new ResponseCallback());
        // The status is checked before parsing, so an HTTP error page never reaches the JSON
        // parser; ErrorInfo's code is then the HTTP status or the executor's negative code.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new ApiException(new ErrorInfo(response.getStatusCode(), response.getBody()));
        }
        try {
            // String.valueOf turns a null body into the text null, which is not a JSON object, so
            // a missing body ends in the unreadable-answer exception.
            JSONObject answer = new JSONObject(String.valueOf(response.getBody()));
            // A missing code counts as 0, which means success.
            if (answer.optInt("code") != 0) {
                // Thrown inside the try, but it is not a JSONException, so it passes the catch
                // unchanged.
                throw new ApiException(ServerError.from(answer));
            }
            // A JSONException from parse is also caught below and reported as an unreadable
            // answer.
            return request.parse(answer);
        } catch (JSONException e) {
            throw new ApiException(new ErrorInfo(response.getStatusCode(), "unreadable answer: " + response.getBody()));
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
