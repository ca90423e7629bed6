/*
 * Rebuilds the flow's TransmissionData from the intent, asks it for its page, and forwards the
 * activity's events to that page. The page sees touch and key events before normal dispatch, may
 * take back presses, and is destroyed before the activity.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.netease.mpay.oversea.init.InitManager;

/**
 * The SDK's one activity. It shows the ActivityPage of the TransmissionData in its intent's Bundle
 * "data" and hands that page its life cycle, back, touch and key events.
 */
public class SdkActivity extends Activity {
    private ActivityPage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the page is created, since pages resolve their resource ids through
        // InitManager.
        InitManager.getInstance().init(this);
        Bundle extra = getIntent().getBundleExtra("data");
        // Without the app's class loader, the Bundle could not unmarshal the SDK's
        // TransmissionData subclasses.
        extra.setClassLoader(getClassLoader());
        TransmissionData data = extra.getParcelable("data");
        page = data.createPage(this);
        page.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The page returns true when it took care of the back press itself.
        if (!page.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The page only observes the event: dispatch then goes on as usual whatever it does.
        page.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        page.onKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        page.onDestroy();
        super.onDestroy();
    }
}
