/*
 * Tracks whether a minor's login prompt is shown. Each login's prompt data goes to update, which
 * marks the state checked and can turn active on but never off.
 */
package com.netease.mpay.oversea.storage.model;

import android.text.TextUtils;

/**
 * Whether a minor's login prompt is to be shown, and whether a login has been checked for one.
 */
public class PromptState {
    public boolean active;
    private boolean checked;

    public PromptState(boolean active, boolean checked) {
        this.active = active;
        this.checked = checked;
    }

    /**
     * A login's prompt text turns the prompt on; any login marks the state checked.
     */
    public void update(String promptData) {
        // Null or empty prompt text leaves active as it was; for example, active true stays true
        // after update(null).
        if (!TextUtils.isEmpty(promptData)) {
            active = true;
        }
        checked = true;
    }

    public boolean isChecked() {
        return checked;
    }
}
