/*
 * Keeps one account string in a process-wide singleton: getInstance always returns the same
 * object, and the account stays null until setAccount, and again after clear.
 */
package com.netease.mpay.oversea;

/**
 * The Line account that initLineGame() found; cleared when the SDK's account logs out.
 */
public class LineGameSession {
    private static final LineGameSession instance = new LineGameSession();

    private String account;

    public static LineGameSession getInstance() {
        return instance;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void clear() {
        account = null;
    }
}
