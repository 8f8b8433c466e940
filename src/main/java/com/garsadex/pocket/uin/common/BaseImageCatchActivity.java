/*
 * Lets the user pan and pinch-zoom a downscaled copy of an image behind a fixed crop view, then
 * cuts the matching region from the full-size file and compresses it. onCreate reads the path,
 * gets the two views from subclass hooks and decodes a bitmap bounded by the screen size. The
 * first window focus change lays the bitmap out with the subclass's layoutMatrix and fitMatrix.
 * Touches then edit the shared matrix, and subclasses bound each move and zoom. cropAndCompress
 * turns the final matrix and the two views' screen rectangles into fractions of the image.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.BitmapFileUtils;
import com.garsadex.pocket.utils.BitmapUtils;

import java.io.File;

/**
 * 裁切图片ImageCatchActivity 父类
 */

public abstract class BaseImageCatchActivity extends BaseFragmentActivity implements View.OnTouchListener {

    /**
     * Shows the bitmap through its image matrix, and its on-screen rectangle is the reference for
     * both layout and cropping.
     */
    private ImageView imageView;

    /**
     * Marks the crop area; only its screen rectangle, inset by getPadding, is read.
     */
    private ImageView cropView;

    private Bitmap bitmap;

    private BitmapUtils.PictureSize originalSize;
    /**
     * Size of the decoded, downscaled bitmap; drag and zoom limits and crop fractions are measured
     * against it, not against the file's size.
     */
    private BitmapUtils.PictureSize scaledSize;

    private String imagePath;

    /**
     * Set once showBitmap has run, so later focus changes do not lay the image out again and undo
     * the user's pan and zoom.
     */
    private boolean imageShown;

    private DisplayMetrics displayMetrics;

