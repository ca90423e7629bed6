/*
 * Collects an email address, checks its format, asks the user to confirm it in a dialog, and then
 * sends it in a verify request. onCreateView wires the views: the delete button follows the
 * field's text, the close button posts a result event, and the confirm button validates the
 * address and calls showEmailConfirm. Choosing confirm in that dialog calls submitEmail, which
 * shows the loading dialog and, on success, hides it and passes the parsed response to
 * pageCallback. onTouchEvent hides the keyboard when a tap lands outside the email region.
 */
package com.netease.mpay.oversea.region;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.common.text.StringUtils;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.ui.PageEvent;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.verify.ResultParser;
import com.netease.mpay.oversea.verify.request.VerifyCallback;
import com.netease.mpay.oversea.verify.request.VerifyRequest;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TouchHelper;

public class EmailInputFragment extends BasePage {

    /**
     * Its bounds decide whether a tap counts as outside in onTouchEvent; it is set in
     * onCreateView.
     */
    private View emailRegion;
    private EditText emailInput;

    /**
     * Puts the email into the prompt and highlights it there; if highlighting throws, the plain
     * prompt is shown instead.
     */
    private void showEmailConfirm(final String email) {
        String message = activity.getString(R.string.netease_mpay_oversea__lvu_email_confirm_tips, email);

        int highlightColor = InitManager.getInstance().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
        CharSequence messageSpan;
        try {
            // The color and text arrays are paired by index, so this one color applies to the one
            // email substring.
            messageSpan = StringUtils.highlight(message, new int[]{highlightColor}, new String[]{email});
        } catch (Exception ex) {
            ex.printStackTrace();
            messageSpan = message;
        }

        String leftButton = activity.getString(R.string.netease_mpay_oversea__lvu_cancel);
        String rightButton = activity.getString(R.string.netease_mpay_oversea__lvu_confirm);
        // The confirm label and its action come before the cancel ones; cancel only closes the
        // dialog and sends nothing.
        DialogHelper.ErrorDialog.create(activity,
                messageSpan,
                rightButton,
                (dialog, which) -> submitEmail(email),
                leftButton,
                (dialog, which) -> {
                }).show();
    }

    /**
     * The shared loading dialog opened here is dismissed in onSuccess, which parses the response
     * with the login uid before handing it to pageCallback.
     */
    private void submitEmail(String email) {
        LoadingDialog.getInstance().show(activity);
        new VerifyRequest(activity, new VerifyCallback(activity, eventHandler, state) {

            @Override
            public void onSuccess(String response) {
                LoadingDialog.getInstance().dismiss();
                pageCallback.onResult(ResultParser.parse(response, loginInfo.uid, activity));
            }
        }).withEmail(email).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__lvu_input_email, container, false);

        emailRegion = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_email_region));
        emailInput = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_email));
        TextView emailDelete = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_email_delete));
        View closeView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_close));
        if (closeView != null) {
            closeView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Closing reports through eventHandler, tagged with the current step code and
                    // page tag, rather than through pageCallback.
                    eventHandler.post(new PageEvent.Result(state.stepCode, new ErrorInfo(10010, ""), 1), loginData.getPageTag());
                }
            });
        }
        if (emailInput != null) {
            emailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The delete button shows only while the field holds text, so emptying the
                    // field hides it again.
                    if (emailDelete != null) {
                        emailDelete.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }
        // Starts hidden; the watcher above shows it once text is typed.
        emailDelete.setVisibility(View.GONE);
        emailDelete.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (emailInput != null) {
                    emailInput.setText("");
                }
            }
        });
        View confirmButton = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__positive_button));
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    String email = emailInput.getText().toString();
                    // Empty or badly formed input only shows a toast, so neither the dialog nor
                    // the request is reached.
                    if (TextUtils.isEmpty(email) || !StringUtils.isValidEmail(email)) {
                        showToast(activity.getString(R.string.netease_mpay_oversea__safe_mail_format_error));
                        return;
                    }

                    showEmailConfirm(email);
                }
            });
        }
        return view;
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        // Only press-down is handled, so one tap hides the keyboard at most once.
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        // A null field means the view has not been built yet, so there is nothing to hide the
        // keyboard for.
        if (emailInput == null) {
            return;
        }

        // hide the keyboard when the touch lands outside the email area
        if (!TouchHelper.isTouchOutside(emailRegion, ev)) {
            return;
        }
        TouchHelper.hideKeyboard(activity);
    }
}
