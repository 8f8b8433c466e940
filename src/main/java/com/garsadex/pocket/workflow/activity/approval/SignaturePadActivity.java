/*
 * Holds the intent extra keys that carry a signature result back to the approval screen, and a
 * helper that writes a Bitmap to a file as JPEG at quality 90. The class extends nothing and has
 * only static members.
 */
package com.garsadex.pocket.workflow.activity.approval;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 电子签名：签名结果回传给审批界面时用的 extra 名称，以及把签名图片存成 jpg
 */
public class SignaturePadActivity {

    public static final String EXTRA_FILE_NAME = "extra_file_name";
    public static final String EXTRA_SIGN_INFO = "extra_sign_info";
    public static final String EXTRA_FILE_INFO = "extra_file_info";
    public static final String EXTRA_REASON = "extra_reason";
    public static final String EXTRA_TASK_INST_ID = "extra_task_inst_id";
    public static final String EXTRA_DECISION = "extra_decision";

    /** 签名图片存成 jpg（覆盖原文件） */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        // Opening the stream truncates any existing file at this path, so an earlier signature
        // there is replaced.
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            // Closing in finally releases the file even when compress or flush throws.
            out.close();
        }
    }
}
