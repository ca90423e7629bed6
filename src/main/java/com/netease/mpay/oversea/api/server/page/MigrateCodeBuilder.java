package com.netease.mpay.oversea.api.server.page;

import android.app.Activity;
import android.net.Uri;

import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.AccountLoader;

/**
 * The addresses of the server's web pages for the signed-in account.
 */
public class MigrateCodeBuilder {

    public static class WebPage {

        // The page that shows the account's migrate code, made by the server.
        public static String buildUrl(Activity activity, String gameId, String deviceId, String uid) {
            return pageUrl(activity, gameId, "migrate_code", uid) + "&device_id=" + Uri.encode(deviceId);
        }

        // The server's page for the account uid; it knows the account by the stored token.
        public static String pageUrl(Activity activity, String gameId, String page, String uid) {
            String token = new AccountLoader(activity, gameId).accounts().getLoginInfo().token;
            return GlobalState.getConfig().getServerUrl() + "/page/" + page + "?game_id=" + Uri.encode(gameId)
                    + "&uid=" + Uri.encode(uid) + "&token=" + Uri.encode(token);
        }
    }
}
