/*
 * Decides whether the SDK's runtime permissions are held. If they are held, or the device predates
 * runtime permissions, the answer is given at once. Otherwise it adds a headless fragment that
 * requests them, asks at most once more when the config allows a retry, then removes itself and
 * reports the final state.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import com.netease.mpay.oversea.state.GlobalState;

/**
 * Asks the game's user for the runtime permissions the SDK needs (GlobalState.getConfig()
 * .getPermissions()) in the system's dialog, once more after a refusal when the game enabled
 * permission retry, and reports whether they are all held. A headless fragment of the activity
 * receives the answer.
 */
public class PermissionDialog extends Fragment {

    public interface PermissionCallback {
        void onResult(boolean success);
    }

    private PermissionCallback callback;
    private boolean retried;

    public static void show(Activity activity, PermissionCallback callback) {
        boolean held = GlobalState.getRuntime().hasPermissions(activity);
        // Below Android M, permissions are granted at install, so the current state is reported as
        // it stands, false included, and no dialog is shown.
        if (held || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(held);
            return;
        }
        PermissionDialog dialog = new PermissionDialog();
        dialog.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity saved its
        // state, where commit would throw.
        activity.getFragmentManager().beginTransaction().add(dialog, "mpay_permission").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreated has its request's answer still to come.
        if (savedInstanceState == null) {
            // Request code 1 is fixed. The answer arrives in onRequestPermissionsResult.
            requestPermissions(GlobalState.getConfig().getPermissions(), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is judged by checking the permissions again, not from grantResults.
        boolean held = GlobalState.getRuntime().hasPermissions(getActivity());
        // retried is set before the second request, so at most two dialogs are shown. Example:
        // refused twice with retry enabled gives false after the second answer.
        if (!held && !retried && GlobalState.getConfig().isPermissionRetry()) {
            retried = true;
            requestPermissions(GlobalState.getConfig().getPermissions(), 1);
            return;
        }
        // A fragment the system recreated has no callback, hence the null check.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (callback != null) {
            callback.onResult(held);
        }
    }
}
