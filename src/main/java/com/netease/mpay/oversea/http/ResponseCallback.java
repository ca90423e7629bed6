/*
 * A mutable holder that the executor fills in and returns. ApiClient reads the status first,
 * treats anything other than 200 as a failure, and only then parses the body as JSON.
 */
package com.netease.mpay.oversea.http;

import java.util.Map;

/**
 * What a RequestExecutor received: the HTTP status (or its negative error code), headers and body.
 */
public class ResponseCallback {
    /**
     * Zero until set; body and headers stay null until set, and ApiClient guards the body with
     * String.valueOf.
     */
    private int statusCode;
    private String body;
    private Map<String, String> headers;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
