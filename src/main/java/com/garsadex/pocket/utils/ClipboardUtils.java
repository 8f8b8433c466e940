/*
 * Copies text to the system clipboard, joins collections into delimited strings and splits
 * delimited text back into numbers. It also colours every case-insensitive keyword match in a
 * TextView. Both setHighlightText paths end in highlight, and both find the first match through
 * indexOf. The width-aware path may first cut the front of the text so that the match falls inside
 * the visible lines.
 */
package com.garsadex.pocket.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.garsadex.pocket.MoaApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * 文字的复制、拼接/拆分与关键字高亮。
 */
public class ClipboardUtils {

	/** 关键字高亮的颜色 */
	private static final int HIGHLIGHT_COLOR = Color.rgb(0x2E, 0x7C, 0xF6);

	public interface ToStringConverter<T> {
		String convert(T t);
	}

	public static void copy(CharSequence text) {
		// This overload uses the application instance as the Context.
		copy(text, MoaApplication.getInstance());
	}

	public static void copy(CharSequence text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// getSystemService may return null, and in that case nothing is copied.
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
		}
	}

	public static <T> String join(Collection<T> items, ToStringConverter<T> converter, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (T item : items) {
			// The separator depends on the builder's length, so leading items that convert to
			// empty strings add no separator before the next item.
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(converter.convert(item));
		}
		return sb.toString();
	}

	public static String join(Collection<?> items, String separator) {
		// Each element is written with its toString(), and a null collection gives "" instead of
		// an exception.
		return items == null ? "" : TextUtils.join(separator, items);
	}

	/**
	 * 按分隔符拆成 long 列表；空串得到空列表，不是数字的片段跳过。
	 */
	public static List<Long> splitLongs(String text, String separator) {
		List<Long> list = new ArrayList<Long>();
		if (!TextUtils.isEmpty(text)) {
			// Pattern.quote makes the separator literal, so "." or "|" split on that character
			// instead of acting as a regex; empty or non-numeric pieces fail parseLong and are
			// dropped.
			for (String s : text.split(java.util.regex.Pattern.quote(separator))) {
				try {
					list.add(Long.parseLong(s.trim()));
				} catch (NumberFormatException e) {
					// 跳过
				}
			}
		}
		return list;
	}

	public static List<Integer> splitInts(String text, String separator) {
		List<Integer> list = new ArrayList<Integer>();
		for (Long l : splitLongs(text, separator)) {
			// intValue keeps only the low 32 bits, so longs outside the int range change value.
			list.add(l.intValue());
		}
		return list;
	}

	public static void setHighlightText(TextView view, String text, String keyword) {
		view.setText(highlight(text == null ? "" : text, keyword));
	}

	public static void setHighlightText(TextView view, int width, String text, String keyword, int maxLines, int lineLimit) {
		setHighlightText(view, width, text, keyword, maxLines, lineLimit, null);
	}

	/**
	 * 高亮关键字；关键字落在 maxLines 行之外时，从前面截掉一段（以“…”开头），让它能显示出来。
	 * lineLimit 为关键字前至少保留的字数。
	 */
	public static void setHighlightText(TextView view, int width, String text, String keyword, int maxLines, int lineLimit,
			String suffix) {
		if (text == null) {
			text = "";
		}
		int start = 0;
		int index = indexOf(text, keyword);
		if (index >= 0 && width > 0 && maxLines > 0) {
			// The width of one CJK character serves as the per-character estimate. For example,
			// width 300 with charWidth 30 gives 10 characters per line, and maxLines 2 gives
			// visible 20.
			float charWidth = view.getPaint().measureText("中");
			int visible = charWidth > 0 ? (int) (width / charWidth) * maxLines : text.length();
			int end = index + keyword.length();
			if (end > visible) {
				// Continuing the example, a keyword at index 25 with length 3 gives end 28. With
				// lineLimit 5, min(20, 9) is 9, so the text is cut at index 9. After the
				// one-character "…", the match occupies positions 17 to 20 and fits in the 20
				// visible characters.
				start = Math.max(0, Math.min(index - lineLimit, end - visible + 1));
			}
		}
		String shown = start > 0 ? "…" + text.substring(start) : text;
		SpannableStringBuilder sb = highlight(shown, keyword);
		if (suffix != null) {
			sb.append(suffix);
		}
		view.setText(sb);
	}

	private static SpannableStringBuilder highlight(String text, String keyword) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		if (TextUtils.isEmpty(keyword)) {
			return sb;
		}
		int i = indexOf(text, keyword);
		while (i >= 0) {
			sb.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), i, i + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The next search starts after the previous match, so matches never overlap: "aaa"
			// with the keyword "aa" gets one span.
			int next = text.toLowerCase(Locale.getDefault()).indexOf(keyword.toLowerCase(Locale.getDefault()), i + keyword.length());
			i = next;
		}
		return sb;
	}

	private static int indexOf(String text, String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			return -1;
		}
		// Both sides are lowercased in the default locale, so matching ignores case. A null or
		// empty keyword returns -1, which means no highlight and no truncation.
		return text.toLowerCase(Locale.getDefault()).indexOf(keyword.toLowerCase(Locale.getDefault()));
	}
}
