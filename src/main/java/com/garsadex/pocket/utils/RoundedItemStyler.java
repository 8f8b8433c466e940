/*
 * Gives a LinearLayout the look of one row in a rounded, grouped list. Each public setter picks
 * one of four clickable backgrounds (top, middle, bottom or single row) and then runs the same two
 * steps. applyLayout replaces the container's layout params with full-width, wrap-content params
 * with side margins, aligns the content left and vertically centered, and makes the container
 * clickable. applyPadding, unless skipped, sets padding from dimension resources.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;

/**
 * <p>
 * <strong>工具类</strong> item的样式设置
 * </p>
 **/
public class RoundedItemStyler {
    
    public enum ItemPosition{
        TOP,
        MIDDLE,
        BOTTOM,
        SINGLE
    }

    /**
     * The four setters differ only in the drawable they set; skipPadding true keeps whatever
     * padding the container already has.
     */
    public static void setTopBackground(Context context,LinearLayout container,boolean skipPadding){
        // The background is set before the layout params, and neither step depends on the other.
        container.setBackgroundResource(R.drawable.item_top_click_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);	
        applyLayout(context,container,params);
        // The padding is always applied with top and bottom padding included.
        if(!skipPadding)applyPadding(context, container, true);
    }
    
    public static void setMiddleBackground(Context context,LinearLayout container,boolean skipPadding){
        container.setBackgroundResource(R.drawable.item_middle_click_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);	
        applyLayout(context,container,params);
        if(!skipPadding)applyPadding(context, container, true);
    }
    
    public static void setBottomBackground(Context context,LinearLayout container,boolean skipPadding){
        container.setBackgroundResource(R.drawable.item_bottom_click_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);	
        applyLayout(context,container,params);
        if(!skipPadding)applyPadding(context, container, true);
    }
    
    public static void setSingleBackground(Context context,LinearLayout container,boolean skipPadding){
        container.setBackgroundResource(R.drawable.item_single_click_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);	
        applyLayout(context,container,params);
        if(!skipPadding)applyPadding(context, container, true);
    }
    
    
    /**
     * Any layout params the container had are replaced, so weights or gravity set earlier on it
     * are lost.
     */
    private static void applyLayout(Context context,LinearLayout container, LinearLayout.LayoutParams params) {
        int side = context.getResources().getDimensionPixelSize(R.dimen.rounded_item_margin_left_right);
        // Only the left and right margins come from the resource; the top and bottom margins are
        // 0, so rows stack without gaps.
        params.setMargins(side, 0, side, 0);	
        container.setLayoutParams(params);
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        container.setClickable(true);
    }
    
    /**
     * The left and right padding use the same dimension, and top and bottom share another;
     * hasTopBottom false would set top and bottom to 0.
     */
    private static void applyPadding(Context context,LinearLayout container,boolean hasTopBottom){
        int newLeft = context.getResources().getDimensionPixelSize(R.dimen.rounded_item_padding_left_right);
        int newRight = context.getResources().getDimensionPixelSize(R.dimen.rounded_item_padding_left_right);
        int newTopPadding = hasTopBottom? context.getResources().getDimensionPixelSize(R.dimen.rounded_item_padding_top_bottom):0;
        int newBottomPadding = hasTopBottom? context.getResources().getDimensionPixelSize(R.dimen.rounded_item_padding_top_bottom):0;
        container.setPadding(newLeft, newTopPadding, newRight, newBottomPadding);
    }
}
