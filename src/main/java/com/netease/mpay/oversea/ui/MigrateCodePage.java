/*
 * Shows a form with one input for a migrate code and a confirm button. A click shows the loading
 * dialog and sends the game id with the trimmed code to MigrateCodeLoginRequest. The answer goes
 * to the inherited loginCallback().
 */
package com.netease.mpay.oversea.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.login.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;

/**
 * Takes a migrate code and logs in the account the server says it belongs to, as the login page
 * logs in.
 */
public class MigrateCodePage extends LoginUi {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below search page, so they must come after inflate.
        inflate(R.layout.netease_mpay_oversea__migrate_code, container);
        final EditText code = page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__migrate_code_input));
        page.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__positive_button)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                LoadingDialog.getInstance().show(activity);
                // The code is trimmed, so spaces around it never reach the server. An empty field
                // is still sent, as an empty code.
                new MigrateCodeLoginRequest(activity, GlobalState.getConfig().getGameId(), code.getText().toString().trim(),
                        loginCallback()).execute();
            }
        });
        return page;
    }
}
