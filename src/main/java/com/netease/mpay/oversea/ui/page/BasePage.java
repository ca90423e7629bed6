/*
 * Base of every page the navigator shows. A page builds its view in onCreateView from the fields
 * the navigator injected, and it receives touch and key events only while it is the navigator's
 * current page.
 */
package com.netease.mpay.oversea.ui.page;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.netease.mpay.oversea.ui.EventHandler;
import com.netease.mpay.oversea.ui.TransmissionData.LoginData;
import com.netease.mpay.oversea.ui.step.Step;

/**
 * A page of a flow, shown by the PageNavigator in the SDK's activity. The navigator makes a new
 * page object each time its step is shown and fills these fields before onCreateView.
 */
public abstract class BasePage {
    protected Activity activity;
    // The step this page shows: its code, title (text), back target (value) and kept state.
    protected Step state;
    /**
     * Taken from the step, not from the navigator, so each step can carry its own flow data.
     */
    protected LoginData loginData;
    protected PageNavigator pageNavigator;
    /**
     * One handler shared by all pages of the same navigator.
     */
    protected EventHandler eventHandler;

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onTouchEvent(MotionEvent event) {
    }

    public void onKeyEvent(KeyEvent event) {
    }

    /**
     * Needs activity, which stays null until the navigator fills the fields, so this cannot be
     * used from a page's constructor.
     */
    protected void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
