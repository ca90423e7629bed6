/*
 * Posts a report to the server's feedback/email endpoint, together with the stored account's uid
 * and the device id from the game's channel info. Returns the server's answer, or the error, as an
 * MpayFeedbackResult. ApiClient.execute waits for the reply, which is why the class comment keeps
 * this off the main thread.
 */
package com.netease.mpay.oversea.sync;

import android.app.Activity;

import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.json.JSONObject;

/**
 * Mails a report (a summary and its detail, e.g. a role sync's) to the game's support through the
 * server, with the current account and device. It waits for the answer, so it must not run on the
 * main thread.
 */
public class EmailUploader {

    public static MpayFeedbackResult upload(Activity activity, String gameId, String cache, String summary) {
        // Reads the stored login and the channel info; if either is absent, its parameter is sent
        // as null.
        AccountLoader loader = new AccountLoader(activity, gameId);
        LoginInfo account = loader.accounts().getLoginInfo();
        ChannelInfo device = loader.channels().getInfo();
        ApiRequest<MpayFeedbackResult> request = new ApiRequest<MpayFeedbackResult>("feedback/email") {
            @Override
            protected MpayFeedbackResult parse(JSONObject answer) {
                // A success is code 0 with the server's message, or null when the server sends
                // none.
                return new MpayFeedbackResult(0, answer.optString("message", null));
            }
        };
        request.params.add(new StringParam("summary", summary));
        // The caller's cache, such as a RoleInfoSyncer record, is sent as the detail.
        request.params.add(new StringParam("detail", cache));
        request.params.add(new StringParam("uid", account != null ? account.uid : null));
        request.params.add(new StringParam("device_id", device != null ? device.deviceId : null));
        try {
            return new ApiClient<MpayFeedbackResult>(activity, gameId).execute(request);
        } catch (ApiException e) {
            // Server and network failures come back as a result carrying the error's code and
            // message instead of as an exception.
            return new MpayFeedbackResult(e.info.code, e.info.message);
        }
    }
}
