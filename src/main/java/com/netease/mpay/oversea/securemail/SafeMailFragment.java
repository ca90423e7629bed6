/*
 * Builds the safe mail home page: a title bar with a back button, a line showing the current safe
 * mail, and a vertical list of steps. onCreateView reads the current login once, and that single
 * read decides both whether the mail line is shown and which steps are listed. A click on a step
 * hands it to pageNavigator.open. The retrieve step is the exception: it first passes through
 * handleItemClick, so that GuestUpgradeHelper can check a guest account.
 */
package com.netease.mpay.oversea.securemail;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.AccountType;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.ui.GuestUpgradeHelper;
import com.netease.mpay.oversea.ui.list.SpaceItemDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

/**
 * Lists the safe mail actions for the account read when the view is created: set or edit, retrieve,
 * and unbind only when a safe mail exists.
 */
public class SafeMailFragment extends BasePage {
    private RecyclerView itemList;
    private SafeMailAdapter adapter;
    /**
     * Snapshot taken in onCreateView and not refreshed while the view exists; it is null when no
     * login is stored.
     */
    private LoginInfo        account;

    // Guest accounts go through the guest check before the step opens.
    private void handleItemClick(Step item) {
        // Only the retrieve step routes through here; the other steps open directly. account is the
        // value captured in onCreateView, so a null account skips the guest check.
        if (account != null && AccountType.GUEST == account.accountType) {
            // The loading dialog shown here is dismissed first in each of the three callbacks.
            LoadingDialog.getInstance().show(activity);
            new GuestUpgradeHelper().check(activity, GlobalState.getConfig().getGameId(), account, new GuestUpgradeHelper.Callback() {
                @Override
                public void onCancel() {
                    LoadingDialog.getInstance().dismiss();
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    LoadingDialog.getInstance().dismiss();
                    // The error dialog is shown only when activity is non-null and not finishing;
                    // otherwise the error is dropped once the loading dialog closes.
                    if (activity != null && !activity.isFinishing()) {
                        DialogHelper.ErrorDialog.build(activity, errorInfo, new DialogHelper.ErrorDialogListener() {
                            @Override
                            public void onClose() {
                            }
                        }).show();
                    }
                }

                @Override
                public void onSuccess() {
                    LoadingDialog.getInstance().dismiss();
                    // Only a successful check opens the step; a cancel just closes the loading
                    // dialog.
                    navigateTo(item);
                }
            });
        } else {
            navigateTo(item);
        }
    }

    private void navigateTo(Step item) {
        // Every listener on this page ends here, either directly or after the guest check.
        pageNavigator.open(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountLoader loader = new AccountLoader(activity, GlobalState.getConfig().getGameId());
        // This is read before inflating because the branch below uses it to choose the first step
        // and the current mail text.
        account = loader.accounts().getLoginInfo();
        View view = InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__security_mail_home, container, false);
        ImageView imageView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_back));
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                pageNavigator.back();
            }
        });
        TextView titleBar = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_title));
        titleBar.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail));

        TextView safeMail = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__safe_mail));
        ArrayList<Step> items = new ArrayList<>();
        Step item;
        // A null account and an account whose safeMail is empty take the same path: the mail line
        // is hidden and the setting step comes first.
        if (null != account && !TextUtils.isEmpty(account.safeMail)) {
            safeMail.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_current, account.safeMail));
            item = SafeMailItems.createEditStep(activity, loginData, new Step.OnItemClickListener() {
                @Override
                public void onItemClick(Step item) {
                    navigateTo(item);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden line takes no space above the list.
            safeMail.setVisibility(View.GONE);
            item = SafeMailItems.createSettingStep(activity, loginData, new Step.OnItemClickListener() {
                @Override
                public void onItemClick(Step item) {
                    navigateTo(item);
                }
            });
        }
        // Items are shown in insertion order: set or edit first, then retrieve, then unbind.
        items.add(item);
        // The retrieve step is listed in both cases, so a login without a safe mail gets two items
        // (setting, retrieve) and one with a safe mail gets three.
        items.add(SafeMailItems.createRetrieveStep(activity, loginData, new Step.OnItemClickListener() {
            @Override
            public void onItemClick(Step item) {
                handleItemClick(item);
            }
        }));
        // Unbind is listed only under the same condition as the edit step.
        if (null != account && !TextUtils.isEmpty(account.safeMail)) {
            items.add(SafeMailItems.createUnbindStep(activity, loginData, new Step.OnItemClickListener() {
                @Override
                public void onItemClick(Step item) {
                    navigateTo(item);
                }
            }));
        }

        itemList = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__safe_mail_items));
        itemList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The same pixel spacing is passed for both gaps of the vertical decoration.
        int spacing = activity.getResources().getDimensionPixelSize(InitManager.getInstance().resolveId(R.dimen.netease_mpay_oversea__padding_4));
        itemList.addItemDecoration(new SpaceItemDecoration(LinearLayoutManager.VERTICAL, spacing, spacing));
        // The list is complete when handed to the adapter, so a changed safe mail shows up only
        // when the view is created again.
        adapter = new SafeMailAdapter(activity, items);
        itemList.setAdapter(adapter);
        return view;
    }
}
