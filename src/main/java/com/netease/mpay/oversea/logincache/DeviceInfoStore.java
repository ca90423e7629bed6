/*
 * Holds a per-userId ChannelInfo carrying a device id, behind one process-wide instance. getInfo
 * returns the in-memory copy. Without one it decodes the "dev" preference, and when the legacy
 * store is enabled and that preference is empty it falls back to a file list shared by every
 * userId. saveInfo updates memory, preferences and the file list together. clearInfo removes the
 * record from both stores. While GlobalState.cacheDisabled is set, getInfo returns null.
 */
package com.netease.mpay.oversea.logincache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.env.EnvChecker;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.storage.JsonSerializer;
import com.netease.mpay.oversea.storage.model.ChannelInfo;
import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.logincache.base.SecurePrefStore;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设备相关信息
 */
public class DeviceInfoStore extends PrefStoreBase {

    /**
     * Only one store exists at a time; getInstance replaces it whenever a different non-null
     * userId is requested, dropping the old cached devInfo.
     */
    private static DeviceInfoStore instance;

    /**
     * Once non-null, getInfo returns it without rereading preferences. clearInfo sets it to an
     * empty ChannelInfo rather than null, so later reads return that empty object.
     */
    private ChannelInfo devInfo;
    /**
     * Set by getInstance from the environment; gates the file-list fallback in getInfo.
     */
    private boolean useLegacyStore= false;
    private DeviceInfoFileStore fileStore;

    private DeviceInfoStore(Context context, String userId) {
        super(context, userId);
        fileStore = new DeviceInfoFileStore(context, this.userId);
    }

    /**
     * Empty input or a payload that fails to decrypt or to parse yields an empty ChannelInfo rather
     * than null.
     * Only a decoded record is stamped with this store's userId.
     */
    private ChannelInfo loadInfo(String base64Info) {
        if (TextUtils.isEmpty(base64Info)) {
            return new ChannelInfo();
        }
        byte[] encInfo = Base64Codec.decode(base64Info);
        byte[] clearInfo = decrypt(secretKey, encInfo);
        if (clearInfo == null) {
            return new ChannelInfo();
        }

        ChannelInfo info = ChannelInfo.fromBytes(clearInfo);
        if (info == null) {
            return new ChannelInfo();
        }
        info.userId = userId;
        return info;
    }

    /**
     * A null userId reuses whatever instance exists (or creates one with null on the first call).
     * Example: an instance for "g1" followed by a call for "g2" builds a fresh store for "g2".
     */
    public static DeviceInfoStore getInstance(Context context, String userId) {
        synchronized (DeviceInfoStore.class) {
            if (null == instance) {
                instance = new DeviceInfoStore(context, userId);
            } else if (userId != null && !userId.equals(instance.userId)) {
                instance = new DeviceInfoStore(context, userId);
            }
            // Re-read on every call, so a reused instance still follows the current environment.
            instance.useLegacyStore = EnvChecker.isLegacyStoreEnabled(context);
            return instance;
        }
    }

    /**
     * If the preference exists but cannot be decoded, loadInfo still yields an empty ChannelInfo,
     * which is cached. With the preference empty and the legacy store off, devInfo stays null and
     * null is returned.
     */
    public ChannelInfo getInfo() {
        if (GlobalState.getInstance().cacheDisabled) {
            return null;
        }

        if (devInfo != null) {
            return devInfo;
        }

        String base64StrInfo = prefs.getString("dev", "");
        if (!TextUtils.isEmpty(base64StrInfo)) {
            devInfo = loadInfo(base64StrInfo);
        } else {
            if (useLegacyStore) {
                // findCurrent returns a non-null ChannelInfo in every case, so this branch always
                // saves, copying the result, possibly empty, into preferences and back into the
                // file list.
                devInfo = fileStore.findCurrent();
                if (devInfo != null) {
                    saveInfo(devInfo);
                }
            }
        }

        return devInfo;
    }

    /**
     * Mutates the caller's object. The preference bytes are taken before userId is stamped, so
     * they carry the caller's userId, while the file entry gets this store's userId, which is what
     * the list lookups match on.
     */
    public void saveInfo(ChannelInfo info) {
        if (info == null) {
            return;
        }

        Logger.log("enter:" + info.toString());
        devInfo = info;
        byte[] channelBytes = info.toBytes();

        byte[] encBytes = encrypt(secretKey, channelBytes);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 1);
        editor.putString("dev", Base64Codec.encode(encBytes));
        editor.apply();

