/*
 * Draws a drawable divider under RecyclerView rows and reserves space for it below each row.
 * setDividerResource has to be called before the list lays out or draws, because getItemOffsets
 * and drawDividers both read the divider's intrinsic height. onDrawOver paints the dividers on top
 * of the rows after they are drawn.
 */
package com.garsadex.pocket.moment.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private Context context;
    private Drawable divider;

    public ListDividerDecoration(Context context) {
        this.context = context;
    }

    /**
     * The one drawable instance is shared by every row, and drawDividers resets its bounds before
     * each draw.
     */
    public void setDividerResource(int drawableRes) {
        divider = context.getResources().getDrawable(drawableRes);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawDividers(c, parent);
    }

    public void drawDividers(Canvas c, RecyclerView parent) {
        // The divider spans the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // The skip rule uses the adapter position, not the child index, because only the
                // rows on screen are children.
                int position = parent.getChildAdapterPosition(child);

                // No divider is drawn under adapter position 0 or under the last adapter item.
                if (position == 0 || position == parent.getAdapter().getItemCount() - 1) {
                    continue;
                }

                // The created view is never used
                new RecyclerView(parent.getContext());
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable. For example, a bottom of 200 px, no margin and a 2 px drawable give
                // bounds from 200 to 202.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int itemPos = parent.getChildAdapterPosition(view);

        // Adapter positions 0 and 1 keep the base class's offsets. Every other row, the last one
        // included, gets bottom space equal to the divider's intrinsic height.
        if (itemPos == 0 || itemPos == 1) {
            super.getItemOffsets(outRect, view, parent, state);
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
