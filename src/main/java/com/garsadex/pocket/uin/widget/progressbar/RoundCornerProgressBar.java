/*
 * A horizontal progress bar painted entirely in onDraw: a full-width pill in a fixed track colour,
 * then a second pill from the left edge for the fill.
 */
package com.garsadex.pocket.uin.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar drawn as a rounded track with a rounded fill; the fill takes the
 * progress tint (android:progressTint) when given, else blue.
 */
public class RoundCornerProgressBar extends ProgressBar {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public RoundCornerProgressBar(Context context) {
		this(context, null);
	}

	public RoundCornerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float h = getHeight();
		float radius = h / 2;
		rect.set(0, 0, getWidth(), h);
		paint.setColor(0xFFE5E5E5);
		canvas.drawRoundRect(rect, radius, radius, paint);
		int max = getMax();
		if (max > 0 && getProgress() > 0) {
			// The fill width is width × progress / max, with progress capped at max and the width
			// never less than the bar's height, so the rounded ends still meet. Example: width
			// 200, height 10, max 100, progress 3 gives 6, drawn as 10.
			rect.right = Math.max(h, getWidth() * Math.min(getProgress(), max) / (float) max);
			paint.setColor(getProgressTintList() != null ? getProgressTintList().getDefaultColor() : 0xFF2F87E5);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}
}
