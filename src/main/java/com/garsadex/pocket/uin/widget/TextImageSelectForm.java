package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A list row with a select mark on the left, a name and an image on the right (e.g. an edit
 * icon), and a divider above. The mark shows the row's selected state, kept by the mark alone, as a
 * list sets its rows' own selected state when it lays them out; when it is clickable a tap on it
 * toggles that state. The name and the image take their own tags and listeners.
 */
public class TextImageSelectForm extends LinearLayout {

	private final View topDivider;
	private final ImageView selectView;
	private final TextView nameView;
	private final ImageView imageView;

	public TextImageSelectForm(Context context) {
		this(context, null);
	}

	public TextImageSelectForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int pad = (int) (15 * getResources().getDisplayMetrics().density);
		topDivider = new View(context);
		topDivider.setBackgroundColor(getResources().getColor(R.color.form_divider));
		topDivider.setVisibility(GONE);
		addView(topDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
		row.setPadding(pad, 0, pad, 0);
		selectView = new ImageView(context);
		selectView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled()) {
					setSelected(!v.isSelected());
				}
			}
		});
		// After the listener, which would make the mark clickable again.
		selectView.setClickable(false);
		row.addView(selectView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		nameView = new TextView(context);
		nameView.setTextColor(getResources().getColor(R.color.form_name_text));
		nameView.setTextSize(16);
		nameView.setPadding(pad, 0, pad, 0);
		LayoutParams nameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		row.addView(nameView, nameParams);
		imageView = new ImageView(context);
		row.addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setSelected(boolean selected) {
		selectView.setSelected(selected);
	}

	public void setName(CharSequence name) {
		nameView.setText(name);
	}

	public void setSelectRes(int resId) {
		selectView.setImageResource(resId);
	}

	/** Whether a tap on the mark toggles the selection; otherwise the row's owner sets it. */
	public void setSelectClickable(boolean clickable) {
		selectView.setClickable(clickable);
	}

	/** A disabled mark shows greyed and cannot be toggled. */
	public void setSelectEnabled(boolean enabled) {
		selectView.setEnabled(enabled);
		selectView.setAlpha(enabled ? 1f : 0.4f);
	}

	public void setImage(int resId) {
		imageView.setImageResource(resId);
	}

	public void setImageVisibility(int visibility) {
		imageView.setVisibility(visibility);
	}

	public void setTagForName(Object tag) {
		nameView.setTag(tag);
	}

	public void setTagForImage(Object tag) {
		imageView.setTag(tag);
	}

	/** With null, taps on the name go to the row again. */
	public void setNameOnClickListener(OnClickListener listener) {
		nameView.setOnClickListener(listener);
		nameView.setClickable(listener != null);
	}

	public void setImageOnClickListener(OnClickListener listener) {
		imageView.setOnClickListener(listener);
		imageView.setClickable(listener != null);
	}

	public void showTopDivider(boolean show) {
		topDivider.setVisibility(show ? VISIBLE : GONE);
	}

	/** An indented divider starts under the name, a plain one at the left edge. */
	public void setTopDividerIndent(boolean indent) {
		LayoutParams lp = (LayoutParams) topDivider.getLayoutParams();
		lp.leftMargin = indent ? getResources().getDimensionPixelSize(R.dimen.form_divider_indent) : 0;
		topDivider.setLayoutParams(lp);
	}
}
