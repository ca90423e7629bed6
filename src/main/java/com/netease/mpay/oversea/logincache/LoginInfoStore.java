/*
 * Holds the current login and a session summary (AccountInfo) for one userId behind a singleton.
 * Reads are lazy: loadState decodes the encrypted "data" preference, or falls back to the legacy
 * per-userId file when migration is enabled, then pulls the session from AccountStore and
 * reconciles it through updateSession. saveLoginInfo writes the EncryptedStore backend, the
 * preference, the legacy file, the session and prompt state, in that order. Minor-account logins
 * can go through saveMinorInfo, which may keep them out of the current login. logout keeps a guest
 * record with tokens cleared and removes any other record.
 */
package com.netease.mpay.oversea.logincache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.env.EnvChecker;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.JsonSerializer;
import com.netease.mpay.oversea.storage.model.AccountInfo;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.storage.model.LoginEntry;
import com.netease.mpay.oversea.storage.model.PromptState;
import com.netease.mpay.oversea.storage.backup.EncryptedStore;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.logincache.base.SecurePrefStore;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 登录信息持久化存储
 *
 */
public class LoginInfoStore extends PrefStoreBase {

    /**
     * Null means not loaded yet; getLoginInfo and getSessionInfo call loadState when they find it
     * null.
     */
    private LoginInfo currentLogin;
    private AccountType loginType= AccountType.UNKNOWN;

    /**
     * Only updated with a non-empty value, so it keeps the last known account id across sessions.
     */
    private String accountId;
    /**
     * Refreshed by getInstance; when set, loadState may read the legacy file.
     */
    private boolean legacyMigrate= false;

    private EncryptedStore backingStore;
    private PromptStore promptStore;
    private LoginInfoFileStore legacyStore;
    private AccountStore sessionStore;
    private AccountInfo sessionInfo;
    private static LoginInfoStore instance;

    /**
     * Last minor login given to saveMinorInfo; kept only in memory and read back by getMinorLogin.
     */
    private LoginInfo minorLogin;

    /**
     * Every helper store is bound to this userId, so switching userId in getInstance builds a new
     * set.
     */
    private LoginInfoStore(Context context, String userId) {
        super(context, userId);
        sessionStore = new AccountStore(context, userId);
        legacyStore = new LoginInfoFileStore(context, userId);
        promptStore = new PromptStore(context, userId);
        backingStore = EncryptedStore.getInstance(context, userId);
    }

    /**
     * Base64 decode, decrypt with the singleton's secretKey, then parse; a failure at any step
     * gives null.
     */
    private LoginInfo loadLogin(String cipherText, int version) {
        byte[] encLoginInfo = Base64Codec.decode(cipherText);
        if (encLoginInfo == null) {
            return null;
        }
        byte[] clearInfo = decrypt(instance.secretKey, encLoginInfo);
        LoginInfo info = null;
        if (clearInfo != null) {
            info = LoginInfo.fromBytes(clearInfo);
        }
        return info;
    }

    /**
     * A different non-null userId replaces the instance and discards its cached login and session.
     * A null userId keeps the current one.
     */
    public static LoginInfoStore getInstance(Context context, String userId) {
        synchronized (LoginInfoStore.class) {
            if (instance == null) {
                instance = new LoginInfoStore(context, userId);
            } else if (userId != null && !userId.equals(instance.userId)) {
                instance = new LoginInfoStore(context, userId);
            }
            // Refreshed on every call, even for a reused instance.
            instance.legacyMigrate = EnvChecker.isLegacyStoreEnabled(context);
            return instance;
        }
    }

