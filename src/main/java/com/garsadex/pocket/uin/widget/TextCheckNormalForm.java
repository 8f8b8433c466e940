package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.natgas.R;

/**
 * A form row with a switch at its end. The switch shows the checked state (on/off art, or the art
 * given by setCheckRes); tapping it flips the state, then runs the check click listener, which reads
 * the new state from isChecked.
 */
public class TextCheckNormalForm extends TextImageNormalForm {

	private final ImageView checkView;

	public TextCheckNormalForm(Context context) {
		this(context, null);
	}

	public TextCheckNormalForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		checkView = (ImageView) findViewById(R.id.form_extra_icon);
		checkView.setImageResource(R.drawable.switch_shut);
		checkView.setVisibility(VISIBLE);
	}

	public void setOnCheckClickListener(final View.OnClickListener listener) {
		checkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
				listener.onClick(v);
			}
		});
	}

	/** Replaces the switch art; the checked state is not changed. */
	public void setCheckRes(int resId) {
		checkView.setImageResource(resId);
	}

	public void setCheckVisibility(int visibility) {
		checkView.setVisibility(visibility);
	}

	/** Makes the value text a button, e.g. "apply for it" while the switch is hidden. */
	public void setOnValueClickListener(View.OnClickListener listener) {
		View value = findViewById(R.id.form_value);
		value.setClickable(listener != null);
		if (listener != null) {
			value.setEnabled(true);
		}
		value.setOnClickListener(listener);
	}

	public void setTextValueVisibility(int visibility) {
		setValueVisible(visibility == VISIBLE);
	}

	@Override
	public void setChecked(boolean checked) {
		int visibility = checkView.getVisibility();
		super.setChecked(checked);
		checkView.setImageResource(checked ? R.drawable.switch_open : R.drawable.switch_shut);
		checkView.setVisibility(visibility);
	}
}
