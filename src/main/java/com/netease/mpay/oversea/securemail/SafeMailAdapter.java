/*
 * Shows a list of Step entries in a RecyclerView: each row is a padded TextView built in code and
 * bound to one step's text. A tap hands that step back to its own listener. The adapter keeps the
 * caller's list by reference, so the adapter must be notified after the list changes.
 */
package com.netease.mpay.oversea.securemail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ui.step.Step;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

/**
 * The rows of the safe mail list: one per step, showing its text; a tap goes to the step's
 * listener.
 */
public class SafeMailAdapter extends RecyclerView.Adapter<SafeMailAdapter.ItemHolder> {
    private final Context context;
    private final ArrayList<Step> items;

    public SafeMailAdapter(Context context, ArrayList<Step> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // The padding on all four sides is three times the padding_4 dimension.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_4) * 3;
        row.setPadding(padding, padding, padding, padding);
        // A full-width row makes the whole line take taps, not just the text.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(row);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final Step step = items.get(position);
        holder.text.setText(step.text);
        // The listener is set on every bind because holders are reused for other positions. The
        // final step captured here ties each tap to the step bound last.
        holder.text.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                step.listener.onItemClick(step);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ItemHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
