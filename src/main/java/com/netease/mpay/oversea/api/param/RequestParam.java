/*
 * Subclasses decide the value through value(), while the name is fixed at construction.
 */
package com.netease.mpay.oversea.api.param;

/**
 * One named parameter of a server request.
 */
public abstract class RequestParam {
    public final String name;

    protected RequestParam(String name) {
        this.name = name;
    }

    public abstract String value();
}
