/*
 * The simplest parameter: value() returns the string given to the constructor, null included.
 */
package com.netease.mpay.oversea.api.param;

public class StringParam extends RequestParam {
    private final String value;

    public StringParam(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
