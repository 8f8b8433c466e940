package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The popup a drop-down label opens below itself. It takes the label's width when shown; the
 * subclass fills it, clears it on reset and starts loading it again on reload.
 */
public abstract class DropDownPopup extends PopupWindow {

	protected AbsDropDownView dropDownView;

	public DropDownPopup(Context context) {
		super(context);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x66000000));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setDropDownView(AbsDropDownView view) {
		dropDownView = view;
	}

	/** Sizes the popup to its label before it is shown. */
	public void prepareShow() {
		if (dropDownView != null && getWidth() <= 0) {
			setWidth(dropDownView.getWidth() > 0 ? dropDownView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/** Drops what the popup shows, back to its empty state. */
	public abstract void reset();

	/** Starts loading the popup's content again (after a failed load). */
	public abstract void reload();
}
