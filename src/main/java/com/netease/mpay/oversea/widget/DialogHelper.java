/*
 * Factory for AlertDialogs and toasts. Every dialog is non-cancelable, so back presses and outside
 * touches don't close it and only its buttons or dismiss() do. The message-only and ErrorInfo
 * builds both reuse buildConfirm, with the confirm string as the button text.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;

public class DialogHelper {

    public interface ErrorDialogListener {
        void onClose();
    }

    /**
     * Builds the SDK's message dialogs; each has one button that closes it, or two (create).
     */
    public static class ErrorDialog {

        public static AlertDialog build(Activity activity, String message) {
            // The null click listener still closes the dialog, because AlertDialog dismisses
            // itself on any button click.
            return buildConfirm(activity, message, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null);
        }

        // The listener, when given, hears the dialog close however it was closed.
        public static AlertDialog build(Activity activity, ErrorInfo error, final ErrorDialogListener listener) {
            AlertDialog dialog = build(activity, error.message);
            // This replaces any dismiss listener set earlier, and listener may be null, in which
            // case closing reports nothing.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });
            return dialog;
        }

        public static Toast toast(Activity activity, String message) {
            // The toast is only built, not shown; the caller must call show().
            return Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        }

        /**
         * Returns the dialog unshown; listener may be null and the button still closes it.
         */
        public static AlertDialog buildConfirm(Activity activity, String message, String buttonText, DialogInterface.OnClickListener listener) {
            return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonText, listener)
                    .setCancelable(false).create();
        }

        /**
         * Same as buildConfirm with a second, negative button. Either listener may be null, and
         * each button still closes the dialog.
         */
        public static AlertDialog create(Activity activity, CharSequence message, String positiveText, DialogInterface.OnClickListener positive,
                                         String negativeText, DialogInterface.OnClickListener negative) {
            return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(positiveText, positive)
                    .setNegativeButton(negativeText, negative).setCancelable(false).create();
        }
    }
}
