/*
 * Draws up to four contacts as coloured circles over whatever the ImageView itself shows.
 * setContacts keeps the first four non-null contacts and redraws. setDpWidth fixes a square size
 * that onMeasure then uses in place of normal measuring. onDraw uses one cell for a single contact
 * or a 2x2 grid for more, centres the grid, and writes each contact's last name character in white
 * inside its circle.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 多人头像：最多四人，每人一个圆形色块，写其姓名的最后一个字
 */
public class ImageAvatarView extends ImageView {
    private static final int MAX = 4;
    /**
     * Colour i goes to contact i; since at most MAX contacts are kept, each circle gets a
     * different colour.
     */
    private static final int[] COLORS = { 0xFF4A90E2, 0xFF50B86C, 0xFFF5A623, 0xFF9B59B6 };

    private final List<Contact> contacts = new ArrayList<Contact>();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private ImageLoader imageWorker;
    /**
     * Zero until setDpWidth is called; while zero, onMeasure falls back to the ImageView's own
     * measuring.
     */
    private int sizePx;

    public ImageAvatarView(Context context) {
        this(context, null);
    }

    public ImageAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 图片加载器（由列表共用） */
    public void setImageWorker(ImageLoader worker) {
        this.imageWorker = worker;
    }

    /** 头像边长（dp） */
    public void setDpWidth(int dp) {
        // dp to pixels for the current display, for example 40dp is 120px at density 3.0.
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        requestLayout();
    }

    public void setContacts(List<Contact> list) {
        contacts.clear();
        if (list != null) {
            for (Contact c : list) {
                // Null entries are skipped and do not count toward MAX, so a list of five with one
                // null keeps the other four.
                if (c != null && contacts.size() < MAX) {
                    contacts.add(c);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sizePx > 0) {
            setMeasuredDimension(sizePx, sizePx);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = contacts.size();
        if (n == 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // 一人占满，多人按 2x2 排列
        int cols = n == 1 ? 1 : 2;
        int rows = n <= 2 ? 1 : 2;
        // Example: three contacts in a 100x80 view give cols 2, rows 2, cell min(50, 40) = 40, top
        // 0 and left 10; the third contact (i = 2) lands in column 0, row 1, centred at (30, 60).
        float cell = Math.min(w / (float) cols, h / (float) rows);
        float top = (h - cell * rows) / 2f;
        float left = (w - cell * cols) / 2f;
        textPaint.setTextSize(cell * 0.45f);
        for (int i = 0; i < n; i++) {
            float cx = left + cell * (i % cols) + cell / 2f;
            float cy = top + cell * (i / cols) + cell / 2f;
            circlePaint.setColor(COLORS[i % COLORS.length]);
            // The radius is one pixel under half a cell, so neighbouring circles keep a 2px gap.
            canvas.drawCircle(cx, cy, cell / 2f - 1, circlePaint);
            String name = contacts.get(i).name;
            if (name != null && name.length() > 0) {
                String s = name.substring(name.length() - 1);
                textPaint.getTextBounds(s, 0, s.length(), bounds);
                // Text is drawn from its baseline, so half the glyph's height is added to cy to
                // centre it roughly in the circle.
                canvas.drawText(s, cx, cy + bounds.height() / 2f, textPaint);
            }
        }
    }
}
