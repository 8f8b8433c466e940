/*
 * Builds the emoji panel in code: a six-column grid of emoji images, then a delete key, then any
 * keys a subclass adds, all inside a ScrollView. Each key's click passes its value string to the
 * host activity if that activity implements ExpressionSelectListener. Otherwise the click does
 * nothing.
 */
package com.garsadex.pocket.IM.activity.componfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.AppConstants;

/**
 * 表情面板：每个表情是图片 emoji_名字，选中时把名字交给宿主页面（宿主插入"[e]名字[/e]"）；"del"表示删除最后一个
 */
public class AllExpressionFragment extends Fragment {

	public interface ExpressionSelectListener {
		void onExpressionSelected(String item);
	}

	/** 删除键 */
	public static final String DELETE = "del";

	/**
	 * Each name needs a drawable named emoji_<name>. With twelve names the grid fills two rows,
	 * and the delete key starts the third.
	 */
	static final String[] EXPRESSIONS = {
			"smile", "laugh", "wink", "love", "cool", "cry",
			"angry", "shy", "surprise", "sleepy", "thumbs_up", "clap"
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridLayout grid = new GridLayout(getActivity());
		grid.setColumnCount(6);
		// The padding is 8 dp converted to pixels. Each emoji cell is the small expression width
		// plus that padding on both sides: width 24 px at density 1 gives 24 + 16 = 40 px square
		// cells.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		int size = getResources().getDimensionPixelSize(R.dimen.express_width_small) + 2 * pad;
		for (String e : EXPRESSIONS) {
			ImageView emoji = new ImageView(getActivity());
			emoji.setPadding(pad, pad, pad, pad);
			// getIdentifier returns 0 when no such drawable exists, which leaves the cell blank
			// instead of failing.
			emoji.setImageResource(getResources().getIdentifier("emoji_" + e, "drawable", AppConstants.PACKAGE_NAME));
			// The name doubles as the accessibility description.
			emoji.setContentDescription(e);
			grid.addView(selects(emoji, e), new ViewGroup.LayoutParams(size, size));
		}
		// The delete key is a text key sized by its content, not by the emoji cell size, and it
		// sends "del".
		grid.addView(item(getString(R.string.im_expression_delete), DELETE));
		addExtraItems(grid);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(grid);
		return scroll;
	}

	/** 子类在表情后加功能键 */
	protected void addExtraItems(GridLayout grid) {
	}

	protected TextView item(String label, final String value) {
		TextView item = new TextView(getActivity());
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		item.setPadding(pad, pad, pad, pad);
		item.setGravity(Gravity.CENTER);
		item.setTextSize(22);
		item.setText(label);
		return selects(item, value);
	}

	private <V extends View> V selects(V item, final String value) {
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is checked on every click, so a fragment whose activity does not
				// implement the listener ignores taps.
				if (getActivity() instanceof ExpressionSelectListener) {
					((ExpressionSelectListener) getActivity()).onExpressionSelected(value);
				}
			}
		});
		return item;
	}
}
