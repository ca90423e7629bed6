/*
 * An immutable description of one HTTP request, plus hooks for writing the body in pieces.
 * ApiClient builds one with a URL-encoded form body. The three write methods do nothing here, and
 * a spec that streams its body can override them.
 */
package com.netease.mpay.oversea.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * What a RequestExecutor sends: address, method, headers and a byte body.
 */
public class RequestSpec {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final byte[] body;

    public RequestSpec(String url, String method, Map<String, String> headers, byte[] body) {
        this.url = url;
        this.method = method;
        // Stored as passed: the caller's map and byte array are held, not copied, so later changes
        // to them show through the getters.
        this.headers = headers;
        this.body = body;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public byte[] body() {
        return body;
    }

    // A spec with a byte body writes nothing before, instead of or after it.
    public void writeBegin(DataOutputStream output) throws IOException {
    }

    public void writeBody(DataOutputStream output) throws IOException {
    }

    public void writeEnd(DataOutputStream output) throws IOException {
    }
}
