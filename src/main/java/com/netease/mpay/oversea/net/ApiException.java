/*
 * The failure of a request. It carries an ErrorInfo for display and, for server error answers
 * only, the full ServerError that RequestCallback and TokenLoginRequest inspect.
 */
package com.netease.mpay.oversea.net;

import com.netease.mpay.oversea.net.api.entity.ServerError;

/**
 * A request that failed. serverError is the server's error answer, or null when there was none:
 * no connection, an HTTP error, an unreadable answer or a check on this side.
 */
public class ApiException extends Exception {
    public final ErrorInfo info;
    public final ServerError serverError;

    public ApiException(ErrorInfo info) {
        this(info, null);
    }

    public ApiException(ServerError serverError) {
        // The ErrorInfo copies the server's code and message so the two fields agree; for example,
        // code 1302 gives info.code 1302.
        this(new ErrorInfo(serverError.code, serverError.message), serverError);
    }

    private ApiException(ErrorInfo info, ServerError serverError) {
        // For example, code 404 with the message "Not Found" gives "404 Not Found"; a null message
        // gives "404 null".
        super(info.code + " " + info.message);
        this.info = info;
        this.serverError = serverError;
    }
}
