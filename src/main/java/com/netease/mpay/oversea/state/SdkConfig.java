/*
 * Holds the game's config for the SDK. init stores the activity and GameConfig and loads init data
 * for the game id. updateConfig swaps the GameConfig and sets up that game id's stores and init
 * data again. getGameId and getServerUrl read through gameConfig, so they throw
 * NullPointerException until init or updateConfig has run. Other fields are plain settings with
 * defaults: English, full sound volume, all switches off.
 */
package com.netease.mpay.oversea.state;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.storage.cache.session.SessionManager;
import com.netease.mpay.oversea.storage.model.AccountType;

import java.util.Locale;

/**
 * The game's config, set through MpayOverseaApi.
 */
public class SdkConfig {
    private Activity activity;
    private GameConfig gameConfig;
    private GameLanguage language = GameLanguage.EN;
    private String skinPath;
    private boolean debugMode;
    private boolean requestSdcardPermission;
    private boolean permissionRetry;
    private boolean saveImageData;
    private float soundVolume = 1f;

    public void init(Activity activity, String appKey, GameConfig gameConfig) {
        this.activity = activity;
        this.gameConfig = gameConfig;
        // Loading runs only after both fields are set, so code reached from load finds activity
        // and gameConfig already in place.
        InitManager.getInstance().load(activity, gameConfig.gameId);
    }

    // The new game id is set up as the constructor sets up its own: this device's id for it, then
    // its init data.
    public void updateConfig(Context context, GameConfig gameConfig) {
        this.gameConfig = gameConfig;
        // This uses the activity stored by init. The stores and this device's id are set up before
        // the init data is loaded.
        SessionManager.getInstance().init(activity, gameConfig.gameId);
        InitManager.getInstance().load(activity, gameConfig.gameId);
    }

    public String getGameId() {
        return gameConfig.gameId;
    }

    public String getLocale() {
        // The tag comes from the device's default locale, for example "en-US", not from the
        // language field.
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
                // A comma goes in only once something is already written, so there is no leading
                // or trailing comma.
                types.append(types.length() > 0 ? "," : "").append(type.getCode());
            }
        }
        return types.toString();
    }

    public void setSkinPath(String skinPath) {
        this.skinPath = skinPath;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setRequestSdcardPermission(boolean requestSdcardPermission) {
        this.requestSdcardPermission = requestSdcardPermission;
    }

    // The runtime permissions the SDK asks for: storage only when the game enabled it.
    public String[] getPermissions() {
        return requestSdcardPermission ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[0];
    }

    public boolean isPermissionRetry() {
        return permissionRetry;
    }

    // Whether a refused permission is asked for once more.
    public void setPermissionRetry(boolean permissionRetry) {
        this.permissionRetry = permissionRetry;
    }

    public void setSaveImageData(boolean saveImageData) {
        this.saveImageData = saveImageData;
    }

    public float getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(float soundVolume) {
        this.soundVolume = soundVolume;
    }
}