        info.userId = userId;
        fileStore.saveCurrent(info);
    }

    /**
     * The file list is rewritten only when it holds an entry for this userId.
     */
    public void clearInfo() {
        Logger.log("enter");
        devInfo = new ChannelInfo();

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("dev");
        editor.apply();

        fileStore.removeCurrent();
    }

    /**
     * Encrypts with the file key that every game id on this device shares.
     */
    static class DeviceInfoFileStore extends SecurePrefStore {

        public DeviceInfoFileStore(Context context, String userId) {
            super(context, userId, "oversea5649352438464028632", false);
        }

        private void persist(DeviceInfoList list) {
            if (list == null) {
                return;
            }
            // The whole list is encrypted with fileKey and written as a single payload.
            final byte[] cipher = encrypt(fileKey, list.toBytes());
            writeData(cipher);
        }

        /**
         * Null when nothing is stored or the payload does not parse as a DeviceInfoList.
         */
        private DeviceInfoList loadList() {
            if (readData() != null) {
                byte[] clearText = decrypt(fileKey, readData());
                return DeviceInfoList.fromBytes(clearText);
            }
            return null;
        }

        /**
         * Only deviceId and userId are copied into the result. The loop does not stop at a match,
         * so with two entries for the same userId the later one's deviceId wins. Without a match,
         * or without a list, an empty ChannelInfo comes back.
         */
        public ChannelInfo findCurrent() {
            DeviceInfoList list = loadList();
            if (list != null && list.infos != null) {
                ChannelInfo result = new ChannelInfo();
                for (ChannelInfo info : list.infos) {
                    if (info.userId.equals(userId)) {
                        result.deviceId = info.deviceId;
                        result.userId = userId;
                    }
                }
                return result;
            }
            return new ChannelInfo();
        }

        /**
         * Replaces the first entry with the caller's userId and appends the new one at the end. A
         * missing or unreadable list starts a fresh one, so a corrupt payload is overwritten.
         */
        public void saveCurrent(ChannelInfo info) {
            DeviceInfoList infoList = loadList();
            if (infoList != null && infoList.infos != null) {
                for (ChannelInfo stored : infoList.infos) {
                    if (stored.userId.equals(info.userId)) {
                        infoList.infos.remove(stored);
                        break;
                    }
                }
            } else {
                infoList = new DeviceInfoList();
                infoList.infos = new ArrayList<ChannelInfo>();
            }
            infoList.infos.add(info);

            persist(infoList);
        }

        /**
         * Removes only the first matching entry and persists; when nothing matches, nothing is
         * written.
         */
        protected void removeCurrent() {
            DeviceInfoList list = loadList();
            if (list == null || list.infos == null) {
                return;
            }
            for (ChannelInfo info : list.infos) {
                if (info.userId.equals(userId)) {
                    list.infos.remove(info);
                    persist(list);
                    return;
                }
            }
        }
    }

    /**
     * Same layout as the other list formats: map key "0" to Base64 of a serialized list of
     * ChannelInfo byte arrays. infos stays null unless fromBytes or a caller sets it, which
     * toBytes tolerates.
     */
    static class DeviceInfoList {

        public ArrayList<ChannelInfo> infos;

        @SuppressWarnings("unchecked")
        public static DeviceInfoList fromBytes(byte[] bytes) {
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

            DeviceInfoList list = new DeviceInfoList();
            ArrayList<byte[]> infoBytes = null;
            try {
                infoBytes = JsonSerializer.castList((ArrayList)
                        JsonSerializer.deserialize(Base64Codec.decode(b64Map.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
            }

            list.infos = new ArrayList<ChannelInfo>();
            if (infoBytes != null) {
                for (byte[] b : infoBytes) {
                    ChannelInfo info = ChannelInfo.fromBytes(b);
                    if (info != null) {
                        list.infos.add(info);
                    }
                }
            }
            return list;
        }

        public byte[] toBytes() {
            ArrayList<byte[]> lst = new ArrayList<byte[]>();
            if (infos != null) {
                for (ChannelInfo info : infos) {
                    lst.add(info.toBytes());
                }
            }

            HashMap<String, String> b64Map = new HashMap<String, String>();
            b64Map.put("0", Base64Codec.encode(JsonSerializer.serialize(lst)));
            return JsonSerializer.serialize(b64Map);
        }
    }
}
