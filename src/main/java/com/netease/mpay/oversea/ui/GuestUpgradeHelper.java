/*
 * Checks that the guest is still the valid stored login, then asks the user to confirm in a
 * dialog. The result reaches the callback as onError without a dialog, or as onSuccess or onCancel
 * from the dialog's buttons.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;

/**
 * A guest account confirms before it retrieves another account, which replaces the guest on this
 * device.
 */
public class GuestUpgradeHelper {

    public interface Callback {
        void onCancel();

        void onError(ErrorInfo errorInfo);

        void onSuccess();
    }

    /**
     * Only the uid of account is compared with the stored login.
     */
    public void check(Activity activity, String gameId, LoginInfo account, final Callback callback) {
        // The guest must still be the valid stored login; one logged out or replaced meanwhile
        // has nothing to upgrade.
        LoginInfo stored = new AccountLoader(activity, gameId).accounts().getLoginInfo();
        if (stored == null || !stored.isValid() || !TextUtils.equals(stored.uid, account.uid)) {
            // Error 1006 with the no-account text is sent when no valid login is stored or its uid
            // differs, for example stored uid "a" against given uid "b".
            callback.onError(new ErrorInfo(1006, activity.getString(R.string.netease_mpay_oversea__no_account)));
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.netease_mpay_oversea__guest_upgrade_tips)
                .setPositiveButton(R.string.netease_mpay_oversea__confirm_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSuccess();
                    }
                })
                .setNegativeButton(R.string.netease_mpay_oversea__lvu_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
