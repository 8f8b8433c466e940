/*
 * Draws one timeline mark: a filled dot at the centre, with optional lines above and below it,
 * using a single shared Paint. The setters only store values, and the change shows on the next
 * draw.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 物流轨迹左侧的时间线：中间一个圆点，上下各一段竖线（第一条没有上半段，最后一条没有下半段）。
 */
public class VerticleLineDotLine extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int dotColor = Color.LTGRAY;
	private int lineColor = Color.LTGRAY;
	private int dotRadius = 8;
	private boolean topLineVisible = true;
	private boolean bottomLineVisible = true;

	public VerticleLineDotLine(Context context) {
		super(context);
	}

	public VerticleLineDotLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDotColor(int color) {
		dotColor = color;
	}

	public void setDotRadius(int radius) {
		dotRadius = radius;
	}

	public void setTopLineVisible(boolean visible) {
		topLineVisible = visible;
	}

	public void setBottomLineVisible(boolean visible) {
		bottomLineVisible = visible;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		paint.setStrokeWidth(2);
		paint.setColor(lineColor);
		if (topLineVisible) {
			// Both lines stop at the dot's edge. For example, with height 100 and radius 8, the
			// top line runs from 0 to 42 and the bottom line from 58 to 100.
			canvas.drawLine(cx, 0, cx, cy - dotRadius, paint);
		}
		if (bottomLineVisible) {
			canvas.drawLine(cx, cy + dotRadius, cx, getHeight(), paint);
		}
		paint.setColor(dotColor);
		canvas.drawCircle(cx, cy, dotRadius, paint);
	}
}
