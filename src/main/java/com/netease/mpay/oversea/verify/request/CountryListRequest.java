/*
 * An ApiTask whose buildResult calls the verify/countries endpoint through ApiClient, then parses
 * the answer into a CountryListResponse that goes to the callback.
 */
package com.netease.mpay.oversea.verify.request;

import android.app.Activity;

import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.net.ApiTask;
import com.netease.mpay.oversea.region.RegionItem;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.verify.model.CountryListResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the countries and regions the verification page offers.
 */
public class CountryListRequest extends ApiTask<CountryListResponse> {

    public CountryListRequest(Activity activity, RequestCallback<CountryListResponse> callback) {
        // The game id is read from the global config once, here, so a config change after
        // construction does not affect this request.
        super(activity, GlobalState.getConfig().getGameId(), null, callback);
    }

    @Override
    protected CountryListResponse buildResult(Session session) throws ApiException {
        return new ApiClient<CountryListResponse>(activity, gameId).execute(new ApiRequest<CountryListResponse>("verify/countries") {
            @Override
            protected CountryListResponse parse(JSONObject answer) throws JSONException {
                CountryListResponse response = new CountryListResponse();
                // getJSONArray and getString throw JSONException when a key is missing. One bad
                // entry therefore fails the whole parse rather than yielding a partial list, while
                // an empty array gives an empty list.
                JSONArray countries = answer.getJSONArray("countries");
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject country = countries.getJSONObject(i);
                    // Each entry becomes a RegionItem made of its code and name, kept in array
                    // order.
                    response.countries.add(new RegionItem(country.getString("code"), country.getString("name")));
                }
                return response;
            }
        });
    }
}
