/*
 * A drawing surface that records finger strokes into one Path and paints them as round-capped
 * black lines. onTouchEvent starts a subpath on down, extends it on move and up, then redraws; the
 * listener hears when signing starts, when a stroke ends and when the pad is cleared. isEmpty
 * turns false only after a completed stroke, and clear resets both the path and that flag.
 * getSignatureBitmap draws the same path onto a white bitmap the size of the view.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：手指划过的笔迹画成黑线，getSignatureBitmap 取白底的签名图片
 */
public class SignaturePadView extends View {

    /** 签名状态的回调 */
    public interface SignaturePadListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SignaturePadListener listener;
    /**
     * Set to false by the first ACTION_UP and set back to true only by clear.
     */
    private boolean empty = true;

    public SignaturePadView(Context context) {
        this(context, null);
    }

    public SignaturePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A 4dp stroke, for example 8 px at a density of 2.0.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnSignedListener(SignaturePadListener listener) {
        this.listener = listener;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** 清掉笔迹 */
    public void clear() {
        path.reset();
        empty = true;
        invalidate();
        if (listener != null) {
            listener.onClear();
        }
    }

    /** 白底的签名图片（与控件同大） */
    public Bitmap getSignatureBitmap() {
        // Clamped to at least 1x1 because createBitmap throws for a zero size, which is what the
        // view reports before layout.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the user draws.
                getParent().requestDisallowInterceptTouchEvent(true);
                // moveTo starts a new subpath, so the new stroke is not joined to the previous
                // one.
                path.moveTo(x, y);
                if (listener != null) {
                    listener.onStartSigning();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                empty = false;
                if (listener != null) {
                    listener.onSigned();
                }
                break;
            // Other actions, such as cancel, are not consumed and leave the path unchanged without
            // a redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
