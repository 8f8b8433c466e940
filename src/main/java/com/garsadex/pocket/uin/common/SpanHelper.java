package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;
import android.util.TypedValue;

/**
 * Makes image spans that draw a piece of text (at 14sp) in one or several colours, so that the
 * text keeps its look as a single unit inside a line, e.g. a name and date after a title.
 */
public class SpanHelper {

	private static final float TEXT_SIZE_SP = 14f;

	public static ImageSpan createTextSpan(Context context, String text, int color) {
		return createMultiColorSpan(context, text, new int[] { color }, new int[0]);
	}

	/**
	 * colors[i] is used from splits[i - 1] (0 for the first) to splits[i]; the last colour runs to
	 * the end. A split outside the text is clamped. With fewer colours than parts, the last
	 * colour given is kept.
	 */
	public static ImageSpan createMultiColorSpan(Context context, String text, int[] colors, int[] splits) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics()));
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, fm.descent - fm.ascent);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float x = 0;
		int start = 0;
		for (int i = 0; i <= splits.length && start < text.length(); i++) {
			int end = i < splits.length ? Math.max(start, Math.min(splits[i], text.length())) : text.length();
			if (colors.length > 0) {
				paint.setColor(colors[Math.min(i, colors.length - 1)]);
			}
			String part = text.substring(start, end);
			canvas.drawText(part, x, -fm.ascent, paint);
			x += paint.measureText(part);
			start = end;
		}
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, width, height);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
	}
}
