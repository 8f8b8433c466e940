/*
 * Pan-and-zoom base for the crop screen. It decodes the image at about screen size, then centres
 * it once the window gains focus and enlarges it when either side is below a set size. One-finger
 * drags translate the image matrix, and two-finger pinches scale it around the midpoint between
 * the fingers. Subclasses call readIntentExtras and then initViews, and handle clicks in onClick.
 * matrix and savedMatrix are shared by the fitting step and the touch handler.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.utils.BitmapUtils;

/**
 * 支持裁剪
 */
public class ImageScaleBaseActivity extends BaseFragmentActivity implements
        View.OnClickListener, View.OnTouchListener {

    protected TextView backView, confirmView;

    protected ImageView catchImageView;
    // 裁减后图片
    protected ImageView scaleImageView;

    protected ImageView maskImageView;

    protected Button invisibleButton;
    // 判断是否是fit
    protected boolean imageFitted;
    // 图片
    protected Bitmap bitmap;
    //模式 0：无  1：单击  2：多点
    protected int touchMode = 0;
    // 记录起始坐标
    protected PointF startPoint = new PointF();
    // 记录Matrix
    protected Matrix matrix = new Matrix();
    // 记录拖拉图片移动位置
    protected Matrix savedMatrix = new Matrix();
    // 两个触摸点中间点
    protected PointF midPoint = new PointF();
    // 两个触摸点的距离
    protected float oldDist = 1f;
    /**
     * Path of the image to decode, from the "bitmappath" extra.
     */
    protected String bitmapPath;

    /**
     * Top of the content view, subtracted from the screen height so that the vertical centring
     * leaves out the area above the content.
     */
    protected int contentTop;

    /**
     * Where the caller came from, from the "from" extra. The subclass uses it to choose how to
     * deliver the crop.
     */
    protected String fromSource;
    protected String transferData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        bitmapPath = intent.getStringExtra("bitmappath");
        fromSource = intent.getStringExtra("from");
        transferData = intent.getStringExtra("multi_component_transfer_data");
    }

    protected void initViews() {
        findViews();
        bindClickListeners();
        loadBitmap();
    }

    protected void findViews() {
        backView = (TextView) findViewById(R.id.image_back);
        confirmView = (TextView) findViewById(R.id.image_confirm);
        catchImageView = (ImageView) findViewById(R.id.catchimage);
        scaleImageView = (ImageView) findViewById(R.id.scaleimage);
        maskImageView = (ImageView) findViewById(R.id.mask_img);
        // Below API 12 the mask starts hidden. The invisible button toggles it on any version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            maskImageView.setVisibility(View.GONE);
        }
        invisibleButton = (Button) findViewById(R.id.invisible_btn);
        invisibleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (maskImageView.getVisibility() == View.GONE) {
                    maskImageView.setVisibility(View.VISIBLE);
                } else {
                    maskImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    protected void loadBitmap() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Decoded scaled toward the screen size. The touch listener is attached only when decoding
        // succeeds; otherwise the screen shows a toast and closes.
        bitmap = BitmapUtils.getSmallBitmap(bitmapPath, dm.widthPixels, dm.heightPixels);
        if (bitmap != null) {
            scaleImageView.setImageBitmap(bitmap);
            scaleImageView.setOnTouchListener(this);
        } else {//file not exists error handler
            Toast.makeText(ImageScaleBaseActivity.this, R.string.imageloaderror, Toast.LENGTH_SHORT).show();
            System.gc();
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        View view = window.findViewById(android.R.id.content);
        // View positions are only valid after layout, which is why fitting waits for window focus.
        contentTop = view.getTop();//状态栏高度
        // Focus changes can repeat, and imageFitted stops the matrix from being shifted and scaled
        // again each time.
        if (!imageFitted)
            fitBitmapToScreen(bitmap);
    }

    /**
     * 图片移至屏幕中心，小于标准尺寸时放大
     */
    public void fitBitmapToScreen(Bitmap bitmap) {
        DisplayMetrics dm;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 图片移动至屏幕中心
        Rect rect = new Rect();
        catchImageView.getGlobalVisibleRect(rect);
        // Uses integer division. For example, on a 1080×1920 screen with contentTop 0, a 600×400
        // bitmap moves by 240 across and 760 down.
        matrix.postTranslate(dm.widthPixels / 2 - bitmap.getWidth() / 2,
                (dm.heightPixels - contentTop) / 2 - bitmap.getHeight() / 2);
        // 原图小于标准尺寸
        if (bitmap.getWidth() < getResources().getDimensionPixelOffset(R.dimen.scale_image)
                || bitmap.getHeight() < getResources().getDimensionPixelOffset(R.dimen.scale_image)) {
            // Scales so that the shorter side reaches the set size, then 1.2 times more, about the
            // screen centre. For example, with a size of 300 px, a 200×250 bitmap gives ratio 1.5
            // and a scale of 1.8, so its shorter side becomes 360.
            double ratio = getResources().getDimensionPixelOffset(R.dimen.scale_image)
                    / (double) Math.min(bitmap.getWidth(), bitmap.getHeight());
            matrix.postScale((float) ratio * 1.2f, (float) ratio * 1.2f,
                    dm.widthPixels / 2, (dm.heightPixels - contentTop) / 2);
        }
        scaleImageView.setImageMatrix(matrix);
        imageFitted = true;
    }

    public int dpToPx(int dp) {
        // Truncates toward zero. For example, 2 dp at density 1.5 gives 3 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Distance between the first two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers, written into the given point.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //按下
                matrix.set(scaleImageView.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Zoom mode starts only when the fingers are more than 10 px apart, which also
                // keeps oldDist from being too small to divide by.
                if (oldDist > 10f) {
                    Log.d("Infor", "oldDist" + oldDist);
                    savedMatrix.set(matrix);
                    midPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends the gesture, so the finger left down does not drag until
                // the next ACTION_DOWN.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // Each move restarts from savedMatrix and adds the full offset from the start
                    // point, so offsets do not add up across events.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x,
                            event.getY() - startPoint.y);
                } else if (touchMode == 2) {
                    float newDis = spacing(event);
                    if (newDis > 10f) {
                        matrix.set(savedMatrix);
                        // The ratio of the current spread to the starting spread. For example,
                        // fingers that move from 200 to 300 px apart scale by 1.5 about the
                        // starting midpoint.
                        float scale = (newDis / oldDist);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        scaleImageView.setImageMatrix(matrix);
        // Returning true keeps the move and pointer events of this gesture coming to this
        // listener.
        return true;
    }

}
