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
import com.netease.mpay.oversea.data.AccountLoader;
import com.netease.mpay.oversea.data.model.AccountInfo2;
import com.netease.mpay.oversea.data.model.AccountType;
import com.netease.mpay.oversea.global.GlobalState;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.ui.GuestUpgradeHelper;
import com.netease.mpay.oversea.ui.list.SpaceItemDecoration;
import com.netease.mpay.oversea.ui.step.StepFragment;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;

import java.util.ArrayList;

/**
 * Lists the safe mail actions for the account read when the view is created: set or edit, unbind,
 * and retrieve only when a safe mail exists.
 */
public class SafeMailFragment extends StepFragment {
    private RecyclerView itemList;
    private SafeMailAdapter adapter;
    private AccountInfo2     account;

    // Guest accounts go through the guest check before the step opens.
    private void handleItemClick(com.netease.mpay.oversea.ui.step.Step item) {
        // Only the unbind step routes through here; the other steps open directly. account is the
        // value captured in createContentView, so a null account skips the guest check.
        if (account != null && AccountType.GUEST == account.accountType) {
            // Every callback below dismisses this dialog, so any new callback path must dismiss it
            // too.
            LoadingDialog.getInstance().show(activity);
            new GuestUpgradeHelper().check(activity, GlobalState.getInstance().getPrivateKey(), loginData.userId, account, new GuestUpgradeHelper.Callback() {
                @Override
                public void onCancel() {
                    LoadingDialog.getInstance().dismiss();
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    LoadingDialog.getInstance().dismiss();
                    // The callback can arrive after the activity is gone or finishing; the error
                    // dialog is then skipped.
                    if (activity != null && !activity.isFinishing()) {
                        DialogHelper.ErrorDialog.create(activity, errorInfo, new DialogHelper.ErrorDialogListener() {
                            // Confirming does nothing further; the step stays unopened after an
                            // error.
                            @Override
                            public void onConfirm() {
                            }
                        }).show();
                    }
                }

                @Override
                public void onSuccess() {
                    LoadingDialog.getInstance().dismiss();
                    // The step opens only after the guest check succeeds; a cancel leaves the user
                    // on this list.
                    navigateTo(item);
                }
            });
        } else {
            navigateTo(item);
        }
    }

    private void navigateTo(com.netease.mpay.oversea.ui.step.Step item) {
        navigator.open(item);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AccountLoader loader = new AccountLoader(activity, GlobalState.getInstance().getPrivateKey());
        account = loader.getAccountStore().getCurrentAccount();
        View view = com.netease.mpay.oversea.resource.InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__security_mail_home, container, false);
        ImageView imageView = (ImageView) view.findViewById(com.netease.mpay.oversea.resource.InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_back));
        imageView.setOnClickListener(new com.netease.mpay.oversea.widget.ClickHandler() {
            @Override
            protected void handleClick(View v) {
                navigator.goBack();
            }
        }.toListener());
        TextView titleBar = (TextView) view.findViewById(com.netease.mpay.oversea.resource.InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__title_bar_title));
        titleBar.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail));

        TextView safeMail = (TextView) view.findViewById(com.netease.mpay.oversea.resource.InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__safe_mail));
        ArrayList<com.netease.mpay.oversea.ui.step.Step> items = new ArrayList<>();
        com.netease.mpay.oversea.ui.step.Step item;
        // A null account is handled like one without a safe mail: the current-mail line is hidden
        // and the setting step is offered.
        if (null != account && !TextUtils.isEmpty(account.safeMail)) {
            safeMail.setText(activity.getString(R.string.netease_mpay_oversea__safe_mail_current, account.safeMail));
            item = SafeMailItems.createEditStep(activity, loginData, new com.netease.mpay.oversea.ui.step.Step.OnItemClickListener() {
                @Override
                public void onItemClick(com.netease.mpay.oversea.ui.step.Step item) {
                    navigateTo(item);
                }
            });
        } else {
            safeMail.setVisibility(View.GONE);
            item = SafeMailItems.createSettingStep(activity, loginData, new com.netease.mpay.oversea.ui.step.Step.OnItemClickListener() {
                @Override
                public void onItemClick(com.netease.mpay.oversea.ui.step.Step item) {
                    navigateTo(item);
                }
            });
        }
        // Items are shown in insertion order: set or edit first, then unbind, then retrieve.
        items.add(item);
        items.add(SafeMailItems.createUnbindStep(activity, loginData, new com.netease.mpay.oversea.ui.step.Step.OnItemClickListener() {
            @Override
            public void onItemClick(com.netease.mpay.oversea.ui.step.Step item) {
                handleItemClick(item);
            }
        }));
        // Retrieve is listed only under the same condition as the edit step.
        if (null != account && !TextUtils.isEmpty(account.safeMail)) {
            items.add(SafeMailItems.createRetrieveStep(activity, loginData, new com.netease.mpay.oversea.ui.step.Step.OnItemClickListener() {
                @Override
                public void onItemClick(com.netease.mpay.oversea.ui.step.Step item) {
                    navigateTo(item);
                }
            }));
        }

        itemList = (RecyclerView) view.findViewById(com.netease.mpay.oversea.resource.InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__safe_mail_items));
        itemList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The same pixel value is passed for both spacing arguments of the decoration.
        int decoration = activity.getResources().getDimensionPixelSize(com.netease.mpay.oversea.resource.InitManager.getInstance().resolveId(R.dimen.netease_mpay_oversea__padding_4));
        itemList.addItemDecoration(new SpaceItemDecoration(LinearLayoutManager.VERTICAL, decoration, decoration));
        adapter = new SafeMailAdapter(activity, items);
        itemList.setAdapter(adapter);
        return view;
    }
}
