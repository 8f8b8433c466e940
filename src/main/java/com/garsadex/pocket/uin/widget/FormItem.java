package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A choice row: a name (android:text in a layout, or setName), an optional value, a "new" mark,
 * and a check mark when it is the chosen one.
 */
public class FormItem extends LinearLayout {

	private final TextView nameView;
	private final TextView valueView;
	private final TextView newFlagView;
	private final ImageView selectView;
	private final ImageView arrowView;
	private final Paint dividerPaint = new Paint();
	/** Left inset of the bottom divider in px; negative: no divider. */
	private int dividerIndent = -1;

	public FormItem(Context context) {
		this(context, null);
	}

	public FormItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.widget_form_item, this, true);
		nameView = (TextView) findViewById(R.id.form_item_name);
		valueView = (TextView) findViewById(R.id.form_item_value);
		newFlagView = (TextView) findViewById(R.id.form_item_new_flag);
		selectView = (ImageView) findViewById(R.id.form_item_select);
		arrowView = (ImageView) findViewById(R.id.form_item_arrow);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		nameView.setText(a.getText(0));
		a.recycle();
		dividerPaint.setColor(getResources().getColor(R.color.form_divider));
		setWillNotDraw(false);
	}

	public void setName(CharSequence name) {
		nameView.setText(name);
	}

	public void setName(int resId) {
		nameView.setText(resId);
	}

	public void setValue(CharSequence value) {
		valueView.setText(value);
	}

	public void setValue(int resId) {
		valueView.setText(resId);
	}

	public void setSelectVis(boolean visible) {
		selectView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void showNewFlag(boolean show) {
		newFlagView.setVisibility(show ? VISIBLE : GONE);
	}

	public String getValue() {
		return valueView.getText().toString();
	}

	public void setArrowVisible(boolean visible) {
		arrowView.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Draws a divider under the row: inset like the name text when indent is true (a row that
	 * another row follows in the same group), full width otherwise.
	 */
	public void setBottomDividerIndent(boolean indent) {
		dividerIndent = indent ? nameView.getPaddingLeft() : 0;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dividerIndent >= 0) {
			canvas.drawRect(dividerIndent, getHeight() - 1, getWidth(), getHeight(), dividerPaint);
		}
	}
}
