package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.Labeled;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a SingleSelectLayout with Labeled values, one item each, and reads the selection back as
 * values. Each item is a RelativeLayout holding the label's text, which a decorator may add to
 * (e.g. a badge in a corner). A selection set before its values are added is kept and applied by
 * refreshSelectedState.
 */
public class CustomizedViewSingleSelector {

	/** Adds its own views to an item's layout. */
	public interface ItemViewDecorator {
		void decorate(RelativeLayout layout);
	}

	private final Context context;
	private final SingleSelectLayout layout;
	private final List<Labeled> values = new ArrayList<Labeled>();
	private final List<Labeled> wanted = new ArrayList<Labeled>();

	public CustomizedViewSingleSelector(Context context, SingleSelectLayout layout) {
		this.context = context;
		this.layout = layout;
	}

	public void add(Labeled value) {
		add(value, null, values.size());
	}

	public void add(Labeled value, ItemViewDecorator decorator) {
		add(value, decorator, values.size());
	}

	/** Inserts the value's item at index; the layout's selected indexes are not shifted. */
	public void add(Labeled value, ItemViewDecorator decorator, int index) {
		RelativeLayout item = new RelativeLayout(context);
		TextView text = new TextView(context);
		text.setText(value.string());
		text.setGravity(Gravity.CENTER);
		text.setMinWidth(context.getResources().getDimensionPixelSize(R.dimen.select_item_min_width));
		int gap = context.getResources().getDimensionPixelSize(R.dimen.flexible_picture_gap);
		text.setPadding(gap * 2, gap, gap * 2, gap);
		text.setTextColor(context.getResources().getColorStateList(R.color.selector_select_item_text));
		text.setBackgroundResource(R.drawable.selector_select_item_bg);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		item.addView(text, params);
		if (decorator != null) {
			decorator.decorate(item);
		}
		values.add(index, value);
		layout.addView(item, index);
	}

	/** The selected value, or null. */
	public Labeled getSelectedValue() {
		List<Labeled> selected = getSelectedValues();
		return selected.isEmpty() ? null : selected.get(0);
	}

	/** The value a form reads from this item (FormUtils.formValue): the selected values. */
	public List<Labeled> getValue() {
		return getSelectedValues();
	}

	public List<Labeled> getSelectedValues() {
		List<Labeled> selected = new ArrayList<Labeled>();
		for (Integer index : layout.getSelectedIndexes()) {
			if (index < values.size()) {
				selected.add(values.get(index));
			}
		}
		return selected;
	}

	public void clearSelected() {
		wanted.clear();
		layout.clearSelection();
	}

	/** Selects the items of these values (matched by equals or by label); the listener is not told. */
	public void setSelectedValue(List<Labeled> selected) {
		wanted.clear();
		layout.clearSelection();
		if (selected != null) {
			wanted.addAll(selected);
		}
		refreshSelectedState();
	}

	/** Applies the selection last set to the items present now. */
	public void refreshSelectedState() {
		if (wanted.isEmpty()) {
			return;
		}
		layout.clearSelection();
		for (int i = 0; i < values.size(); i++) {
			for (Labeled w : wanted) {
				if (w.equals(values.get(i)) || (w.string() != null && w.string().equals(values.get(i).string()))) {
					layout.setItemSelected(true, i);
				}
			}
		}
	}
}
