package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that keeps its picture's proportions: in fix mode 0 its width is given and its
 * height follows, in fix mode 1 its height is given and its width follows.
 */
public class AutoFitImageView extends ImageView {

	private int fixMode;
	private Bitmap bitmap;

	public AutoFitImageView(Context context) {
		this(context, null);
	}

	public AutoFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setFixMode(int mode) {
		fixMode = mode;
		requestLayout();
	}

	/** Shows the bitmap (null clears it) and sizes the view to its proportions. */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		if (fixMode == 1) {
			int h = getMeasuredHeight();
			setMeasuredDimension(h * bitmap.getWidth() / bitmap.getHeight(), h);
		} else {
			int w = getMeasuredWidth();
			setMeasuredDimension(w, w * bitmap.getHeight() / bitmap.getWidth());
		}
	}
}
