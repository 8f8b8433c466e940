package com.garsadex.pocket.IM.activity.componfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 表情面板：选中的表情文字交给宿主页面；"del"表示删除最后一个
 */
public class AllExpressionFragment extends Fragment {

	public interface ExpressionSelectListener {
		void onExpressionSelected(String item);
	}

	/** 删除键 */
	public static final String DELETE = "del";

	static final String[] EXPRESSIONS = {
			"\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05",
			"\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0D", "\uD83D\uDE0E",
			"\uD83D\uDE12", "\uD83D\uDE14", "\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE20", "\uD83D\uDE22",
			"\uD83D\uDE2D", "\uD83D\uDE31", "\uD83D\uDE33", "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F"
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridLayout grid = new GridLayout(getActivity());
		grid.setColumnCount(7);
		for (String e : EXPRESSIONS) {
			grid.addView(item(e, e));
		}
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
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof ExpressionSelectListener) {
					((ExpressionSelectListener) getActivity()).onExpressionSelected(value);
				}
			}
		});
		return item;
	}
}
