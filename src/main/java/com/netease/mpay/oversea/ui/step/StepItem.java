/*
 * Carries the three values that Step's StepItem constructor copies: page name, back target and
 * title.
 */
package com.netease.mpay.oversea.ui.step;

/**
 * What a step shows: the page it opens, the page it goes back to, its title. The other
 * arguments are display settings that the SDK's pages don't read.
 */
public class StepItem {
    final String page;
    final String value;
    final String text;

    /**
     * Only page, value and text are stored; the other nine arguments are dropped on the spot.
     */
    public StepItem(String page, String value, int outAction, String text, int minLines, int maxLines,
                    String icon, String iconUrl, String link, String extra, String tag, boolean enabled) {
        this.page = page;
        this.value = value;
        this.text = text;
    }
}
