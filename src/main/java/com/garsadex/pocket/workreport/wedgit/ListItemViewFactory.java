/*
 * Builds a list row in code instead of from XML: a TextView with the given title, an add icon on
 * its left, link-coloured 17dp text, a fixed 54dp height and a selector background. All sizes are
 * given in dp and converted to pixels with the display metrics of the passed context.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garsadex.natgas.R;

public class ListItemViewFactory {

	/**
	 * 用代码生成列表项视图：左侧带添加图标的文字
	 * 
	 * @param paddingLeft 左内边距（dp）
	 */
	public View createItemView(Context context, int paddingLeft, String list_title) {
		TextView tv_select_xian = new TextView(context);
		tv_select_xian.setText(list_title);
		tv_select_xian.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		// AbsListView.LayoutParams lets the view be returned as a list adapter row; the height set
		// just after replaces WRAP_CONTENT with 54dp, e.g. 108 px at density 2.0.
		AbsListView.LayoutParams ll = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, context.getResources()
				.getDisplayMetrics());
		tv_select_xian.setLayoutParams(ll);
		tv_select_xian.setGravity(Gravity.CENTER_VERTICAL);
		Drawable add_img = context.getResources().getDrawable(R.drawable.add);
		// setCompoundDrawables draws nothing without explicit bounds, so the icon is sized here to
		// a 30dp square, e.g. 90 px at density 3.0.
		add_img.setBounds(
				0,
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources()
						.getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources()
						.getDisplayMetrics()));
		tv_select_xian.setCompoundDrawables(add_img, null, null, null);
		tv_select_xian.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources()
				.getDisplayMetrics()));
		tv_select_xian.setBackgroundResource(R.drawable.list_selector);
		tv_select_xian.setTextColor(context.getResources().getColor(R.color.public_link_text_color));
		// Only the left padding is set, from paddingLeft in dp; the top, right and bottom padding
		// become zero.
		tv_select_xian.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeft, context.getResources()
				.getDisplayMetrics()), 0, 0, 0);
		return tv_select_xian;
	}
}
