/*
 * Reads the local image file whose path is in data and reports its full bytes as base64. encode
 * returns an empty string when the path is not a file, is not a decodable image, or cannot be
 * read. toResult quotes the text so it arrives as a JS string.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 取本地图片（data 为文件路径）的 base64 文本，回调网页；读不到时回调空串
 */
public class ImgBase64Call extends JsCall {

    public ImgBase64Call(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        notifyResult(encode(new File(params.optString("data"))));
    }

    static String encode(File file) {
        if (!file.isFile()) {
            return "";
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoding bounds only reads the header, which checks that the file is an image without
        // loading its pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        // A non-image file leaves the width and height unset, so it is rejected here.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // NO_WRAP omits line breaks, so the text stays on one JS line; 3 input bytes become 4
            // characters.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected String toResult(Object result) {
        // Quoting escapes the base64 text, or an empty string, into a valid JS string literal for
        // the callback.
        return JSONObject.quote(String.valueOf(result));
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
