/*
 * Collects the six-digit code mailed for a safe-mail action and sends it to the server along a
 * path chosen by state.stepCode. onCreateView loads the stored LoginInfo for the configured game
 * id, fills the tips for the current step code, and wires the back, retry, clear and confirm
 * controls. Retry clears the field, asks the server for a new code through sendCode and starts a
 * 60-second CountDownTimer; the countingDown flag on the shared state object lets a rebuilt view
 * start the timer again. A confirmed code goes to verifyCode, then to loginWithToken, for mode
 * 122, and to submitCode, then goNext, for the other modes. Each request callback dismisses the
 * LoadingDialog singleton and reports results by posting PageEvent objects to eventHandler under
 * loginData's page tag.
 */
package com.netease.mpay.oversea.securemail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.api.param.RequestParam;
import com.netease.mpay.oversea.api.param.StringParam;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.api.LaunchMode;
import com.netease.mpay.oversea.login.RequestFactory;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.login.request.TokenLoginRequest;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.safemail.api.SubmitMailCodeResult;
import com.netease.mpay.oversea.safemail.model.VerifyMailCodeResult;
import com.netease.mpay.oversea.safemail.request.MailSubmitTask;
import com.netease.mpay.oversea.safemail.request.MailVerifyTask;
import com.netease.mpay.oversea.safemail.request.VerifyMailCodeRequest;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.ui.PageEvent;
import com.netease.mpay.oversea.ui.callback.LoginCallback;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.TouchHelper;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;

/**
 * Page where the user enters the six-digit code mailed for a safe-mail action. state.stepCode picks
 * the tips, which address is used and which request runs: mode 122 verifies the code and then logs
 * in with a token, while the other modes submit the code and move to the next page.
 */
public class MailCodeInputPage extends BasePage {

    /**
     * Null until onCreateView runs, which is why onTouchEvent checks it before use.
     */
    private EditText codeInput;

    /**
     * Set by the step-code switch in onCreateView and read only while building the tips text; the
     * request methods read loginData.email instead.
     */
    private String email;
    /**
     * Checked for null in the timer callbacks because they can fire after the field was last
     * assigned.
     */
    private TextView retryView;

    /**
     * Read from storage when the view is built and read again after a successful submit. Its uid
     * and token authenticate MailSubmitTask and MailVerifyTask, which receive empty strings when
     * it is null.
     */
    private LoginInfo account;

    /**
     * Holds the most recently started timer so cancelCountdown can stop it.
     */
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded before the step-code switch because cases 111, 112 and 132 read account.safeMail
        // there, so those modes expect a stored login to exist.
        account = new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts().getLoginInfo();

