/*
 * Draws a text such as a count in white over a red-filled shape with fully rounded ends, and sizes
 * itself to fit that text. setDrawText asks for both a new measure and a redraw because the width
 * depends on the text, and onMeasure and onDraw read the same textPaint so the size and glyphs
 * agree.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one short text (a count) centred on a filled red circle, as a badge.
 */
public class PaintTextView extends View {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String drawText = "";

	public PaintTextView(Context context) {
		this(context, null);
	}

	public PaintTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setColor(0xfff25643);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// 12sp is turned into pixels with the scaled density, so the badge follows the user's font
		// scale.
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setDrawText(String text) {
		this.drawText = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Height is the font's line height plus vertical padding and 4 px spare; width adds half
		// the height as side room and is never below the height, so one digit gives a circle and
		// longer text a pill.
		int h = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom() + 4;
		int w = Math.max(h, (int) Math.ceil(textPaint.measureText(drawText)) + h / 2 + getPaddingLeft() + getPaddingRight());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float r = h / 2f;
		canvas.drawRoundRect(new android.graphics.RectF(0, 0, w, h), r, r, circlePaint);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// The baseline sits half the text's ascent-to-descent span below the centre, which centres
		// the glyphs vertically.
		canvas.drawText(drawText, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
	}
}
