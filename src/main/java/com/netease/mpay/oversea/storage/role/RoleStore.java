/*
 * Keeps a game's roles in preferences under "role_" plus the uid. Each value is the role's JSON,
 * encrypted and then Base64-encoded, using the prefs and secretKey that PrefStoreBase holds for
 * the game's userId. saveRole is the write path and findRole the read path.
 */
package com.netease.mpay.oversea.storage.role;

import android.content.Context;

import com.netease.mpay.oversea.storage.codec.Base64Codec;
import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;

/**
 * The roles of a game's accounts, one encrypted entry per uid.
 */
public class RoleStore extends PrefStoreBase {

    public RoleStore(Context context, String userId) {
        super(context, userId);
    }

    /**
     * Null when no role of this uid is stored or it can't be read.
     */
    public RoleData findRole(String uid) {
        // Uses the same key scheme as saveRole, so a role saved for uid "42" is read from
        // "role_42".
        byte[] encRole = Base64Codec.decode(prefs.getString("role_" + uid, null));
        byte[] clearRole = decrypt(secretKey, encRole);
        return clearRole != null ? RoleData.fromBytes(clearRole) : null;
    }

    public void saveRole(RoleData role) {
        // apply writes in the background. Saving a role with the same uid replaces the earlier
        // one.
        prefs.edit().putString("role_" + role.uid, Base64Codec.encode(encrypt(secretKey, role.toBytes()))).apply();
    }
}
