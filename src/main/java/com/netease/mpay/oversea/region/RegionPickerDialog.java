/*
 * Bottom-aligned dialog that lets the user scroll a vertical list of regions and confirm one. The
 * caller's list is padded with spanCount empty items at both ends, so the top visible row index
 * currentPosition matches padded entry selectedPosition = currentPosition + spanCount, which is
 * the caller's entry at currentPosition. Scrolling updates both indices and the selected label,
 * and when scrolling stops or a hover leaves the list, it snaps back to currentPosition. Confirm
 * dismisses and hands the index and region to the listener.
 */
package com.netease.mpay.oversea.region;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TouchHelper;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;

public class RegionPickerDialog extends Dialog {
    private OnRegionSelectListener listener;
    private RecyclerView regionList;
    private TextView confirmButton;
    // Number of empty padding items placed before and after the real entries
    private static int spanCount = 2;
    private TextView selectedText;

    private ArrayList<RegionItem> regions;
    /**
     * Adapter index of the top visible row, and also the caller's index of the chosen region,
     * since the padding shifts every entry by spanCount.
     */
    private int currentPosition;
    /**
     * Index into the padded list, kept equal to currentPosition + spanCount; the constructor
     * replaces this initial value.
     */
    private int selectedPosition = spanCount;

    /**
     * current should be a valid index into the caller's list: with spanCount 3 and current 4,
     * selectedPosition is 7, the caller's entry 4, while an index past the end lands on padding or
     * out of range.
     */
    public RegionPickerDialog(@NonNull Context context, int current, ArrayList<RegionItem> regions, OnRegionSelectListener listener) {
        super(context);
        setCancelable(true);

        boolean isLand = context.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        spanCount = isLand ? 2 : 3;
        this.listener = listener;
        this.regions = new ArrayList<>();
        // Leading padding lets the first real entry sit spanCount rows below the top row; the
        // trailing padding lets the last entry reach the same place.
        for (int i = 0; i < spanCount; i++) {
            this.regions.add(new RegionItem("", ""));
        }

        this.regions.addAll(regions);

        for (int i = 0; i < spanCount; i++) {
            this.regions.add(new RegionItem("", ""));
        }

        this.currentPosition = current;
        selectedPosition = this.currentPosition + spanCount;
        Logger.log("currentPosition:" + this.currentPosition + ", selectedPosition:" + selectedPosition);
    }

    @Override
    public void show() {
        TouchHelper.prepareShow(getWindow());
        super.show();
        TouchHelper.applyWindowStyle(getWindow());
        TouchHelper.finishShow(getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature has to come before setContentView, which is called below.
            w.requestFeature(Window.FEATURE_NO_TITLE);
            TouchHelper.applyWindowStyle(w);
            w.setGravity(Gravity.BOTTOM);
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = InitManager.getInstance().getDimensionPixelSize(R.dimen.netease_mpay_oversea__lvu_region_panel_height) - 2;
            w.setLayout(width, height);
        }

        View container = InitManager.getInstance().inflate(getContext(), R.layout.netease_mpay_oversea__lvu_region_picker, null, false);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        regionList = container.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_region));
        regionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        confirmButton = container.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_region_confirm));
        selectedText = container.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_region_selected));
        // The label starts on the entry given to the constructor.
        selectedText.setText(regions.get(selectedPosition).name);

        // The resolved id is passed to setText(int), so it is read as a string resource.
        confirmButton.setText(InitManager.getInstance().resolveId(R.string.netease_mpay_oversea__lvu_confirm));
        RegionAdapter regionAdapter = new RegionAdapter(getContext(), regions);
        regionList.setAdapter(regionAdapter);

        regionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On stop the list glides back to the top-row index so rows line up, and
                // selectedPosition is derived again from currentPosition.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectedPosition = currentPosition + spanCount;
                    recyclerView.smoothScrollToPosition(currentPosition);
                    Logger.log("onScrollStateChanged,currentPosition:" + currentPosition + ",selectedPosition:" + selectedPosition);
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first attached child is the top visible row; with spanCount 3 and top row 5,
                // selectedPosition becomes 8 and the label shows the caller's entry 5.
                RecyclerView.LayoutParams lp = ((RecyclerView.LayoutParams) recyclerView.getChildAt(0).getLayoutParams());
                int position = lp.getViewAdapterPosition();
                Logger.log("position:" + position + ",currentPosition:" + currentPosition);
                if (position != currentPosition) {
                    currentPosition = position;
                    selectedPosition = currentPosition + spanCount;
                    selectedText.setText(regions.get(selectedPosition).name);
                }
            }
        });

        regionList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // Leaving the list with a hover also snaps it to currentPosition; returning false
                // leaves the event for other handlers.
                if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                    regionList.smoothScrollToPosition(currentPosition);
                    Logger.log("smoothScrollToPosition:" + currentPosition);
                }
                return false;
            }
        });

        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The dialog closes before the listener runs.
                dismiss();
                if (listener != null) {
                    listener.onRegionSelected(currentPosition, regions.get(selectedPosition));
                }
            }
        });

        // Brings the row at the initial index into view, so the list opens at the constructor's
        // selection.
        regionList.scrollToPosition(currentPosition);
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public RegionViewHolder(View view) {
            super(view);
            title = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_pop_title));
        }

        public void bind(RegionItem region) {
            title.setText(region.name);
        }
    }

    /**
     * Holds the same padded list object the dialog indexes into, so adapter positions and dialog
     * positions agree.
     */
    public static class RegionAdapter extends RecyclerView.Adapter {
        private ArrayList<RegionItem> items;
        private Context context;

        public RegionAdapter(Context context, ArrayList<RegionItem> regions) {
            this.items = regions;
            this.context = context;
        }

        /**
         * Every row uses the same layout; the view type is ignored.
         */
        public RegionViewHolder createItemHolder(ViewGroup parent, int type) {
            View view = InitManager.getInstance().inflate(context, R.layout.netease_mpay_oversea__lvu_region_item, parent, false);
            return new RegionViewHolder(view);
        }

        public void bindItemHolder(RegionViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((RegionViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }

    public interface OnRegionSelectListener {

        /**
         * index is a position in the list passed to the constructor, and region is the entry at
         * that position.
         */
        void onRegionSelected(int index, RegionItem region);
    }
}
