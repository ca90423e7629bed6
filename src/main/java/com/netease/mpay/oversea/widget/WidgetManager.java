/*
 * Singleton that holds the game activity weakly and pushes the configured sound volume onto that
 * activity's whole view tree.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.state.GlobalState;

import java.lang.ref.WeakReference;

/**
 * The game activity the SDK is attached to. The sound volume the game sets applies to its views:
 * at volume 0 their click sounds are off.
 */
public class WidgetManager {
    private static final WidgetManager instance = new WidgetManager();

    private WeakReference<Activity> activity = new WeakReference<>(null);

    public static WidgetManager getInstance() {
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
        // The volume is applied at once on attach; later volume changes take effect only through
        // refreshVolume.
        refreshVolume();
    }

    public void refreshVolume() {
        Activity attached = activity.get();
        // Does nothing before attach or once the activity has been collected. Any volume above 0
        // enables sound, and 0 or less disables it.
        if (attached != null && attached.getWindow() != null) {
            applySound(attached.getWindow().getDecorView(), GlobalState.getConfig().getSoundVolume() > 0);
        }
    }

    /**
     * Walks the whole tree from the decor view. Views added later keep their own setting until the
     * next refresh.
     */
    private static void applySound(View view, boolean enabled) {
        view.setSoundEffectsEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applySound(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }
}
