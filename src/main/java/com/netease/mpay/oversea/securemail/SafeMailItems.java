/*
 * Creates the steps of four safe mail flows and defines how each flow advances. The create*Step
 * methods build the entry steps the fragment lists, each pairing a code with a StepItem and a
 * click listener. nextStep then produces the following step from a step's code until it returns
 * null. The flows run setting 101, 102, 103; edit 111 to 115; retrieve 121, 122; and unbind 131,
 * 132, 133. isValidState accepts exactly these codes.
 */
package com.netease.mpay.oversea.securemail;

import android.content.Context;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.ui.step.StepItem;

public class SafeMailItems {
    private static StepItem buildSettingItem(Context context) {
        return createItem("setting", "security_email", context.getString(R.string.netease_mpay_oversea__safe_mail_setting), 101);
    }

    private static StepItem buildEditItem(Context context) {
        return createItem("modify", "security_email", context.getString(R.string.netease_mpay_oversea__safe_mail_edit), 111);
    }

    private static StepItem buildUnbindItem(Context context) {
        return createItem("unbind", "security_email", context.getString(R.string.netease_mpay_oversea__safe_mail_unbind), 121);
    }

    private static StepItem buildRetrieveItem(Context context) {
        return createItem("restore_account", "security_email", context.getString(R.string.netease_mpay_oversea__safe_mail_retrieving), 121);
    }

    /**
     * Every item gets the same fixed trailing arguments; callers vary only page, value, text and
     * outAction.
     */
    private static StepItem createItem(String page, String value, String text, int outAction) {
        return new StepItem(page, value, outAction, text
                , 1, 2, "", "", "", "", "", true);
    }

    /**
     * For example, security_email gives 100 and restore_account gives 121, while any other string,
     * null included, gives 0.
     */
    public static int codeForType(String page) {
        if (null != page && page.equals("security_email")) {
            return 100;
        }
        if (null != page && page.equals("restore_account")) {
            return 121;
        }
        return 0;
    }

    /**
     * True exactly for the codes nextStep handles: 101 to 103, 111 to 115, 121 to 122 and 131 to
     * 133. For example, 104, 116 and 0 give false.
     */
    public static boolean isValidState(int state) {
        switch (state) {
            case 101:
            case 102:
                return true;
            case 103:
                return true;
            default:
                break;
        }
        switch (state) {
            case 111:
            case 112:
            case 113:
            case 114:
                return true;
            case 115:
                return true;
            default:
                break;
        }
        switch (state) {
            case 121:
                return true;
            case 122:
                return true;
            default:
                break;
        }
        switch (state) {
            case 131:
            case 132:
                return true;
            case 133:
                return true;
            default:
                return false;
        }
    }

    static Step createSettingStep(Context context, LoginData data, Step.OnItemClickListener listener) {
        Step step = new Step(101, buildSettingItem(context), data);
        // The listener is set after construction; the fragment uses it to route a click on this
        // item.
        step.listener = listener;
        return step;
    }

    static Step createEditStep(Context context, LoginData data, Step.OnItemClickListener listener) {
        Step step = new Step(111, buildEditItem(context), data);
        step.listener = listener;
        return step;
    }

    public static Step createRetrieveStep(Context context, LoginData data, Step.OnItemClickListener listener) {
        Step step = new Step(121, buildRetrieveItem(context), data);
        step.listener = listener;
        return step;
    }

    static Step createUnbindStep(Context context, LoginData data, Step.OnItemClickListener listener) {
        Step step = new Step(131, buildUnbindItem(context), data);
        step.listener = listener;
        return step;
    }

    // Returns the step that follows the given one, or null when the flow ends.
    static Step nextStep(Step step, LoginData data) {
        switch (step.stepCode) {
            case 101:
                // Follow-up items all use outAction 0 and copy value and text from the step
                // before, so a whole flow keeps the label of its entry step.
                StepItem item = createItem("security_input_code", step.value, step.text, 0);
                return new Step(102, item, data);
            case 102:
                // The account-updated flag is raised while building the result step after the last
                // code step of the setting, edit and unbind flows (102, 114, 132); the retrieve
                // flow never raises it.
                GlobalState.getRuntime().setAccountUpdated(true);
                item = createItem("security_result", step.value, step.text, 0);
                return new Step(103, item, data);
            // The edit flow places a mail input between two code steps: 112 and 114 use
            // security_input_code, and 113 uses security_input_mail.
            case 111:
                item = createItem("security_input_code", step.value, step.text, 0);
                return new Step(112, item, data);
            case 112:
                item = createItem("security_input_mail", step.value, step.text, 0);
                return new Step(113, item, data);
            case 113:
                item = createItem("security_input_code", step.value, step.text, 0);
                return new Step(114, item, data);
            case 114:
                GlobalState.getRuntime().setAccountUpdated(true);
                item = createItem("security_result", step.value, step.text, 0);
                return new Step(115, item, data);
            case 115:
                // Terminal codes 115, 122 and 133 fall through to the final return null, and
                // unknown codes return null through default.
                break;
            case 121:
                item = createItem("security_input_code", step.value, step.text, 0);
                return new Step(122, item, data);
            case 122:
                break;
            case 131:
                item = createItem("security_input_code", step.value, step.text, 0);
                return new Step(132, item, data);
            case 132:
                GlobalState.getRuntime().setAccountUpdated(true);
                item = createItem("security_result", step.value, step.text, 0);
                return new Step(133, item, data);
            case 133:
                break;
            default:
                return null;
        }
        return null;
    }
}