    /**
     * Returns without writing when account id, type, clientType and weight all match the current
     * session. An empty accountId keeps the previous account id and also the previous clientType
     * and weight, with 102 and 2 when there is no session. Example: no session, accountId "", type
     * GUEST stores an AccountInfo with the old accountId, clientType 102 and weight 2. loginType
     * always takes the new type.
     */
    private void updateSession(String accountId, @NonNull AccountType type, int clientType, int weight) {
        if (this.accountId != null && this.accountId.equals(accountId) && this.loginType == type
                && this.sessionInfo.clientType == clientType && this.sessionInfo.weight == weight) {
            return;
        }
        int previousClientType = (sessionInfo != null) ? sessionInfo.clientType : 102;
        int previousWeight = (sessionInfo != null) ? sessionInfo.weight : 2;

        if (!TextUtils.isEmpty(accountId)) {
            this.accountId = accountId;
        } else {
            // 没有新账号时沿用上次会话的类型
            clientType = previousClientType;
            weight = previousWeight;
        }

        this.loginType = type;
        sessionInfo = new AccountInfo(userId, this.accountId, loginType.getCode(), clientType, weight);
        sessionStore.saveAccount(sessionInfo);
    }

    /**
     * Runs only while a prompt is active or not yet checked. It loads the stored state, clears
     * active, applies the login's prompt data, saves, and mirrors active and checked into
     * GlobalState.
     */
    private void updatePrompt(LoginInfo info) {
        if (GlobalState.getInstance().promptActive || !GlobalState.getInstance().promptChecked){
            PromptState state = promptStore.load();
            state.active = false;
            state.update(info.getPromptData());
            promptStore.save(state);

            GlobalState.getInstance().promptActive = state.active;
            GlobalState.getInstance().promptChecked = state.isChecked();
        }
    }

