/*
 * Result holder that CountryListRequest fills with one RegionItem per country, in the server's
 * order.
 */
package com.netease.mpay.oversea.verify.model;

import com.netease.mpay.oversea.region.RegionItem;

import java.util.ArrayList;

public class CountryListResponse {
    public final ArrayList<RegionItem> countries = new ArrayList<>();
}
