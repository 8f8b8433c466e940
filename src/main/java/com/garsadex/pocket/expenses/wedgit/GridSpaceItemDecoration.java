/*
 * Gives every item the same 4dp on each side, so neighbouring items end up 8dp apart and the outer
 * edges 4dp.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格各项四周留出相同的间距（4dp）
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GridSpaceItemDecoration(Context context) {
        // 4dp in pixels for the current display, for example 12px at density 3.0.
        space = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
