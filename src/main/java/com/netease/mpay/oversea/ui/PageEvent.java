/*
 * Each event carries its flow's LaunchMode and knows how to finish one outcome of a page, given
 * the activity, the navigator that opens further pages, and the page tag that names the flow's
 * callback. Failure shows an error dialog and may log out. Success either completes the login or
 * opens the page of the next step. Result ends the flow by taking the callback and closing the
 * activity.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.LoginLauncher;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.ui.page.PageNavigator;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.DialogHelper;

/**
 * What a page reports to its flow through EventHandler.post.
 */
public abstract class PageEvent {
    /**
     * Result always sets this to LOGIN; the other events take it from their caller.
     */
    public final LaunchMode launchMode;

    PageEvent(LaunchMode launchMode) {
        this.launchMode = launchMode;
    }

    /**
     * pageTag is the id under which TransmissionData keeps the flow's callback; LoginLauncher and
     * takeCallback look the callback up with it.
     */
    abstract void handle(Activity activity, PageNavigator navigator, String pageTag);

    /**
     * A request of the flow failed: its message is shown. When the server no longer takes the
     * account's token, the user is logged out once the message is closed.
     */
    public static class Failure extends PageEvent {
        public final ErrorInfo info;

        public Failure(LaunchMode launchMode, ErrorInfo info) {
            super(launchMode);
            this.info = info;
        }

        @Override
        void handle(final Activity activity, PageNavigator navigator, final String pageTag) {
            DialogHelper.ErrorDialog.build(activity, info, new DialogHelper.ErrorDialogListener() {
                @Override
                public void onClose() {
                    // Any other code only closes the dialog, and the page stays open for another
                    // try.
                    if (info.code == ServerError.AUTH_FAILED || info.code == ServerError.AUTH_EXPIRED) {
                        LoginLauncher.logout(activity, pageTag);
                    }
                }
            }).show();
        }
    }

    /**
     * The server answered a login of the flow. A complete login ends the flow; one that must take
     * a further login step (state: a verification page) first opens the page of that step, which
     * carries the login answer on.
     */
    public static class Success extends PageEvent {
        public final String state;
        public final ServerError answer;

        public Success(LaunchMode launchMode, String state, ServerError answer) {
            super(launchMode);
            this.state = state;
            this.answer = answer;
        }

        @Override
        void handle(Activity activity, PageNavigator navigator, String pageTag) {
            // A null state marks a complete login.
            if (state == null) {
                LoginLauncher.completeLogin(activity, pageTag, answer);
            } else {
                // The next step has code 0 and is named by the state. Its new LoginData keeps this
                // flow's launchMode and pageTag. The answer is set after construction because the
                // Step constructor has no slot for it.
                Step step = new Step(0, state, null, null, new LoginData(launchMode, null, pageTag));
                step.answer = answer;
                navigator.open(step);
            }
        }
    }

    /**
     * A verification page closed, or its country list could not be read: the login ends
     * unverified, and the flow's callback hears the error with errorType (the page: 0 region and
     * birth date, 1 email).
     */
    public static class Result extends PageEvent {
        public final int stepCode;
        public final ErrorInfo info;
        public final int errorType;

        public Result(int stepCode, ErrorInfo info, int errorType) {
            super(LaunchMode.LOGIN);
            this.stepCode = stepCode;
            this.info = info;
            this.errorType = errorType;
        }

        @Override
        void handle(Activity activity, PageNavigator navigator, String pageTag) {
            // The callback is taken before finish, so it is heard at most once and the SDK is
            // freed. If another path already took it, this gets null and the activity only closes.
            MpayLoginCallback callback = (MpayLoginCallback) TransmissionData.takeCallback(pageTag);
            activity.finish();
            if (callback != null) {
                callback.onFailure(info.code, info.message, errorType);
            }
        }
    }
}
