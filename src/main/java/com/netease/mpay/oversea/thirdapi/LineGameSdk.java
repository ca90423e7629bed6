/*
 * Signs in to Line and stores the result in LineGameSession. The session's account is replaced
 * even when sign-in gives null.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;

import com.netease.mpay.oversea.LineGameSession;

import line.LineGame;

/**
 * Signs in to the Line game SDK and keeps its account in LineGameSession.
 */
public class LineGameSdk {

    public static boolean initLineGame(Activity activity) {
        String account = LineGame.signIn(activity);
        LineGameSession.getInstance().setAccount(account);
        // True only when sign-in returned an account.
        return account != null;
    }
}