    private boolean nativeSupported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path must be set before initViewsAndBitmap, because loadBitmap reads it. Subclasses
        // may override loadIntentPath to read it differently.
        loadIntentPath(getIntent());
        initViewsAndBitmap();
        onPostInit();
    }

    protected void loadIntentPath(Intent intent) {
        imagePath = intent.getStringExtra("extra_image_path");
    }

    /**
     * loadBitmap runs in onCreate, so a path set later changes only what cropAndCompress reads
     * from disk, not the bitmap on screen.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    private void initViewsAndBitmap() {
        imageView = createImageView();
        cropView = createCropView();
        // Must run before loadBitmap, which uses the screen width and height as the decode bound.
        initDisplayMetrics();
        loadBitmap();
    }

    private void onPostInit() {

    }

    private void initDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }
        // Fills the existing object in place with the default display's size.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private void loadBitmap() {
        originalSize = BitmapUtils.getImageSize(imagePath);
        // Decodes at a reduced size bounded by the screen; the crop later goes back to the file at
        // imagePath for full resolution.
        bitmap = BitmapUtils.getSmallBitmap(imagePath, displayMetrics.widthPixels, displayMetrics.heightPixels);
        // A failed decode shows an error and closes the screen; the garbage collection request
        // runs on its own new thread.
        if (bitmap == null) {
            showCenterToastRes(R.string.imageloaderror);
            finish();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    System.gc();
                }
            }.start();
        } else {
            scaledSize = new BitmapUtils.PictureSize(bitmap.getWidth(), bitmap.getHeight());
            nativeSupported = BitmapUtils.isSupportFromNative(imagePath);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 在显示完图片尺寸后再初始化数据
        if (!imageShown) {
            showBitmap(bitmap);
        }
    }

    public void showBitmap(Bitmap bitmap) {
        Rect imgRect = new Rect();
        // The visible rectangle is in screen coordinates; only its width and height are used for
        // layout.
        imageView.getGlobalVisibleRect(imgRect);
        int imgWidth = imgRect.right - imgRect.left;
        int imgHeight = imgRect.bottom - imgRect.top;
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        // layoutMatrix places the bitmap first, then fitMatrix adjusts that result; both edit the
        // shared matrix, which the view then uses.
        layoutMatrix(matrix, imgWidth, imgHeight, bmpWidth, bmpHeight);
        fitMatrix(matrix, imgWidth, imgHeight, bmpWidth, bmpHeight);
        imageView.setImageBitmap(this.bitmap);
        // Touch handling is attached only after the first layout, so gestures start from the
        // laid-out matrix.
        imageView.setOnTouchListener(this);
        imageView.setImageMatrix(matrix);
        this.imageShown = true;
    }

    protected boolean isZoomEnabled() {
        return true;
    }

    /**
     * matrix is the live transform; savedMatrix is a snapshot taken when a gesture begins, so each
     * move is applied to the snapshot rather than added onto the previous move.
     */
    protected Matrix matrix = new Matrix();
    protected Matrix savedMatrix = new Matrix();

    protected PointF startPoint = new PointF();
    protected PointF midPoint = new PointF();

    private final static int FUCKING_MODE_NONE = 0;
    private final static int FUCKING_MODE_DRAG = 1;
    private final static int FUCKING_MODE_ZOOM = 2;
    /**
     * Holds one of the three mode constants above; set on finger down and pointer events, read on
     * each move.
     */
    protected int touchMode = FUCKING_MODE_NONE;

    // Remember some things for zooming
    protected float oldDistance = 1f;

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // Starting from the view's current matrix keeps the gesture in step with what the
                // view shows.
                matrix.set(imageView.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = FUCKING_MODE_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Fingers 10 px apart or closer are ignored, which also keeps oldDistance from
                // being a near-zero divisor; the mode then stays as it was.
                if (oldDistance > 10f) {
                    Log.d("Infor", "oldDist" + oldDistance);
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    touchMode = FUCKING_MODE_ZOOM;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any one of several fingers ends the gesture; moves do nothing until a
                // fresh first finger comes down.
                touchMode = FUCKING_MODE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == FUCKING_MODE_DRAG) {
                    matrix.set(savedMatrix);// 重置matrix
                    float[] xy = getTranslation(matrix);
                    // Passes the snapshot's position and the total offset since the first finger
                    // came down, plus bitmap size and scale so the subclass can bound the move.
                    applyTranslate(matrix, xy[0], event.getX() - startPoint.x, xy[1], event.getY() - startPoint.y,
                            scaledSize.width, scaledSize.height, getScale(matrix));
                } else if (touchMode == FUCKING_MODE_ZOOM && isZoomEnabled()) {
                    float afterDistance = spacing(event);
                    if (afterDistance > 10f) {
                        matrix.set(savedMatrix);// 重置matrix
                        // Ratio to the starting spacing: fingers 200 px apart moving to 300 px
                        // give 1.5, applied to the snapshot's scale about the starting midpoint.
                        float factor = afterDistance / oldDistance;
                        float[] xy = getTranslation(matrix);
                        applyZoomAt(matrix, getScale(matrix), factor, midPoint, xy[0], xy[1], scaledSize.width, scaledSize.height);
                    }
                }
                break;
        }
        // Applied after every event so the view always shows the latest matrix.
        imageView.setImageMatrix(matrix);
        return false;
    }


    protected final float getScale(Matrix matrix) {
        if (matrix != null) {
            final float[] m = new float[9];
            matrix.getValues(m);
            // Only the horizontal scale is read; a null matrix counts as scale 1.
            return m[Matrix.MSCALE_X];
        }
        return 1f;
    }

    protected final float[] getTranslation(Matrix matrix) {
        if (matrix != null) {
            final float[] m = new float[9];
            matrix.getValues(m);
            return new float[]{m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
        }
        return new float[]{0, 0};
    }

    /**
     * Replaces only the two translation entries, leaving scale and the rest of the matrix
     * unchanged.
     */
    protected final void setTranslation(Matrix matrix, float x, float y) {
        final float[] m = new float[9];
        matrix.getValues(m);
        m[Matrix.MTRANS_X] = x;
        m[Matrix.MTRANS_Y] = y;
        matrix.setValues(m);
    }


    protected BitmapUtils.CompResult cropAndCompress() {
        Matrix m = imageView.getImageMatrix();
        float[] f = new float[9];
        m.getValues(f);
        // Indices 0, 4, 2 and 5 are the x and y scale and the x and y translation.
        float sx = f[0];
        float sy = f[4];
        float tx = f[2];
        float ty = f[5];
        Rect imageRect = new Rect();
        Rect clipRect = new Rect();
        imageView.getGlobalVisibleRect(imageRect);
        cropView.getGlobalVisibleRect(clipRect);
        // Crop area relative to the image view's top-left corner, shrunk by getPadding on every
        // side.
        int clipLeft = (clipRect.left - imageRect.left) + getPadding();
        int clipTop = (clipRect.top - imageRect.top) + getPadding();
        int clipWidth = clipRect.right - clipRect.left - getPadding() * 2;
        int clipHeight = clipRect.bottom - clipRect.top - getPadding() * 2;

        // Each edge becomes a fraction of the displayed bitmap: with sx 2 and a 360 px wide
        // bitmap, 720 px are shown; with tx -100 and clipLeft 50, left is (100 + 50) / 720, about
        // 0.21, and a 360 px clip width gives 0.5. The int casts drop fractional pixels before
        // dividing.
        float left = (float) (int) (-tx + clipLeft) / (int) (sx * scaledSize.width);
        float width = (float) clipWidth / (int) (sx * scaledSize.width);
        float top = (float) (int) (-ty + clipTop) / (int) (sy * scaledSize.height);
        float height = (float) clipHeight / (int) (sy * scaledSize.height);


        BitmapUtils.ScaleInfo info = computeScaleInfo(imagePath, left, width, top, height);

        // Output goes to the disk cache folder http_original, created if missing.
        File dir = BitmapFileUtils.getDiskCacheDir(MoaApplication.getInstance(), "http_original");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        BitmapUtils.CompressParams params = new BitmapUtils.CompressParams(info);
        params.quality = 93;
        params.destDir = dir.getAbsolutePath();
        // The parameters carry the source path and its rotation, and the crop region comes from
        // info.
        params.imgDegree = BitmapUtils.readPictureDegree(imagePath);
        params.imgPath = imagePath;
        return BitmapUtils.smartCompress(params);
    }

    private BitmapUtils.ScaleInfo computeScaleInfo(String path, float leftScale, float widthScale, float topScale,
                                                   float heightScale) {
        // Fractions are scaled by the full image size: for a 3000 px wide image, 0.21 and 0.5
        // become left 625 and width 1500. 720 by 1280 is the size limit handed to getScaleInfo.
        BitmapUtils.PictureSize size = BitmapUtils.getImageSize(path, true);
        int left = (int) (leftScale * size.width);
        int width = (int) (widthScale * size.width);
        int top = (int) (topScale * size.height);
        int height = (int) (heightScale * size.height);
        BitmapUtils.PictureSize maxSize = new BitmapUtils.PictureSize(720, 1280);
        return BitmapUtils.getScaleInfo(left, width, top, height, maxSize);
    }

    /**
     * Called from onCreate before the bitmap is decoded, and the result is kept for all later
     * layout, touch and crop work.
     */
    protected abstract ImageView createImageView();

    protected abstract ImageView createCropView();

    /**
     * image和裁切区域的间距
     */
    protected abstract int getPadding();

    protected abstract void layoutMatrix(Matrix matrix, int imgWidth, int imgHeight, int bmpWidth, int bmpHeight);

    protected abstract void fitMatrix(Matrix matrix, int imgWidth, int imgHeight, int bmpWidth, int bmpHeight);

    /**
     * Receives the snapshot position, the offset since touch start, the downscaled bitmap size and
     * the current scale, and must set the new position on matrix.
     */
    protected abstract void applyTranslate(Matrix matrix, float oldX, float addX, float oldY, float addY, int width,
                                           int height, float scale);

    /**
     * Receives the snapshot scale, the zoom factor, the pinch midpoint, the snapshot position and
     * the bitmap size, and must set the zoomed transform on matrix.
     */
    protected abstract void applyZoomAt(Matrix matrix, float oldScale, float addScale, PointF middle, float oldX,
                                        float oldY, int width, int height);
}
