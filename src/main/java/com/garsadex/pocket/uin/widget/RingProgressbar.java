/*
 * Draws a faint full ring as a track, then a blue arc over it starting at the top, whose sweep is
 * the progress share of 360 degrees. updateProgress stores the clamped value and invalidates the
 * view, so the next onDraw draws it.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100), e.g. of an upload.
 */
public class RingProgressbar extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public RingProgressbar(Context context) {
		this(context, null);
	}

	public RingProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke is 3 dp, e.g. 6 px at density 2.
		float stroke = 3 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(0x66FFFFFF);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setColor(0xFF1E88E5);
	}

	public int getProgress() {
		return progress;
	}

	/** Values outside 0..100 are clamped. */
	public void updateProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is inset by half the stroke inside the padding, because a stroke is centred on
		// its path and would be clipped at the view's edges otherwise.
		float half = progressPaint.getStrokeWidth() / 2;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half,
				getHeight() - getPaddingBottom() - half);
		canvas.drawArc(oval, 0, 360, false, trackPaint);
		// A start angle of -90 degrees is twelve o'clock; a progress of 25 sweeps 90 degrees,
		// ending at three o'clock.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
	}
}
