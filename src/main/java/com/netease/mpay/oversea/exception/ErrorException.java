/*
 * An ApiException made from a local ErrorInfo only, so its serverError is always null.
 */
package com.netease.mpay.oversea.exception;

import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ErrorInfo;

public class ErrorException extends ApiException {
    public ErrorException(ErrorInfo info) {
        super(info);
    }
}
