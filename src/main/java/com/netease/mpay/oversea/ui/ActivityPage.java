/*
 * Base of the pages the SDK's activity shows. It holds the activity and gives empty defaults for
 * every event except onCreate, so a subclass overrides only what it handles.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * What the SDK's activity shows for one TransmissionData; the activity hands it its life cycle,
 * back, touch and key events.
 */
public abstract class ActivityPage {
    protected final Activity activity;

    public ActivityPage(Activity activity) {
        this.activity = activity;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public void onDestroy() {
    }

    // Returns true when the page consumed the back press.
    public boolean onBackPressed() {
        // By default the back press is left to the activity.
        return false;
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public void onKeyEvent(KeyEvent event) {
    }
}
