/*
 * Static helpers for SDK windows: hit testing in screen coordinates, soft keyboard control, and
 * the full-screen dialog sequence of prepareShow, applyWindowStyle and finishShow.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TouchHelper {

    // True when the touch falls outside the view's bounds on screen.
    public static boolean isTouchOutside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        // Raw coordinates match getLocationOnScreen. For a view at x 100 with width 50, a touch at
        // 150 counts as inside and one at 150.5 as outside.
        return x < location[0] || x > location[0] + view.getWidth() || y < location[1] || y > location[1] + view.getHeight();
    }

    // A page title as the SDK's title bar shows it: trimmed, empty for none.
    public static String formatText(String text) {
        return text == null ? "" : text.trim();
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, EditText input) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request rather than a forced show; the input generally needs focus
        // first for the keyboard to appear.
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    // A dialog over the game shows without taking focus, so the game's full screen stays hidden of
    // the system bars; finishShow gives the dialog its focus back once it is shown.
    public static void prepareShow(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void applyWindowStyle(Window window) {
        // Hides the status and navigation bars and lays content out behind them. With
        // IMMERSIVE_STICKY, a swipe shows the bars briefly and they hide again on their own.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void finishShow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
