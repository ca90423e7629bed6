/*
 * Debounces clicks on behalf of subclasses, which implement onSafeClick instead of onClick.
 */
package com.netease.mpay.oversea.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click coming within half a second of the one it took.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long INTERVAL = 500;
    private long lastClick;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Example: with clicks at 1000, 1300 and 1600 ms, the first runs and 1300 is dropped. 1600
        // then runs, because a dropped click does not move lastClick. A lastClick of 0 always lets
        // the first click through.
        if (lastClick != 0 && now - lastClick < INTERVAL) {
            return;
        }
        lastClick = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
