/*
 * Full-screen crop screen built on ImageScaleBaseActivity, which loads the image and handles pan
 * and zoom. On confirm, it cuts from scaleImageView's drawing cache the area under the
 * catchImageView frame, less a 2 dp margin on each side, and writes it as JPEG to a fixed path in
 * the images directory. The file path then goes to CroppedImageHandler when the caller is the main
 * message list; otherwise it is returned as the activity result.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.mine.activity.CroppedImageHandler;
import com.garsadex.pocket.utils.FileUtils;
import com.garsadex.pocket.utils.NetworkHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 支持裁剪
 */
public class ImageScaleActivity extends ImageScaleBaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_imagescale);
        // Extras are read first because loadBitmap, called from initViews, decodes bitmapPath.
        readIntentExtras();
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_confirm:
                try {
                    cropAndSaveImage();
                } catch (OutOfMemoryError e) {
                    Toast.makeText(ImageScaleActivity.this, R.string.image_handle_failed_try_again, Toast.LENGTH_SHORT)
                            .show();
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪并保存图片
     */
    protected void cropAndSaveImage() {
        // The crop area is the frame's visible rectangle in window coordinates, applied directly
        // to the image view's cache.
        Rect rect = new Rect();
        catchImageView.getGlobalVisibleRect(rect);
        //作画
        scaleImageView.setDrawingCacheEnabled(true);
        Bitmap image = scaleImageView.getDrawingCache();
        if (image == null) {
            throw new OutOfMemoryError();
        }

        // Insets by 2 dp on each side. For example, at density 2 a frame of (100, 200, 700, 800)
        // gives x 104, y 204, width 592 and height 592.
        image = Bitmap.createBitmap(image, rect.left + dpToPx(2), rect.top + dpToPx(2), rect.right - rect.left
                        - dpToPx(4), rect.bottom - rect.top - dpToPx(4)
        );
        if (NetworkHelper.isSdCardMounted()) {
            File file = new File(StoragePaths.IMAGES_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The name is fixed, so each crop overwrites the previous file.
            String fileName = StoragePaths.IMAGES_DIR + "/image";
            FileOutputStream dirfos = null;
            try {
                dirfos = new FileOutputStream(fileName);
                // 压缩
                if (image.compress(Bitmap.CompressFormat.JPEG, 89, dirfos)) {
                    // The source is matched in either the "from" extra or the transfer-data extra.
                    if ("main_message_list".equals(fromSource) || "main_message_list".equals(transferData)) {
                        CroppedImageHandler channelCase = new CroppedImageHandler();
                        channelCase.handle(fileName, this);
                    } else {
                        deliver(fileName);
                    }
                } else {
                    Toast.makeText(ImageScaleActivity.this, R.string.imageloaderror, Toast.LENGTH_SHORT).show();
                }

            } catch (FileNotFoundException e) {
                Toast.makeText(ImageScaleActivity.this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                // Creating the directory again gives the next attempt a place to write.
                if (!file.mkdirs()) {
                    file.mkdirs();
                }
                e.printStackTrace();
            } finally {
                // The stream is closed in every outcome, including a failed compress or a missing
                // file.
                FileUtils.closeQuietly(dirfos);
            }
        } else {
            Toast.makeText(ImageScaleActivity.this, R.string.sdcard_unmounted, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 裁好的图片交回调用方
     */
    protected void deliver(String fileName) {
        // Returns the saved path under "bitmappath" with RESULT_OK, the same key the base class
        // reads its input from.
        Intent intent = new Intent();
        intent.putExtra("bitmappath", fileName);
        setResult(RESULT_OK, intent);
        finish();
    }
}
