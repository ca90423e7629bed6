/*
 * Computes per-row offsets for a RecyclerView. Every row except the first gets a gap of space
 * before it, and the last row also gets a gap of edge after it, along the axis that orientation
 * selects.
 */
package com.netease.mpay.oversea.ui.list;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves space between the rows of a list: before each row but the first and after the last.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int space;
    private final int edge;

    public SpaceItemDecoration(int orientation, int space, int edge) {
        this.orientation = orientation;
        this.space = space;
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int before = position == 0 ? 0 : space;
        // With 3 items, space 8 and edge 16: row 0 gets 0 before, row 1 gets 8 before, and row 2
        // gets 8 before and 16 after. A single row gets 0 before and 16 after.
        int after = position == state.getItemCount() - 1 ? edge : 0;
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }
}