        View view = InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__security_mail_code_input, container, false);

        ImageView backView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_back));
        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Going back also cancels the timer and clears state.countingDown, so the flag
                // does not carry a countdown over to the next view.
                pageNavigator.back();
                cancelCountdown();
            }
        });

        TextView titleView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_title));
        titleView.setText(state.text);

        TextView tipsView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__tips));
        TextView mailTipsView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__safe_mail));
        // Picks the tips and the address. 111 and 132 show the unbind tips, 112 shows the edit
        // tips, and both show the account's current safe mail. 102, 114 and 122 highlight
        // loginData.email inside the tips and hide the extra line. Any other code leaves the
        // layout's text in place and email null.
        switch (state.stepCode) {
            case 111:
            case 132:
                email = account.safeMail;
                tipsView.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_unbind_code_tips));
                mailTipsView.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_current, email));
                mailTipsView.setVisibility(View.VISIBLE);
                break;
            case 112:
                email = account.safeMail;
                tipsView.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_edit_tips));
                mailTipsView.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_current, email));
                mailTipsView.setVisibility(View.VISIBLE);
                break;
            case 102:
            case 114:
            case 122:
                // the code was sent to the address entered on the previous page
                email = loginData.email;
                int highLightColor = InitManager.getInstance().getColor(R.color.netease_mpay_oversea__usercenter_security_email_highlight);
                String tips = activity.getString(R.string.netease_mpay_oversea__safe_mail_send_code_tips, email);
                SpannableString ss = new SpannableString(tips);

                ForegroundColorSpan fcs = new ForegroundColorSpan(highLightColor);
                int start = tips.indexOf(loginData.email);
                ss.setSpan(fcs, start, start + loginData.email.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                Logger.log("tips:" + tips);
                tipsView.setText(ss);
                mailTipsView.setVisibility(View.GONE);
        }

        codeInput = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__code_input));
        // Brings up a numeric keyboard but does not limit length; the six-digit rule is enforced
        // only when the confirm button is pressed.
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        final TextView deleteView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__delete));

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear icon while the field has text and hides it once the field is
                // empty.
                deleteView.setVisibility(!TextUtils.isEmpty(editable) ? View.VISIBLE : View.GONE);
            }
        });

        retryView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__code_retry));

        retryView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clears any old code before requesting a new one. The timer starts at once
                // whether or not the send succeeds, while state.countingDown is set only in
                // sendCode's onSuccess.
                codeInput.setText("");
                sendCode();
                startCountdown();
            }
        });


        // Hidden at start because the watcher fires only when the text changes, not for the empty
        // initial field.
        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                codeInput.setText("");
            }
        });

        Button buttonView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__positive_button));
        buttonView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Trimmed first, so " 12345 " becomes five characters and gets the format error.
                // An empty field shows the input's hint as the error. Only the length is checked
                // here; digits come from the numeric input type.
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    DialogHelper.ErrorDialog.build(activity, codeInput.getHint().toString()).show();
                    return;
                }
                // Exactly six characters are accepted; anything shorter or longer shows the
                // format-error dialog.
                if (code.length() == 6) {
                    // mode 122 verifies the code and then logs in with the returned token
                    if (state.stepCode == 122) {
                        verifyCode(code);
                    } else {
                        submitCode(code);
                    }
                } else {
                    DialogHelper.ErrorDialog.build(activity, activity.getString(InitManager.getInstance().resolveId(R.string.netease_mpay_oversea__safe_code_format_error))).show();
                }
            }
        });

        // Restarts a full 60-second countdown when state says one was running; the remaining time
        // is not kept.
        if (state.countingDown) {
            startCountdown();
        }

        return view;
    }

    /**
     * Hides the soft keyboard when a press starts outside the code field. The null check covers
     * touches that arrive before the view is built.
     */
    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (codeInput == null) {
                return;
            }

            if (TouchHelper.isTouchOutside(codeInput, motionEvent)) {
                TouchHelper.hideKeyboard(activity);
            }
        }
    }

    /**
     * Disables retry, then counts 60,000 ms in 1,000 ms ticks. The retry view is re-enabled only
     * in onFinish or when a new view is built.
     */
    private void startCountdown() {
        if (retryView != null) {
            retryView.setEnabled(false);
        }

        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 59,400 ms remaining shows "59s".
                String retryString = millisUntilFinished / 1000 + "s";
                if (retryView != null) {
                    retryView.setTextColor(InitManager.getInstance().getColor(R.color.netease_mpay_oversea__usercenter_inputbox_countdown));
                    retryView.setText(retryString);
                }
            }

            @Override
            public void onFinish() {
                if (retryView != null) {
                    // The flag is cleared only inside the null check, so a timer finishing with no
                    // retry view leaves state.countingDown set.
                    state.countingDown = false;
                    retryView.setEnabled(true);
                    retryView.setTextColor(InitManager.getInstance().getColor(R.color.netease_mpay_oversea__usercenter_inputbox_send));
                    retryView.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_code_retry));
                }
            }
        }.start();
    }

    /**
     * Verifies the code against loginData.email for mode 122. Unlike submitCode, no loading dialog
     * is shown before the request. The result supplies a message, a user id and a token.
     */
    private void verifyCode(String code) {
        new VerifyMailCodeRequest(activity, GlobalState.getConfig().getGameId(), code, loginData.email, new RequestCallback<VerifyMailCodeResult>(activity, GlobalState.getConfig().getGameId(), loginData.launchMode) {
            @Override
            public void onSuccess(VerifyMailCodeResult result) {
                // The token login starts only when the user presses the confirm button on this
                // dialog.
                DialogHelper.ErrorDialog.buildConfirm(activity, result.message, activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loginWithToken(result.userId, result.token);
                    }
                }).show();
            }

            @Override
            public void onFailure(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                // The finishing check stops events from being posted for an activity that is
                // closing.
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onLoginResult(String state, ServerError error) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    // The server error is marked as a guest account before being posted as a
                    // success event carrying the server state.
                    error.accountType = AccountType.GUEST;
                    eventHandler.post(new PageEvent.Success(loginData.launchMode, state, error), loginData.getPageTag());
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    // The close listener does nothing, so the user stays on this page and can
                    // enter the code again.
                    DialogHelper.ErrorDialog.build(activity, info, new DialogHelper.ErrorDialogListener() {
                        @Override
                        public void onClose() {
                        }
                    }).show();
                }
            }
        }).execute();
    }

    /**
     * Shows the loading dialog, builds the task with the account's uid and token, then picks the
     * request by step code. 102 binds the entered address with the code, 112 sends the code for
     * the old mail, 114 sends the new address with its code, and 132 unbinds. Any other code just
     * dismisses the dialog and sends nothing. 122 never reaches here because the confirm button
     * sends it to verifyCode.
     */
    private void submitCode(String code) {
        LoadingDialog.getInstance().show(activity);
        MailSubmitTask request = new MailSubmitTask(activity, GlobalState.getConfig().getGameId(), account != null ? account.uid : "", account != null ? account.token : "", new RequestCallback<SubmitMailCodeResult>(activity, GlobalState.getConfig().getGameId(), loginData.launchMode) {
            @Override
            public void onSuccess(SubmitMailCodeResult result) {
                LoadingDialog.getInstance().dismiss();
                // Read from storage again so the field matches the stored login after the submit,
                // then navigation moves on.
                account = new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts().getLoginInfo();
                goNext();
            }

            @Override
            public void onFailure(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onLoginResult(String state, ServerError error) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    error.accountType = AccountType.GUEST;
                    eventHandler.post(new PageEvent.Success(loginData.launchMode, state, error), loginData.getPageTag());
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    DialogHelper.ErrorDialog.build(activity, info, new DialogHelper.ErrorDialogListener() {
                        @Override
                        public void onClose() {
                        }
                    }).show();
                }
            }
        });
        // The with-methods set the action on the already-built task, and execute starts it; the
        // callbacks above handle every outcome.
        switch (state.stepCode) {
            case 102:
                request.withBindCode(loginData.email, code).execute();
                break;
            case 112:
                request.withOldMailCode(code).execute();
                break;
            case 114:
                request.withNewMailCode(loginData.email, code).execute();
                break;
            case 132:
                request.withUnbindCode(code).execute();
                break;
            default:
                LoadingDialog.getInstance().dismiss();
        }
    }

    /**
     * Asks the server to mail a new code to loginData.email, picking the action by step code:
     * bind, old mail, new mail, retrieve or unbind. Codes 101, 103, 113, 115 and 121 dismiss the
     * loading dialog without sending.
     */
    private void sendCode() {
        LoadingDialog.getInstance().show(activity);
        MailVerifyTask request = new MailVerifyTask(activity, GlobalState.getConfig().getGameId(), account != null ? account.uid : "", account != null ? account.token : "", new RequestCallback<SendMailCodeResult>(activity, GlobalState.getConfig().getGameId(), loginData.launchMode) {
            @Override
            public void onSuccess(SendMailCodeResult result) {
                LoadingDialog.getInstance().dismiss();
                // Marks the countdown as running only after the server confirms the send; the
                // timer itself was already started by the retry handler.
                state.countingDown = true;
            }

            @Override
            public void onFailure(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onLoginResult(String state, ServerError error) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    error.accountType = AccountType.GUEST;
                    // Posts with LaunchMode.SWITCH_ACCOUNT rather than loginData.launchMode,
                    // unlike the other callbacks in this class.
                    eventHandler.post(new PageEvent.Success(LaunchMode.SWITCH_ACCOUNT, state, error), loginData.getPageTag());
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                // Shows only the message text, with no finishing-activity check, unlike the popups
                // in the other requests.
                DialogHelper.ErrorDialog.build(activity, info.message).show();
            }
        });
        switch (state.stepCode) {
            case 102:
                request.withBindMail(loginData.email).execute();
                break;
            case 112:
                request.withOldMail(loginData.email).execute();
                break;
            case 114:
                request.withNewMail(loginData.email).execute();
                break;
            case 122:
                request.withRetrieveMail(loginData.email).execute();
                break;
            case 132:
                request.withUnbindMail(loginData.email).execute();
                break;
            case 101:
            case 103:
            case 113:
            case 115:
            case 121:
                LoadingDialog.getInstance().dismiss();
                break;
            default:
        }
    }

    /**
     * Asks SafeMailItems for the step after the current one. A null result keeps the user on this
     * page with the timer running; otherwise the next page opens and the countdown is cancelled.
     */
    private void goNext() {
        Step next = SafeMailItems.nextStep(state, loginData);
        if (next == null) {
            return;
        }
        pageNavigator.open(next);
        cancelCountdown();
    }

    /**
     * Clears state.countingDown only when a timer has been created, so calling this before any
     * countdown leaves the flag untouched.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            state.countingDown = false;
        }
    }

    /**
     * Logs in with the user id and token from the verify result, plus the supported account types
     * from the config. The stored account's uid is passed when one exists, otherwise null. The
     * request is built with AccountType.TOKEN and LaunchMode.LOGIN.
     */
    protected void loginWithToken(String userId, String token) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new StringParam("user_id", userId));
        params.add(new StringParam("token", token));
        params.add(new StringParam("support_account_types", GlobalState.getConfig().getSupportAccountTypes(activity)));

        TokenLoginRequest request = new TokenLoginRequest(activity, GlobalState.getConfig().getGameId(),
                RequestFactory.buildLoginParams(AccountType.TOKEN, null, null, (account != null ? account.uid : null), true, LaunchMode.LOGIN, params),
                false, new LoginCallback() {
            @Override
            public void onLoginSuccess(String transitionalSessionId, ServerError error, boolean reSubmit) {
                LoadingDialog.getInstance().dismiss();
                // The success event uses LaunchMode.LOGIN whatever loginData.launchMode holds, and
                // unlike the failure paths it has no finishing-activity check.
                eventHandler.post(new PageEvent.Success(LaunchMode.LOGIN, transitionalSessionId, error), loginData.getPageTag());
            }

            @Override
            public void onFailure(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    eventHandler.post(new PageEvent.Failure(loginData.launchMode, info), loginData.getPageTag());
                }
            }

            @Override
            public void onPopup(int popupType, ErrorInfo info) {
                LoadingDialog.getInstance().dismiss();
                if (activity != null && !activity.isFinishing()) {
                    // The close listener does nothing, so after a popup the page stays open for
                    // another attempt.
                    DialogHelper.ErrorDialog.build(activity, info, new DialogHelper.ErrorDialogListener() {
                        @Override
                        public void onClose() {
                        }
                    }).show();
                }
            }
        });
        request.execute();
    }
}
