/*
 * A centered label with a right-side icon that opens and closes a popup, which the subclass
 * supplies through getDropDown. Opening switches the label to the selected color and icon, and the
 * dismiss listener puts back the normal look on this view and its cover. An optional cover view
 * mirrors this view's text and state, and its taps toggle this view's popup; while wholeCover is
 * visible, the popup is anchored to the cover. Nothing opens until a DropDownCallback is set; that
 * callback hears beforeShow on each open and retry on taps from other views that use this
 * listener.
 */
package com.garsadex.pocket.uin.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsadex.natgas.R;

public abstract class AbsDropDownView extends FrameLayout implements View.OnClickListener {
	protected Context context;
	private DropDownPopup dropDown;
	private TextView textView;
	private String text;
	private int normalColor;
	private int selectedColor;
	private Drawable normalIcon;
	private Drawable selectedIcon;
	private Drawable rotateIcon;
	private int drawablePadding;
	private int textSize;
	protected int selectedIndex = -1;
	private View wholeCover;

	private AbsDropDownView coverView;

	protected DropDownCallback callback;
	protected int position;

	public AbsDropDownView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public AbsDropDownView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public AbsDropDownView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	@TargetApi(21)
	public AbsDropDownView(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	/**
	 * true applies selectedColor and selectedIcon, false the normal pair; both icons already have
	 * bounds, which setCompoundDrawables needs.
	 */
	private void updateState(boolean isDropDown) {
		if (isDropDown) {
			textView.setTextColor(selectedColor);
			textView.setCompoundDrawables(null, null, selectedIcon, null);
		} else {
			textView.setTextColor(normalColor);
			textView.setCompoundDrawables(null, null, normalIcon, null);
		}
	}

	public void setCover(AbsDropDownView cover) {
		this.coverView = cover;
		// Replaces any click listener the cover had, so the cover's taps open or close this view's
		// popup.
		cover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDropDown();
			}
		});
	}

	public void setWholeCover(View view) {
		this.wholeCover = view;
	}

	protected void initAttributes(Context ctx, AttributeSet attrs) {
		if (attrs != null) {
			// Values are read by index into the AbsDropDownView styleable: 0 text, 1 and 2 the
			// colors, 3 and 4 the icons, 5 the padding, 6 the text size.
			TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.AbsDropDownView);
			text = array.getString(0);
			normalColor = array.getColor(1, 0xff333333);
			selectedColor = array.getColor(2, 0xffff5000);

			normalIcon = array.getDrawable(3);
			if (normalIcon == null) {
				normalIcon = ctx.getResources().getDrawable(R.drawable.filter_show);
			}
			// setCompoundDrawables draws nothing for a drawable without bounds, so each icon is
			// given its intrinsic size here.
			normalIcon.setBounds(0, 0, normalIcon.getIntrinsicWidth(), normalIcon.getIntrinsicHeight());
			selectedIcon = array.getDrawable(4);
			if (selectedIcon == null) {
				selectedIcon = ctx.getResources().getDrawable(R.drawable.filter_dismiss);
			}
			selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(), selectedIcon.getIntrinsicHeight());
			if (rotateIcon == null) {
				rotateIcon = ctx.getResources().getDrawable(R.drawable.filter_show_rotate);
			}
			rotateIcon.setBounds(0, 0, rotateIcon.getIntrinsicWidth(), rotateIcon.getIntrinsicHeight());
			drawablePadding = array.getDimensionPixelSize(5, 5);
			textSize = array.getDimensionPixelSize(6, 28);
			array.recycle();
		}

		// Without attrs, every style field keeps its zero default: no text, no icon, color 0,
		// padding 0 and textSize 0, so setTextSize is skipped below.
		textView = new TextView(ctx);
		textView.setGravity(Gravity.CENTER);
		textView.setText(text);
		textView.setTextColor(normalColor);
		textView.setCompoundDrawables(null, null, normalIcon, null);
		textView.setCompoundDrawablePadding(drawablePadding);
		if (textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		textView.setLayoutParams(params);

		addView(textView);

		this.context = ctx;
		// This runs from the constructor, so a subclass's own field initializers have not run yet
		// when getDropDown executes; only context, set just above, and this class's fields such as
		// dismissListener are ready.
		dropDown = getDropDown();
		dropDown.setAnimationStyle(0);
		dropDown.setOnDismissListener(dismissListener);
		dropDown.setDropDownView(this);

		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A tap from any other view sharing this listener resets and reloads the popup, then
		// reports retry, but only while a callback is set.
		if (v == this) {
			toggleDropDown();
		} else {
			if (callback != null) {
				dropDown.reset();
				dropDown.reload();
				callback.retry(dropDownItem, position);
			}
		}
	}

	protected PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			updateState(false);
			if (coverView != null) {
				coverView.updateState(false);
			}
		}
	};

	/**
	 * Without a callback this does nothing. Opening goes in this order: selected look,
	 * prepareShow, beforeShow, then show. With wholeCover visible the anchor is coverView;
	 * otherwise it is this view.
	 */
	public void toggleDropDown() {
		if (callback != null) {
			if (!dropDown.isShowing()) {
				updateState(true);
				if (coverView != null) {
					coverView.updateState(true);
				}
				dropDown.prepareShow();
				callback.beforeShow(dropDownItem, position);
				if (wholeCover == null || wholeCover.getVisibility() != View.VISIBLE) {
					dropDown.showAsDropDown(this);
				} else {
					dropDown.showAsDropDown(coverView);
				}
			} else {
				updateState(false);
				if (coverView != null) {
					coverView.updateState(false);
				}
				dropDown.dismiss();
			}
		}
	}

	public void setDropDownWidth(int width) {
	}

	public void setText(CharSequence text) {
		if (textView != null) {
			textView.setText(text);
		}
		if (coverView != null) {
			// The cover receives the same text and passes it on if it has a cover of its own.
			coverView.setText(text);
		}
	}

	public void setText(int resId) {
		if (textView != null) {
			textView.setText(resId);
		}
		if (coverView != null) {
			coverView.setText(resId);
		}
	}

	protected abstract DropDownPopup getDropDown();

	public static interface DropDownItem {

	}

	protected DropDownItem dropDownItem = new DropDownItem() {
	};

	public interface DropDownCallback {

		void beforeShow(DropDownItem item, int position);

		void retry(DropDownItem item, int position);
	}
}
