/*
 * Keeps one encrypted account record per userId in two places: this store's preferences under
 * "account", and an encrypted file-backed list that AccountFileStore shares across userIds.
 * getAccount reads preferences first. When they are empty it looks the userId up in the file list
 * and copies any hit back through saveAccount, which writes both places. AccountList carries the
 * file format: a JSON map whose "0" entry holds Base64 of a JSON list of per-account byte arrays.
 */
package com.netease.mpay.oversea.logincache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.model.AccountInfo;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.logincache.base.SecurePrefStore;
import com.netease.mpay.oversea.storage.JsonSerializer;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地账号信息存储
 *
 */

class AccountStore extends PrefStoreBase {

    /**
     * File-backed copy; its saveAccount replaces the first entry with the same userId rather than
     * adding a duplicate.
     */
    private AccountFileStore fileStore;

    protected AccountStore(Context context, String userId) {
        super(context, userId);
        fileStore = new AccountFileStore(context, this.userId);
    }

    /**
     * Reverses saveAccount's preference encoding: Base64 decode, decrypt with secretKey, then
     * parse; empty text or a failed decryption yields null.
     */
    private AccountInfo loadAccount(String cipherText) {
        if (TextUtils.isEmpty(cipherText)) {
            return null;
        }
        byte[] encInfo = Base64Codec.decode(cipherText);
        byte[] clearInfo = decrypt(secretKey, encInfo);
        if (clearInfo == null) {
            return null;
        }
        return AccountInfo.fromBytes(clearInfo);
    }

    public AccountInfo getAccount() {
        String cipherText = prefs.getString("account", "");
        AccountInfo accountInfo = null;
        if (TextUtils.isEmpty(cipherText)) {
            accountInfo = fileStore.findAccount();
            if (accountInfo != null) {
                // After this copy the preferences are filled, so later calls take the internal
                // branch; saveAccount also rewrites the file entry with the same record.
                saveAccount(accountInfo);
            }

            Logger.log("======read sdcard=======\n" +
                    (accountInfo != null ? accountInfo.toString() : "local account is null"));

        }else {
            accountInfo = loadAccount(cipherText);
            Logger.log("======read internal=======\n" +
                    (accountInfo != null ? accountInfo.toString() : "local account is null"));
        }

        return accountInfo;
    }

    /**
     * Null is ignored. Preferences are written with apply(), which commits asynchronously, and the
     * file list is updated right after, so both copies hold the same record.
     */
    public void saveAccount(AccountInfo info) {
        if (info == null) {
            return;
        }
        byte[] accountBytes = info.toBytes();
        byte[] encBytes = encrypt(secretKey, accountBytes);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("account", Base64Codec.encode(encBytes));
        editor.apply();

        fileStore.saveAccount(info);

        Logger.log("======write=======\n" + info.toString());
    }

    /**
     * Both factory and toBytes use one format: map key "0" to Base64 of a serialized list of
     * AccountInfo byte arrays.
     */
    public static class AccountList {
        private ArrayList<AccountInfo> accounts = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public static AccountList fromBytes(byte[] bytes) {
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

            AccountList list = new AccountList();
            ArrayList<byte[]> accountBytes = null;
            try {
                accountBytes = JsonSerializer.castList((ArrayList)
                        JsonSerializer.deserialize(Base64Codec.decode(b64Map.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
            }

            list.accounts = new ArrayList<>();
            if (accountBytes != null) {
                for (byte[] b : accountBytes) {
                    AccountInfo account = AccountInfo.fromBytes(b);
                    if (account != null) list.accounts.add(account);
                }
            }
            return list;
        }

        /**
         * Inverse of fromBytes; the outer map only ever gets the single "0" key.
         */
        public byte[] toBytes() {
            ArrayList<byte[]> lst = new ArrayList<>();
            for (AccountInfo account : accounts) {
                lst.add(account.toBytes());
            }

            HashMap<String, String> b64Map = new HashMap<>();
            b64Map.put("0", Base64Codec.encode(JsonSerializer.serialize(lst)));
            return JsonSerializer.serialize(b64Map);
        }
    }

    private static class AccountFileStore extends SecurePrefStore {
        public AccountFileStore(Context context, String userId) {
            super(context, userId, "oversea6748624719139167360", false);
        }

        private void persist(AccountList list) {
            if (list == null) {
                return;
            }
            // The whole list is re-encrypted with fileKey and written as one payload, so every
            // save rewrites all userIds' entries.
            final byte[] cipher = encrypt(fileKey, list.toBytes());
            writeData(cipher);
        }

        /**
         * Null when nothing is stored or when the decrypted payload does not parse into a list.
         */
        private AccountList loadList() {
            if (readData() != null) {
                byte[] clearText = decrypt(fileKey, readData());
                return AccountList.fromBytes(clearText);
            }
            return null;
        }

        /**
         * Returns the first entry whose userId matches this store's userId, else null.
         */
        public AccountInfo findAccount() {
            AccountList list = loadList();

            if (list != null && list.accounts != null) {

                for (AccountInfo accountInfo : list.accounts) {
                    if (accountInfo.userId.equals(userId))
                        return accountInfo;
                }
                return null;
            }
            return null;
        }

        /**
         * Read-modify-write of the whole list. The first entry with the same userId is removed,
         * then the new one is appended, so [A, B, C] saved with a new B becomes [A, C, B]. The
         * break after remove matters: carrying on iterating after a removal would throw
         * ConcurrentModificationException.
         */
        public void saveAccount(AccountInfo account) {
            AccountList list = loadList();
            if (list != null) {
                for (AccountInfo info : list.accounts) {
                    if (info.userId.equals(account.userId)) {
                        list.accounts.remove(info);
                        break;
                    }
                }
            } else {
                list = new AccountList();
            }

            list.accounts.add(account);
            persist(list);
        }
    }

}
