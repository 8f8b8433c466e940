/*
 * Encodes a URL as a square black-and-white QR code Bitmap. The side length is given in dp and
 * converted to pixels for the device's density, so the image has the same physical size on every
 * screen.
 */
package com.garsadex.pocket.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.DensityUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码图片（zxing）。
 */
public class QrCodeGenerator {

	/** 二维码边长（dp） */
	private static final int SIZE_DP = 220;

	/**
	 * 把 url 编成黑白二维码；url 为空或编码失败时返回 null。
	 */
	public static Bitmap createQrCode(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// For example, 220 dp on a density-2 screen gives 440 px.
		int size = DensityUtils.dpToPx(context, SIZE_DP);
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// The quiet border around the code is one module wide.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			AppLogger.error("QrCodeGenerator", e);
			return null;
		}
		// The matrix's own size is read back rather than assuming the requested size.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels are stored row by row, so the pixel at (x, y) sits at index y * w + x.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The stride equals the width because each row of the array holds exactly one bitmap row.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
