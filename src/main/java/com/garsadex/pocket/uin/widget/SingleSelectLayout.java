package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A SelectLayout in which at most one item is selected: selecting an item unselects the others.
 */
public class SingleSelectLayout extends SelectLayout {

	public SingleSelectLayout(Context context) {
		this(context, null);
	}

	public SingleSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setItemSelected(boolean select, int index) {
		if (select) {
			for (Integer other : getSelectedIndexes()) {
				if (other != index) {
					super.setItemSelected(false, other);
				}
			}
		}
		super.setItemSelected(select, index);
	}
}
