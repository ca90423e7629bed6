package com.netease.mpay.oversea.state;

import android.app.Activity;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.storage.model.AccountType;

import java.util.Locale;

/**
 * The game's config, set through MpayOverseaApi.
 */
public class SdkConfig {
    private GameConfig gameConfig;
    private GameLanguage language = GameLanguage.EN;

    public void init(Activity activity, String appKey, GameConfig gameConfig) {
        this.gameConfig = gameConfig;
        InitManager.getInstance().load(activity, gameConfig.gameId);
    }

    public String getGameId() {
        return gameConfig.gameId;
    }

    public String getLocale() {
        return Locale.getDefault().toLanguageTag();
    }

    public GameLanguage getLanguage() {
        return language;
    }

    public void setLanguage(GameLanguage language) {
        this.language = language;
    }

    public String getServerUrl() {
        return gameConfig.serverUrl;
    }

    // The account types this game's login offers, as the codes a login request sends.
    public String getSupportAccountTypes(Activity activity) {
        StringBuilder types = new StringBuilder();
        for (AccountType type : AccountType.values()) {
            if (type != AccountType.UNKNOWN && type != AccountType.TOKEN) {
                types.append(types.length() > 0 ? "," : "").append(type.getCode());
            }
        }
        return types.toString();
    }
}
