/*
 * Answers a single question from the platform's permission check: whether shared-storage write
 * access is granted.
 */
package com.netease.mpay.oversea.common.env;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class EnvChecker {

    /**
     * The legacy files live in shared storage, so they are used only while the app may write
     * there.
     */
    public static boolean isLegacyStoreEnabled(Context context) {
        // checkCallingOrSelfPermission checks the calling process during a binder call and this
        // app otherwise; anything but granted gives false.
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
