package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * An icon row with a check box on the right in place of the arrow (e.g. "show my position"), and
 * an extra value text beside the value (e.g. the area code of the position) that shows on demand.
 */
public class IconCbTouchableLayout extends IconTouchableLayout {

	private final CheckBox checkBox;
	private final TextView extraValueView;

	public IconCbTouchableLayout(Context context) {
		this(context, null);
	}

	public IconCbTouchableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setArrowVisible(false);
		ViewGroup row = (ViewGroup) findViewById(R.id.form_arrow).getParent();
		extraValueView = new TextView(context);
		extraValueView.setTextColor(getResources().getColor(R.color.form_value_hint_text));
		extraValueView.setGravity(Gravity.CENTER_VERTICAL);
		extraValueView.setVisibility(GONE);
		row.addView(extraValueView, row.indexOfChild(findViewById(R.id.form_arrow)),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		checkBox = new CheckBox(context);
		row.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				checkBox.toggle();
			}
		});
	}

	/** Told when the check box is checked or unchecked. */
	public void setExtraIconCheckChangedListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}

	public void setExtraValueText(CharSequence text) {
		extraValueView.setText(text);
	}

	public void showExtraValue() {
		extraValueView.setVisibility(VISIBLE);
	}

	public void hideExtraValue() {
		extraValueView.setVisibility(GONE);
	}
}
