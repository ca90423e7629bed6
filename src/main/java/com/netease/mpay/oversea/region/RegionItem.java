/*
 * Pairs a region code with its display name; both are final and set only by the constructor.
 */
package com.netease.mpay.oversea.region;

/**
 * A country or region the verification page offers: its code, sent with the birth date, and its
 * name as shown.
 */
public class RegionItem {
    public final String code;
    public final String name;

    public RegionItem(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
