package com.netease.mpay.oversea.ui;

import android.app.Activity;

/**
 * Takes what the pages of a flow report and ends or carries on the flow whose page tag it is.
 */
public class EventHandler {
    private final Activity activity;

    public EventHandler(Activity activity) {
        this.activity = activity;
    }

    public void post(PageEvent event, String pageTag) {
        event.handle(activity, pageTag);
    }
}