    /**
     * The session is read after the login, so updateSession compares against the stored session
     * and skips a rewrite when they already agree.
     */
    private synchronized void loadState() {
        String cipherText = prefs.getString("data", "");
        int version = prefs.getInt("version", 1);
        if (TextUtils.isEmpty(cipherText)) {
            if (legacyMigrate) {
                LoginEntry entry = legacyStore.findLogin();
                if (entry != null) {
                    // A legacy entry holds no tokens, so the rebuilt login has only uid, account
                    // id and type, clientType, weight and tokenInvalid, with remember set to true.
                    currentLogin =
                            new LoginInfo.Builder(entry.uid, null, null, entry.accountId, entry.accountType,
                                    null, null, true).setExtra("").setClientType(entry.clientType).setWeight(entry.weight).build();
                    currentLogin.tokenInvalid= entry.tokenInvalid;
                }
            }
        } else {
            currentLogin = loadLogin(cipherText, version);
        }

        sessionInfo = sessionStore.getAccount();
        // An empty stored accountId leaves accountId and loginType as they were.
        if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.accountId)) {
            accountId = sessionInfo.accountId;
            loginType = AccountType.fromCode(sessionInfo.accountTypeCode);
        }

        if (currentLogin != null) {
            updateSession(currentLogin.accountId, currentLogin.accountType, currentLogin.clientType, currentLogin.weight);
        }

        Logger.log("======read=======\n" + (currentLogin != null ? currentLogin.toString() : "loginInfo is null"));
    }

    /**
     * Reloads on each call while no account id is known, for example when nothing has been stored.
     */
    public String getAccountId() {
        if (TextUtils.isEmpty(accountId)) {
            loadState();
        }
        return accountId;
    }

    /**
     * clientType 100 or 101 goes to the alternate record; every other value goes to the main
     * record.
     */
    public void saveToBackend(LoginInfo info) {
        if (info.clientType == 101 || info.clientType == 100) {
            backingStore.saveAlternateRecord(info);
        } else {
            backingStore.saveRecord(info);
        }
    }

    /**
     * A non-minor login goes straight to saveLoginInfo. A minor login is made current when a
     * prompt is active, when the flow name starts with START_NEW_GAME, or when it has the same uid
     * as the current login. Otherwise it reaches only the backend, the session (when its accountId
     * is non-empty) and the prompt state, and currentLogin and the preference stay untouched.
     */
    public synchronized void saveMinorInfo(LoginInfo info, LaunchMode flow) {
        Logger.logCall("saveMinorInfo", "enter");
        if (info == null) {
            return;
        }

        if (!info.isMinor()) {
            saveLoginInfo(info);
            return;
        }

        minorLogin = info;

        boolean shouldMakeRegular =
                (GlobalState.getInstance().promptActive ||
                        (flow != null && flow.name().startsWith(LaunchMode.START_NEW_GAME.name())) ||
                        (currentLogin != null && currentLogin.uid != null && currentLogin.uid.equals(info.uid)));
        if (shouldMakeRegular) {
            saveLoginInfo(info);
        } else {
            saveToBackend(info);
            if (!TextUtils.isEmpty(info.accountId)) {
                updateSession(info.accountId, info.accountType, info.clientType, info.weight);
            }

            updatePrompt(info);
        }
    }

    /**
     * Triggers a full loadState on first use, which also fills currentLogin.
     */
    public synchronized AccountInfo getSessionInfo() {
        if (sessionInfo == null) {
            loadState();
        }
        return sessionInfo;
    }

    /**
     * A minor login is stored as a rebuilt copy with null tokens and tokenInvalid true; any other
     * login is kept as the caller's object. The backend is written before this copy is made, so it
     * receives the full info.
     */
    public synchronized void saveLoginInfo(LoginInfo info) {
        if (info == null) {
            return;
        }

        Logger.logCall("save", info.toString());

        saveToBackend(info);

        if (info.isMinor()) {
            currentLogin =
                    new LoginInfo.Builder(info.uid, null, null,
                            info.accountId, info.accountType, info.displayName, info.bindInfo, info.remember)
                            .setWeight(info.weight).setClientType(info.clientType).setExtra(info.extra).build();
            currentLogin.tokenInvalid= true;
        } else {
            currentLogin= info;
        }

        byte[] loginSer = currentLogin.toBytes();
        byte[] encLoginInfo = encrypt(instance.secretKey, loginSer);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("data", Base64Codec.encode(encLoginInfo));
        editor.apply();

        // The legacy file keeps only the summary fields of LoginEntry, never tokens.
        legacyStore.saveLogin(currentLogin);

        updateSession(currentLogin.accountId, currentLogin.accountType, currentLogin.clientType, currentLogin.weight);

        updatePrompt(currentLogin);

        Logger.log("======write=======\n" + (currentLogin != null ? currentLogin.toString() : "loginInfo is null"));
    }

    /**
     * Reloads while the type is null or UNKNOWN with code 0.
     */
    public AccountType getLoginType() {
        if (loginType == null || (loginType == AccountType.UNKNOWN && loginType.getCode() == 0)) {
            loadState();
        }
        return loginType;
    }

    /**
     * Loads at most until a login is found; with nothing stored, each call runs loadState again.
     */
    public LoginInfo getLoginInfo() {
        Logger.logCall("get", "enter");
        if (GlobalState.getInstance().cacheDisabled) {
            return null;
        }

        if (null == currentLogin) {
            loadState();
        }

        Logger.log("currentLogin:" + (currentLogin != null ? currentLogin.toString() : "loginInfo is null"));

        return currentLogin;
    }

    /**
     * Runs under the instance lock, which saveLoginInfo re-enters. A guest keeps its record with
     * tokens nulled and tokenInvalid set. Any other account has its memory copy, "data" preference
     * and legacy entry removed, while the session and backend records stay. The returned object is
     * the login as it was read, with tokens cleared for a guest.
     */
    public synchronized LoginInfo logout() {
        Logger.logCall("logout", "enter");

        LoginInfo login = getLoginInfo();
        if (login != null && AccountType.GUEST == login.accountType) {
            login.token = null;
            login.refreshToken = null;
            login.tokenInvalid= true;

            saveLoginInfo(login);
        } else {
            currentLogin = null;

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("data");
            editor.apply();

            legacyStore.removeLogin();
        }
        Logger.log("======logout=======\n" + (currentLogin != null ? currentLogin.toString() : "loginInfo is null"));

        return login;
    }

    /**
     * Saves only when a token is present and leaves tokenInvalid as it is.
     */
    public void wipeLoginToken() {
        Logger.logCall("wipeLoginToken", "enter");
        LoginInfo account= getLoginInfo();
        if (account != null && !TextUtils.isEmpty(account.token)) {
            account.token = null;
            account.refreshToken = null;
            saveLoginInfo(account);
        }

        // For a minor account saveLoginInfo keeps a rebuilt copy; this assignment makes the
        // caller's object current again.
        currentLogin= account;
    }

    /**
     * Same as getLoginInfo, including the null result while caching is disabled.
     */
    public LoginInfo fetchLoginInfo() {
        return getLoginInfo();
    }

    public LoginInfo getMinorLogin() {
        return minorLogin;
    }

    /**
     * The constructor always creates logins, so a list built here never has a null logins field.
     */
    static class LoginInfoList {
        public ArrayList<LoginEntry> logins;

        LoginInfoList() {
            this.logins = new ArrayList<>();
        }

        @SuppressWarnings("unchecked")
        public static LoginInfoList fromBytes(byte[] bytes) {

            HashMap<String, String> b64Map;
            try {
                b64Map = JsonSerializer.castMap((HashMap)
                        JsonSerializer.deserialize(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException e) {
                Logger.printException(e);
                return null;
            }

            if (b64Map == null || b64Map.isEmpty()) {
                return null;
            }

            LoginInfoList list = new LoginInfoList();
            ArrayList<byte[]> loginBytes = null;
            try {
                loginBytes = JsonSerializer.castList((ArrayList)
                        JsonSerializer.deserialize(Base64Codec.decode(b64Map.remove("0"))), byte[].class);
            } catch (Exception e) {
            }

            if (loginBytes != null) {
                for (byte[] b : loginBytes) {
                    LoginEntry login = LoginEntry.fromBytes(b);
                    if (login != null) {
                        list.logins.add(login);
                    }
                }
            }
            return list;
        }

        public byte[] toBytes() {
            ArrayList<byte[]> lst = new ArrayList<>();
            if (logins != null) {
                for (LoginEntry login : logins) {
                    lst.add(login.toBytes());
                }
            }

            HashMap<String, String> b64Map = new HashMap<>();
            b64Map.put("0", Base64Codec.encode(JsonSerializer.serialize(lst)));
            return JsonSerializer.serialize(b64Map);
        }
    }

    static class LoginInfoFileStore extends SecurePrefStore {
        LoginInfoFileStore(Context context, String userId) {
            // The file name includes the userId, yet entries inside are still matched by userId.
            super(context, userId, "mpay_oversea_sdk_" + userId, false);
        }

        private void persist(LoginInfoList list) {
            if (list == null) {
                return;
            }
            final byte[] cipher = encrypt(fileKey, list.toBytes());
            writeData(cipher);
        }

        private LoginInfoList loadList() {
            if (readData() != null) {
                byte[] clearText = decrypt(fileKey, readData());
                return LoginInfoList.fromBytes(clearText);
            }
            return null;
        }

        /**
         * Returns the first entry for this userId, or null.
         */
        LoginEntry findLogin() {
            LoginInfoList list = loadList();
            if (list != null && list.logins != null) {
                for (LoginEntry login : list.logins) {
                    if (login.userId.equals(userId)) {
                        return login;
                    }
                }
            }
            return null;
        }

        /**
         * The entry is keyed by this store's userId and keeps uid, account id, clientType, weight,
         * account type and tokenInvalid. Any existing entry for the userId is replaced by the new
         * one at the end of the list.
         */
        void saveLogin(LoginInfo info) {
            if (info == null) {
                return;
            }
            LoginEntry entry = new LoginEntry(userId, info.uid, info.accountId, info.clientType,
                    info.weight, info.accountType, info.tokenInvalid);
            LoginInfoList list = loadList();
            if (list != null) {
                for (LoginEntry login : list.logins) {
                    if (login.userId.equals(entry.userId)) {
                        list.logins.remove(login);
                        break;
                    }
                }
            } else {
                list = new LoginInfoList();
            }
            list.logins.add(entry);

            persist(list);
        }

        /**
         * Persists only when an entry for this userId was found and removed.
         */
        void removeLogin() {
            LoginInfoList list = loadList();
            if (list == null) {
                return;
            }
            for (LoginEntry login : list.logins) {
                if (login.userId.equals(userId)) {
                    list.logins.remove(login);
                    persist(list);
                    break;
                }
            }
        }
    }
}
