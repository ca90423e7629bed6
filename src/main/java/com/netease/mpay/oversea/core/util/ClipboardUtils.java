/*
 * Copies plain text to the system clipboard and returns false only when the clipboard service is
 * not available.
 */
package com.netease.mpay.oversea.core.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {
    public static boolean copy(Activity activity, String text) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            return false;
        }
        // The label is null, so the clip carries the text alone.
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }
}
