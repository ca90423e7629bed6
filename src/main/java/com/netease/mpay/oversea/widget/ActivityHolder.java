/*
 * Process-wide singleton that keeps one activity by weak reference; setActivity replaces the
 * previous one.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The activity that started the latest payment, held weakly. */
public class ActivityHolder {
    private static final ActivityHolder INSTANCE = new ActivityHolder();

    private WeakReference<Activity> activity = new WeakReference<>(null);

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Returns null before any set, or once the activity has been garbage collected, so callers
     * must check.
     */
    public Activity getActivity() {
        return activity.get();
    }
}
