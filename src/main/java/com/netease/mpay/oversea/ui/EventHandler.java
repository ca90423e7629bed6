/*
 * Hands each page event its own handle call, with the activity, the navigator and the flow's page
 * tag. Whether the flow ends or continues is therefore decided in each event's handle.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;

import com.netease.mpay.oversea.ui.page.PageNavigator;

/**
 * Takes what the pages of a flow report and ends or carries on the flow whose page tag it is.
 */
public class EventHandler {
    private final Activity activity;
    private final PageNavigator navigator;

    public EventHandler(Activity activity, PageNavigator navigator) {
        this.activity = activity;
        this.navigator = navigator;
    }

    /**
     * Calls handle directly, on the caller's thread.
     */
    public void post(PageEvent event, String pageTag) {
        event.handle(activity, navigator, pageTag);
    }
}
