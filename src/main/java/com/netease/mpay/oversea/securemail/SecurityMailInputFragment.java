/*
 * Collects an email address for the secure-mail flows and sends it to the server through a
 * MailVerifyTask. onCreateView reads the current step from the inherited state: its value picks
 * the back target, its text fills the title, and its stepCode picks the hint and tips shown and,
 * on submit, which MailVerifyTask variant is built. A submitted address is trimmed, checked with
 * isValidEmail, stored into a new loginData and sent with the saved account's uid and token.
 * Success moves on through navigateNext; every other callback outcome dismisses the loading dialog
 * and, while the activity is alive, posts a page event or shows an error dialog.
 */
package com.netease.mpay.oversea.securemail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.net.response.SendMailCodeResult;
import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.safemail.request.MailVerifyTask;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.ui.PageEvent;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TouchHelper;

public class SecurityMailInputFragment extends BasePage {
    
    /**
     * Login info of the saved account for the configured game; it can be null, in which case empty
     * strings are sent as uid and token.
     */
    private LoginInfo accountInfo;
    /**
     * Stays null until onCreateView runs, which is why onTouchEvent checks it before use.
     */
    private EditText emailInput;
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Pans the window instead of resizing it and keeps the soft keyboard hidden when the page
        // opens, so it only appears once the field is tapped.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        accountInfo = (new AccountLoader(activity, GlobalState.getConfig().getGameId()).accounts()).getLoginInfo();
        View view = InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__security_mail_input, viewGroup, false);
        ImageView backImg = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_back));
        backImg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Only "home" and "switch" are honoured as back targets; a null step, null
                // back target or any other value falls back to "security_email".
                if (SecurityMailInputFragment.this.state == null || SecurityMailInputFragment.this.state.value == null || (!SecurityMailInputFragment.this.state.value.equals("home") && !SecurityMailInputFragment.this.state.value.equals("switch"))) {
                    SecurityMailInputFragment.this.pageNavigator.backTo("security_email");
                } else {
                    SecurityMailInputFragment.this.pageNavigator.backTo(SecurityMailInputFragment.this.state.value);
                }
            }
        });
        // The click listener is still attached, but with no back target the button is removed from
        // the layout, so the user cannot leave this way.
        if (TextUtils.isEmpty(state.value)) {
            backImg.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_title))).setText(state.text);
        final TextView tips = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__tips));
        this.emailInput = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__mail_input));
        StringBuilder sb;
        // Only codes 101, 113, 111, 121 and 131 set a hint and tips here; any other code,
        // including 112 which the submit switch accepts, keeps whatever the layout defines.
        switch (state.stepCode) {
            case 101:
                this.emailInput.setHint(InitManager.getInstance().resolveId(R.string.netease_mpay_oversea__safe_mail_setting_hint));
                sb = new StringBuilder();
                sb.append(activity.getString(R.string.netease_mpay_oversea__safe_mail_setting_tips));
                sb.append("\n");
                sb.append(activity.getString(R.string.netease_mpay_oversea__safe_mail_promise));
                tips.setText(sb.toString());
                break;
            case 113:
                this.emailInput.setHint(InitManager.getInstance().resolveId(R.string.netease_mpay_oversea__safe_mail_new_hint));
                sb = new StringBuilder();
                sb.append(activity.getString(R.string.netease_mpay_oversea__safe_mail_setting_tips));
                sb.append("\n");
                sb.append(activity.getString(R.string.netease_mpay_oversea__safe_mail_promise));
                tips.setText(sb.toString());
                break;
            case 111:
                this.emailInput.setHint(activity.getString(R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                tips.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_edit_email_tips));
                break;
            case 121:
                this.emailInput.setHint(InitManager.getInstance().resolveId(R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                sb = new StringBuilder();
                // A server bind state of 0 selects the plain retrieving tips; any other value
                // selects the variant with bind tips.
                sb.append(activity.getString(GlobalState.getServerConfig().getBindState() == 0 ? R.string.netease_mpay_oversea__safe_mail_retrieving_tips : R.string.netease_mpay_oversea__safe_mail_retrieving_with_bind_tips));
                tips.setText(sb.toString());
                break;
            case 131:
                this.emailInput.setHint(activity.getString(R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                tips.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_unbind_email_tips));
                break;
        }
        final TextView clearView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__delete));
        // Starts hidden because the field is empty; the TextWatcher below shows it once there is
        // text.
        clearView.setVisibility(View.GONE);
        clearView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                SecurityMailInputFragment.this.emailInput.setText("");
            }
        });
        view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__positive_button)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                String inputText = SecurityMailInputFragment.this.emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(inputText)) {
                    // The hint doubles as the error message, so the prompt for an empty field
                    // matches the step's wording.
                    DialogHelper.ErrorDialog.build(SecurityMailInputFragment.this.activity, SecurityMailInputFragment.this.emailInput.getHint().toString()).show();
                    return;
                }
                else if (SecurityMailInputFragment.isValidEmail(inputText)) {
                    // loginData is rebuilt with the trimmed input before the request is built,
                    // because the switch below reads loginData.email; skipping this would send the
                    // previous email. Launch mode and page tag are carried over unchanged.
                    loginData = new TransmissionData.LoginData(loginData.launchMode, inputText, loginData.getPageTag());
                    // Every path from here dismisses this dialog: each callback does so first, and
                    // the default branch below does so before returning without a request.
                    LoadingDialog.getInstance().show(activity);
                    MailVerifyTask task = (new MailVerifyTask(activity, GlobalState.getConfig().getGameId(),
                            accountInfo != null ? accountInfo.uid : "",
                            accountInfo != null ? accountInfo.token : "",
                            (new RequestCallback<SendMailCodeResult>(activity, GlobalState.getConfig().getGameId(), loginData.launchMode) {
                                @Override
                                public void onSuccess(SendMailCodeResult sendMailCodeResult) {
                                    // The next page is chosen by SafeMailItems.nextStep from the
                                    // current type and loginData; see navigateNext.
                                    LoadingDialog.getInstance().dismiss();
                                    SecurityMailInputFragment.this.navigateNext();
                                }

                                @Override
                                public void onFailure(ErrorInfo errorInfo) {
                                    LoadingDialog.getInstance().dismiss();
                                    // The callback can arrive after the user has left; posting
                                    // events or dialogs to a finishing activity is skipped.
                                    if (SecurityMailInputFragment.this.activity != null && !SecurityMailInputFragment.this.activity.isFinishing()) {
                                        eventHandler.post(new PageEvent.Failure(loginData.launchMode, errorInfo), loginData.getPageTag());
                                    }
                                }

                                @Override
                                public void onPopup(int popupType, ErrorInfo errorInfo) {
                                    LoadingDialog.getInstance().dismiss();
                                    if (SecurityMailInputFragment.this.activity != null && !SecurityMailInputFragment.this.activity.isFinishing()) {
                                        DialogHelper.ErrorDialog.build(SecurityMailInputFragment.this.activity, errorInfo, new DialogHelper.ErrorDialogListener() {
                                            @Override
                                            public void onClose() {
                                            }
                                        }).show();
                                    }
                                }
                                
                                @Override
                                public void onLoginResult(String state, ServerError serverError) {
                                    LoadingDialog.getInstance().dismiss();
                                    if (SecurityMailInputFragment.this.activity != null && !SecurityMailInputFragment.this.activity.isFinishing()) {
                                        // The server error is marked as a guest account before it
                                        // is forwarded as a success event.
                                        serverError.accountType = AccountType.GUEST;
                                        eventHandler.post(new PageEvent.Success(loginData.launchMode, state, serverError), loginData.getPageTag());
                                    }
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    LoadingDialog.getInstance().dismiss();
                                    if (SecurityMailInputFragment.this.activity != null && !SecurityMailInputFragment.this.activity.isFinishing()) {
                                        eventHandler.post(new PageEvent.Failure(loginData.launchMode, errorInfo), loginData.getPageTag());
                                    }
                                }
                            })));
                    MailVerifyTask request = null;
                    // Codes 111 and 112 both verify the old mail. Any code not listed sends
                    // nothing and just closes the loading dialog, so request is never null when
                    // execute runs.
                    switch (state.stepCode) {
                        case 101:
                            request = task.withBindMail(loginData.email);
                            break;
                        case 111:
                            request = task.withOldMail(loginData.email);
                            break;
                        case 112:
                            request = task.withOldMail(loginData.email);
                            break;
                        case 113:
                            request = task.withNewMail(loginData.email);
                            break;
                        case 121:
                            request = task.withRetrieveMail(loginData.email);
                            break;
                        case 131:
                            request = task.withUnbindMail(loginData.email);
                            break;
                        default:
                            LoadingDialog.getInstance().dismiss();
                            return;
                    }
                    request.execute();
                }
                else {
                    DialogHelper.ErrorDialog.build(SecurityMailInputFragment.this.activity, SecurityMailInputFragment.this.activity.getString(InitManager.getInstance().resolveId(R.string.netease_mpay_oversea__safe_mail_format_error))).show();
                }
            }
        });
        this.emailInput.addTextChangedListener(new TextWatcher() {
            
            // Keeps the clear button in step with the field: visible for any non-empty text,
            // hidden when empty, including after it clears the field itself.
            private void updateClearVisibility(String text) {
                if (!TextUtils.isEmpty(text)) {
                    clearView.setVisibility(View.VISIBLE);
                }
                else {
                    clearView.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is treated as empty text, which hides the clear button.
                updateClearVisibility(editable != null ? editable.toString() : "");
            }
            
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        return view;
    }
    
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        try {
            return email.matches("(^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$)");
        } catch (Exception e) {
            // A failing pattern check does not block the input
            return true;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent motionEvent) {
        // Only the initial press is checked, so the keyboard hides as soon as a touch begins
        // outside the email field rather than at its end.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.emailInput == null) {
                return;
            }
            if (TouchHelper.isTouchOutside(this.emailInput, motionEvent)) {
                TouchHelper.hideKeyboard(this.activity);
            }
        }
    }

    /**
     * Picks the next page from the current step and loginData, which by now holds the submitted
     * email; a null result leaves the user on this page.
     */
    private void navigateNext() {
        Step nextPage = SafeMailItems.nextStep(state, loginData);
        if (nextPage == null) {
            return;
        }
        // The next step is marked with replaceCurrent before the navigator opens it.
        nextPage.replaceCurrent = true;
        pageNavigator.open(nextPage);
    }
}
