/*
 * Registers a ComponentCallbacks on the application context that tells a Listener whether the
 * screen is landscape. create builds and registers it, and release unregisters it; until then
 * every configuration change reaches the listener.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/** Tells its listener each time the screen turns, until it is released. */
public class OrientationHelper implements ComponentCallbacks {

    public interface Listener {
        void onChanged(boolean isLandscape);
    }

    private final Activity activity;
    private final Listener listener;

    private OrientationHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static OrientationHelper create(Activity activity, Listener listener) {
        OrientationHelper helper = new OrientationHelper(activity, listener);
        // The helper is registered on the application context, not the activity, so release on
        // this same helper is the only thing that stops the calls.
        activity.getApplicationContext().registerComponentCallbacks(helper);
        return helper;
    }

    public void release() {
        activity.getApplicationContext().unregisterComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This fires on any configuration change, not only a turn. A locale change in portrait
        // reports false again, so the listener may hear the same value twice.
        listener.onChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onLowMemory() {
    }
}
