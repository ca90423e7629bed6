/*
 * Singleton holding at most one progress dialog. show closes any earlier dialog before building a
 * new, non-cancelable one on the given activity, so only dismiss removes it.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * The one progress dialog shown while a request runs.
 */
public class LoadingDialog {
    private static final LoadingDialog instance = new LoadingDialog();

    private Dialog dialog;

    public static LoadingDialog getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so a later dismiss is a
        // no-op.
        dialog = null;
    }
}
