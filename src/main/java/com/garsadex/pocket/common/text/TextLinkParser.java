/*
 * The two parse overloads work in opposite directions. The display overload copies the text into a
 * SpannableStringBuilder and adds a URLSpan for each web address that Patterns.WEB_URL finds. The
 * send overload turns the URLSpans already in the text into LinkJsonData entries and returns the
 * plain string.
 */
package com.garsadex.pocket.common.text;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import com.garsadex.pocket.reply.pojo.Reply;

import java.util.List;
import java.util.regex.Matcher;

/**
 * 文字里的链接：显示时把网址标成可点的链接；发送时把输入框里的链接标记（URLSpan）取出来，只留文字。
 */
public class TextLinkParser {

	/**
	 * 显示用：复制 text（保留原有样式），网址加上链接；singleLine 时换行换成空格（列表里的一行摘要）。
	 */
	public static SpannableStringBuilder parse(CharSequence text, Context context, boolean singleLine) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		if (singleLine) {
			for (int i = 0; i < builder.length(); i++) {
				char c = builder.charAt(i);
				if (c == '\n' || c == '\r') {
					// Replacing one character with one character keeps every index and existing
					// span in place.
					builder.replace(i, i + 1, " ");
				}
			}
		}
		Matcher m = Patterns.WEB_URL.matcher(builder);
		while (m.find()) {
			// A range that already carries a URLSpan keeps its link, and no second span is added
			// over it.
			if (builder.getSpans(m.start(), m.end(), URLSpan.class).length > 0) {
				continue;
			}
			String url = m.group();
			if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
				url = "http://" + url;
			}
			builder.setSpan(new URLSpan(url), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * 发送用：text 里的每个链接标记（URLSpan）记进 links（不为 null 时，按出现顺序，含起止位置、文字与地址），
	 * 返回去掉标记的文字。
	 */
	public static String parse(CharSequence text, List<Reply.ContentJsonData.LinkJsonData> links, Context context) {
		if (text == null) {
			return "";
		}
		if (links != null && text instanceof Spanned) {
			final Spanned spanned = (Spanned) text;
			URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
			// Spans are sorted by start offset so that links are added to the list in reading
			// order.
			java.util.Arrays.sort(spans, new java.util.Comparator<URLSpan>() {
				@Override
				public int compare(URLSpan a, URLSpan b) {
					return spanned.getSpanStart(a) - spanned.getSpanStart(b);
				}
			});
			for (URLSpan span : spans) {
				Reply.ContentJsonData.LinkJsonData link = new Reply.ContentJsonData.LinkJsonData();
				link.start = spanned.getSpanStart(span);
				link.end = spanned.getSpanEnd(span);
				link.name = spanned.subSequence(link.start, link.end).toString();
				link.url = span.getURL();
				links.add(link);
			}
		}
		return text.toString();
	}
}
