/*
 * A preference store, built for a given user id, for a prompt's two flags; they are read and
 * written under fixed keys in the prefs that PrefStoreBase opens.
 */
package com.netease.mpay.oversea.logincache;

import android.content.Context;

import com.netease.mpay.oversea.storage.logincache.base.PrefStoreBase;
import com.netease.mpay.oversea.storage.model.PromptState;

class PromptStore extends PrefStoreBase {

    PromptStore(Context context, String userId) {
        super(context, userId);
    }

    PromptState load() {
        // Both flags default to false when they were never saved.
        return new PromptState(prefs.getBoolean("prompt_active", false), prefs.getBoolean("prompt_checked", false));
    }

    void save(PromptState state) {
        // apply updates the in-memory values at once and writes to disk later, so a load right
        // after save in the same process sees the new values.
        prefs.edit().putBoolean("prompt_active", state.active).putBoolean("prompt_checked", state.isChecked()).apply();
    }
}
