/*
 * Builds on the shared list-select screen. parseIntent reads the defaults and the controller,
 * setItems rebuilds the checked set each time items arrive, and row taps and getItemView read and
 * change that set. The checked set holds item indexes rather than list positions, and the finish
 * button turns it into the result.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks any number of the items. Tapping a row checks or unchecks it (the CheckController from
 * "extra_check_controller", when given, may refuse); the finish button returns the checked
 * indexes ("extra_selected_indexes", ascending) and items ("extra_selecteds") with RESULT_OK.
 * The rows first checked come from "extra_default_selected_indexes", else from the items equal to
 * "extra_default_selecteds".
 */
public class MultipleSelectActivity extends AbsListSelectActivity {

	/** Decides whether a row may change; it travels in the Intent. */
	public interface CheckController extends Serializable {
		boolean canChange(List<Integer> checkedIndexes, int position, boolean check);
	}

	/**
	 * Item indexes with no duplicates, kept in tap order and sorted only when the result is built.
	 */
	private final ArrayList<Integer> checkedIndexes = new ArrayList<Integer>();
	/**
	 * Takes priority: when it is present, even empty, defaultItems is ignored.
	 */
	private ArrayList<Integer> defaultIndexes;
	private ArrayList<Serializable> defaultItems;
	private CheckController checkController;

	@Override
	@SuppressWarnings("unchecked")
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		defaultIndexes = (ArrayList<Integer>) intent.getSerializableExtra("extra_default_selected_indexes");
		defaultItems = (ArrayList<Serializable>) intent.getSerializableExtra("extra_default_selecteds");
		checkController = (CheckController) intent.getSerializableExtra("extra_check_controller");
		return intent;
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class,
				R.string.title_finish };
	}

	@Override
	protected void setItems(List<Serializable> items) {
		super.setItems(items);
		// Each new item list drops the earlier checks and applies the defaults again, so taps made
		// before a second setItems are lost.
		checkedIndexes.clear();
		int count = getItemCount();
		if (defaultIndexes != null) {
			for (Integer index : defaultIndexes) {
				// Skips null, out-of-range and repeated indexes; for example, defaults [1, 1, 7]
				// over 5 items check only index 1.
				if (index != null && index >= 0 && index < count && !checkedIndexes.contains(index)) {
					checkedIndexes.add(index);
				}
			}
		} else if (defaultItems != null) {
			for (int i = 0; i < count; i++) {
				// Matches with the items' equals, so every item equal to a default entry is
				// checked, each index once.
				if (defaultItems.contains(getItemAt(i))) {
					checkedIndexes.add(i);
				}
			}
		}
		notifyDataChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Turns the list position into an item index: with one header, position 3 is item 2.
		// Header and footer rows fall outside the range and are ignored.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= getItemCount()) {
			return;
		}
		boolean check = !checkedIndexes.contains(index);
		// The controller gets a copy, so it cannot change the real set.
		if (checkController != null && !checkController.canChange(new ArrayList<Integer>(checkedIndexes), index, check)) {
			return;
		}
		if (check) {
			checkedIndexes.add(index);
		} else {
			// Integer.valueOf makes this a removal by value; remove(int) would remove by position.
			checkedIndexes.remove(Integer.valueOf(index));
		}
		notifyDataChanged();
	}

	@Override
	protected void onBackClicked() {
		finish();
	}

	@Override
	protected void onRightClicked() {
		ArrayList<Integer> indexes = new ArrayList<Integer>(checkedIndexes);
		// Sorting makes the indexes ascending and keeps the items in the same order: taps on 4 and
		// then 1 return [1, 4].
		Collections.sort(indexes);
		ArrayList<Serializable> selecteds = new ArrayList<Serializable>();
		for (Integer index : indexes) {
			selecteds.add(getItemAt(index));
		}
		Intent data = new Intent();
		data.putExtra("extra_selected_indexes", indexes);
		data.putExtra("extra_selecteds", selecteds);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
		if (convertView == null) {
			// Sets up the form only for a newly inflated row and keeps it in the tag, so recycled
			// rows skip the lookup.
			convertView = inflateView(R.layout.widget_text_image_normal_form, parent, false);
			TextImageNormalForm form = (TextImageNormalForm) convertView.findViewById(R.id.tinf);
			form.setExtraIcon(R.drawable.list_item_check);
			form.showBottomDivider(true);
			form.setBottomDividerIndent(true);
			convertView.setTag(form);
		}
		TextImageNormalForm form = (TextImageNormalForm) convertView.getTag();
		boolean checked = checkedIndexes.contains(position);
		Serializable item = getItemAt(position);
		form.setName(item == null ? "" : item.toString());
		// The check icon is set once, when the row is inflated; here it is only shown or hidden
		// along with the highlight color.
		form.setNameTextColor(checked ? Color.parseColor("#FF6000") : Color.parseColor("#333333"));
		form.showExtraIcon(checked);
		return convertView;
	}
}
