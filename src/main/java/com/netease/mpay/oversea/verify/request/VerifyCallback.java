/*
 * Base for the callbacks passed to VerifyRequest. It captures the step's login answer and a way to
 * post PageEvents to the step's flow, and it handles a failed request itself.
 */
package com.netease.mpay.oversea.verify.request;

import android.app.Activity;

import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.ui.EventHandler;
import com.netease.mpay.oversea.ui.PageEvent;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.LoadingDialog;

/**
 * The outcome of a verify request sent from a verification page's step. loginInfo is the login
 * answer being verified; pageCallback hands the page's flow what the verify answer says. A failed
 * request shows its error.
 */
public abstract class VerifyCallback extends RequestCallback<String> {
    protected final ServerError loginInfo;
    protected final PageCallback pageCallback;

    public VerifyCallback(Activity activity, EventHandler eventHandler, Step state) {
        super(activity, GlobalState.getConfig().getGameId(), state.loginData.launchMode);
        // state.answer must be set before this object is built, because VerifyRequest reads
        // loginInfo.uid and token in its constructor.
        loginInfo = state.answer;
        // Events are posted under the flow's page tag, so they reach the flow that opened this
        // step.
        pageCallback = event -> eventHandler.post(event, state.loginData.getPageTag());
    }

    @Override
    public void onFailure(ErrorInfo info) {
        // The shared loading dialog is closed first. dismiss does nothing when no dialog is
        // showing.
        LoadingDialog.getInstance().dismiss();
        // The failure is reported under LaunchMode.LOGIN, whatever launch mode the flow itself
        // has.
        pageCallback.onResult(new PageEvent.Failure(LaunchMode.LOGIN, info));
    }

    public interface PageCallback {
        void onResult(PageEvent event);
    }
}
