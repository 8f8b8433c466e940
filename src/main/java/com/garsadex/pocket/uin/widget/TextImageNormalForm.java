package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;

/**
 * One row of a form: an optional icon and a name on the left, a value (read-only or editable),
 * an optional extra text and icon and an arrow on the right, and a divider above and below. When
 * checked it shows the check mark as its extra icon.
 */
public class TextImageNormalForm extends LinearLayout implements Checkable {

	private ImageView nameIconView;
	private TextView nameView;
	private View redDotView;
	private View centerGap;
	private EditText valueView;
	private ImageView extraIconView;
	private ImageView arrowView;
	private View topDivider;
	private View bottomDivider;

	private boolean checked;
	private Object extra;
	private Object backup;
	private boolean focusedWhenTouched;

	public TextImageNormalForm(Context context) {
		this(context, null);
	}

	public TextImageNormalForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.widget_text_image_normal_form_body, this, true);
		nameIconView = (ImageView) findViewById(R.id.form_name_icon);
		nameView = (TextView) findViewById(R.id.form_name);
		redDotView = findViewById(R.id.form_red_dot);
		centerGap = findViewById(R.id.form_center_gap);
		valueView = (EditText) findViewById(R.id.form_value);
		extraIconView = (ImageView) findViewById(R.id.form_extra_icon);
		arrowView = (ImageView) findViewById(R.id.form_arrow);
		topDivider = findViewById(R.id.form_top_divider);
		bottomDivider = findViewById(R.id.form_bottom_divider);
		setEditable(false);
		setNameFromAttrs(context, attrs);
	}

	// ---------------------------------------------------------------- name

	public void setName(CharSequence name) {
		nameView.setText(name);
	}

	public void setName(int resId) {
		nameView.setText(resId);
	}

	/** The name given in the layout (android:text), if there is one. */
	protected void setNameFromAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			CharSequence title = a.getText(0);
			a.recycle();
			if (title != null) {
				setName(title);
			}
		}
	}

	/** The icon before the name given in the layout (android:src), if there is one. */
	protected void setNameIconFromAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
			int icon = a.getResourceId(0, 0);
			a.recycle();
			if (icon != 0) {
				setNameIcon(icon);
			}
		}
	}

	public void setNameTextColor(int color) {
		nameView.setTextColor(color);
	}

	public void setNameIcon(int resId) {
		nameIconView.setImageResource(resId);
		nameIconView.setVisibility(VISIBLE);
	}

	public void showNameIcon(boolean show) {
		nameIconView.setVisibility(show ? VISIBLE : GONE);
	}

	public void setRedDotVisible(boolean visible) {
		redDotView.setVisibility(visible ? VISIBLE : GONE);
	}

	// ---------------------------------------------------------------- value

	public void setValue(CharSequence value) {
		valueView.setText(value);
	}

	public void setValue(int resId) {
		valueView.setText(resId);
	}

	public String getValue() {
		return valueView.getText().toString();
	}

	public void clearValue() {
		valueView.setText("");
	}

	public String getValueTrim() {
		return getValue().trim();
	}

	public void setValueHint(CharSequence hint) {
		valueView.setHint(hint);
	}

	public void setValueTextColor(int color) {
		valueView.setTextColor(color);
	}

	/** The value's text size in the given unit (TypedValue.COMPLEX_UNIT_*). */
	public void setValueTextSize(int unit, float size) {
		valueView.setTextSize(unit, size);
	}

	public void setValueGravity(int gravity) {
		valueView.setGravity(gravity);
	}

	public void setValueEllipsize(TextUtils.TruncateAt where) {
		valueView.setEllipsize(where);
	}

	public void setValueSingleLine(boolean singleLine) {
		valueView.setSingleLine(singleLine);
	}

	public void setValueMaxLine(int lines) {
		valueView.setMaxLines(lines);
	}

	public void setValueVisible(boolean visible) {
		valueView.setVisibility(visible ? VISIBLE : GONE);
	}

	/** The value takes typing only when editable; otherwise a tap goes to the row. */
	public void setEditable(boolean editable) {
		valueView.setFocusable(editable);
		valueView.setFocusableInTouchMode(editable);
		valueView.setClickable(editable);
		valueView.setCursorVisible(editable);
		valueView.setLongClickable(editable);
		valueView.setEnabled(editable);
	}

	/** The value text in the normal (dark) colour, as a row whose value was chosen. */
	public void initNormalStyle() {
		valueView.setTextColor(getResources().getColor(R.color.form_value_text));
	}

	/** Moves the focus to the value when the row is touched. */
	public void setFocusedWhenTouched(boolean focused) {
		focusedWhenTouched = focused;
	}

	/** Lays the row out again after its parts changed. */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (focusedWhenTouched && ev.getAction() == MotionEvent.ACTION_UP) {
			valueView.requestFocus();
		}
		return super.onInterceptTouchEvent(ev);
	}

	// ---------------------------------------------------------------- extra and arrow

	/** Data that the row carries for its owner (not shown). */
	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public Object getExtra() {
		return extra;
	}

	/** A second datum for the owner, e.g. the value loaded first, to tell later whether it changed. */
	public void setBackup(Object backup) {
		this.backup = backup;
	}

	public Object getBackup() {
		return backup;
	}

	public void setExtraIcon(int resId) {
		extraIconView.setImageResource(resId);
		extraIconView.setVisibility(VISIBLE);
	}

	/** Shows a stored picture (its file key, or the JSON of a stored file) as the extra icon. */
	public void setExtraIcon(ImageLoader loader, String pictureKey) {
		loader.loadImage(new PictureInfo(PictureInfo.Type.IMAGE, pictureKey), extraIconView);
		extraIconView.setVisibility(VISIBLE);
	}

	public void showExtraIcon(boolean show) {
		extraIconView.setVisibility(show ? VISIBLE : GONE);
	}

	public void setArrowVisible(boolean visible) {
		arrowView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setArrowVisible(boolean visible, int resId) {
		if (resId != 0) {
			arrowView.setImageResource(resId);
		}
		setArrowVisible(visible);
	}

	// ---------------------------------------------------------------- dividers and widths

	public void showTopDivider(boolean show) {
		topDivider.setVisibility(show ? VISIBLE : GONE);
	}

	public void showBottomDivider(boolean show) {
		bottomDivider.setVisibility(show ? VISIBLE : GONE);
	}

	/** An indented divider starts under the name, a plain one at the left edge. */
	public void setTopDividerIndent(boolean indent) {
		indent(topDivider, indent);
	}

	public void setBottomDividerIndent(boolean indent) {
		indent(bottomDivider, indent);
	}

	private void indent(View divider, boolean indent) {
		LayoutParams lp = (LayoutParams) divider.getLayoutParams();
		lp.leftMargin = indent ? getResources().getDimensionPixelSize(R.dimen.form_divider_indent) : 0;
		divider.setLayoutParams(lp);
	}

	public void setLeftWidthAndWeight(int width, float weight) {
		size(nameView, width, weight);
	}

	public void setRightWidthAndWeight(int width, float weight) {
		size(valueView, width, weight);
	}

	public void setCenterDividerWidthAndWeight(int width, float weight) {
		size(centerGap, width, weight);
	}

	private static void size(View v, int width, float weight) {
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.width = width;
		lp.weight = weight;
		v.setLayoutParams(lp);
	}

	// ---------------------------------------------------------------- checked state

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setExtraIcon(R.drawable.list_item_check);
		} else {
			showExtraIcon(false);
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
