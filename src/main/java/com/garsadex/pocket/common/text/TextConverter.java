/*
 * Replaces four HTML entities with their characters, and returns an empty string for null. &amp;
 * is replaced last, so "&amp;quot;" ends up as "&quot;" and is not decoded twice.
 */
package com.garsadex.pocket.common.text;

/**
 * 服务端富文本里的转义字符换回普通字符（&nbsp; &quot; &#39; &amp;），标签用的 &lt; &gt; 保持不变。
 */
public class TextConverter {

	public static String convert(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
