/*
 * Holds a step's identity in final fields fixed at construction. It also holds mutable fields
 * (listener, replaceCurrent, countingDown, answer) that callers set afterwards and that persist
 * while the step stays on the navigator's stack.
 */
package com.netease.mpay.oversea.ui.step;

import com.netease.mpay.oversea.net.api.entity.ServerError;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;

/**
 * One page of a flow as the navigator keeps it: the page to show (by name), its step code, its
 * title (text), the page its back arrow returns to (value) and the flow's data. It outlives the
 * page's views, so a page rebuilt after going back finds its state here.
 */
public class Step {
    public final int stepCode;
    public final String page;
    public final String value;
    public final String text;
    public final LoginData loginData;
    /**
     * Neither constructor sets it, so it is null until assigned.
     */
    public OnItemClickListener listener;
    // Opening this step drops the step shown before it from the back stack.
    public boolean replaceCurrent;
    public boolean countingDown;
    // The login answer a verification step is for.
    public ServerError answer;

    public Step(int stepCode, StepItem item, LoginData loginData) {
        // Copies only page, value and text from the item; the item itself is not kept.
        this(stepCode, item.page, item.value, item.text, loginData);
    }

    public Step(int stepCode, String page, String value, String text, LoginData loginData) {
        this.stepCode = stepCode;
        this.page = page;
        this.value = value;
        this.text = text;
        this.loginData = loginData;
    }

    public interface OnItemClickListener {
        void onItemClick(Step step);
    }
}
