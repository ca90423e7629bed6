/*
 * Shows the closing page of a secure-mail flow: the title comes from the step text, the tip is
 * chosen by the step code, and the only button returns to the "security_email" page.
 */
package com.netease.mpay.oversea.securemail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class SecurityMailResultFragment extends BasePage {
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__security_mail_result, viewGroup, false);
        ((TextView) view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_title))).setText(state.text);
        TextView tips = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__tips));
        // Only codes 103, 115 and 133 set a tip; any other code keeps the text defined by the
        // layout.
        switch (state.stepCode) {
            case 103:
                tips.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_setting_success));
                break;
            case 115:
                tips.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_edit_success));
                break;
            case 133:
                tips.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_unbind_success));
                break;
        }
        view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__positive_button)).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Always returns to "security_email", whatever back target the step carries.
                SecurityMailResultFragment.this.pageNavigator.backTo("security_email");
            }
        });
        return view;
    }
}
