/*
 * Draws a row of filled vertical bars on an ImageView, each with a centered text label beneath it.
 * setBars (or setRenders) stores the bars and records the largest value. It then works out the
 * left offset, bar width and spacing, and calls invalidate. onDraw places each bar from those
 * fields and scales its height between the min and max set by setHeights. In auto-width mode the
 * width is derived from the current spacing, so setSpace must come before setBars. In the default
 * mode setBars overwrites barWidth and spacing, so setBarWidth and setSpace must come after it.
 */
package com.garsadex.pocket.subscribe.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends ImageView {

    /**
     * Display width in pixels, read in init. It is used for all horizontal layout math and as the
     * measured width, not the view's own laid-out width.
     */
    private int screenWidth;

    /**
     * Largest value from the last non-empty setBars call. When it is zero or below, every bar is
     * drawn at minBarHeight.
     */
    private int maxValue;

    private List<Bar> bars;
    private Paint barPaint;
    private TextPaint labelPaint;
    private FontMetricsInt fontMetrics;
    private int startX;
    private int spacing;
    private int barWidth;
    private int maxBarHeight;
    private int minBarHeight;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setSpace(int space) {
        this.spacing = space;
    }

    public void setHeights(int min, int max) {
        this.minBarHeight = min;
        this.maxBarHeight = max;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void init() {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.barPaint = new Paint();
        this.barPaint.setColor(Color.parseColor("#00ff00"));
        this.barPaint.setStyle(Paint.Style.STROKE);
        this.barPaint.setAntiAlias(true);

        this.labelPaint = new TextPaint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(dpToPx(10));
        labelPaint.setColor(Color.parseColor("#aeaaa6"));
        fontMetrics = this.labelPaint.getFontMetricsInt();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bars != null) {
            for (int i = 0; i < bars.size(); i++) {

                Bar bar = bars.get(i);
                Rect rect = new Rect();
                rect.left = startX + (spacing + barWidth) * i;
                rect.right = (rect.left + barWidth);
                // Leaves a 20dp band below the bars, which the label is centered in.
                rect.bottom = getHeight() - dpToPx(20);
                // 最大值处理
                if (maxValue > 0) {
                    // Height grows linearly from min to max. For example, min 10, max 110, value
                    // 50 and maxValue 100 give 10 + 100*50/100 = 60 px. Multiplying before
                    // dividing keeps integer precision.
                    rect.top = (rect.bottom - (minBarHeight + (maxBarHeight - minBarHeight) * bar.value / maxValue));
                } else {
                    rect.top = (rect.bottom - minBarHeight);
                }

                drawBar(canvas, bar, rect);

                // The label's x is the bar's center, matching the CENTER text alignment set in
                // init.
                canvas.drawText(bar.label, (rect.left + barWidth / 2), centerTextY(rect.bottom, rect.bottom + dpToPx(20)), labelPaint);

            }
        }
    }

    public int dpToPx(int dp) {
        return DensityUtils.dpToPx(getResources(), dp);

    }

    private void drawBar(Canvas canvas, Bar bar, Rect rect) {
        // barPaint is shared, so its color and STROKE style are saved and restored around the
        // filled rectangle.
        int color = barPaint.getColor();
        barPaint.setColor(bar.color);
        // 实心图
        barPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, barPaint);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(color);
    }

    public void setRenders(List<Bar> bars) {
        setBars(bars, false);
    }

    public void setBars(List<Bar> bars, boolean autoWidthStyle) {

        // On null or empty input the stored list is cleared in place. That list is the same object
        // a caller passed to an earlier call, because it is kept without copying.
        if (!CollectionUtils.isNotEmpty(bars)) {
            if (this.bars != null) {
                this.bars.clear();
            }
            invalidate();
            return;
        }
        this.bars = bars;
        if (this.bars == null) {
            this.bars = new ArrayList<Bar>();
        }
        this.maxValue = 0;
        for (Bar bar : bars) {
            if (bar.value > maxValue) {
                maxValue = bar.value;
            }
        }
        if (autoWidthStyle) {
            // Fits n bars and n+1 equal gaps across the screen. For example, width 1080, spacing
            // 20 and 5 bars give (1080-120)/5 = 192 px per bar.
            barWidth = (screenWidth - (bars.size() + 1) * spacing) / bars.size();
            startX = spacing;
        } else {
            // Uses 5% margins on each side, 30dp bars, and gaps sized for exactly seven bars. At
            // 1080 px and 3x density: startX 54, barWidth 90, spacing (1080-630-108)/6 = 57. Other
            // bar counts keep the seven-bar layout.
            startX = screenWidth * 5 / 100;
            barWidth = dpToPx(30);
            spacing = (screenWidth - (barWidth * 7) - startX * 2) / 6;
        }
        invalidate();
    }

    public static float dipToPixels(Resources resources, int dipValue) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            // Without an exact height the view asks for 200dp. The width is always the screen
            // width, whatever the width spec says.
            int h = (int) dipToPixels(this.getResources(), 200);
            setMeasuredDimension(screenWidth, h);
        } else {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(screenWidth, h);
        }
    }

    public int centerTextY(int top, int bottom) {
        // Returns the baseline that vertically centers text between top and bottom, with
        // fontMetrics.top negative. For example, top 0, bottom 60, metrics top -30 and bottom 8
        // give (60-8-30)/2 + 30 = 41, so the text spans 11 to 49.
        return (bottom - top - fontMetrics.bottom + fontMetrics.top) / 2 + top - fontMetrics.top;
    }

    public static class Bar {
        public int color;
        public String label;
        public int value;

        Bar() {

        }

        public Bar(int color, String label, int value) {
            this.color = color;
            this.label = label;
            this.value = value;
        }
    }

}
