/*
 * Result of RichTextParser.parseRichText: the text without style and link tags, plus stacks of
 * StyleTag and UrlTag whose offsets point into that text.
 */
package com.garsadex.pocket.notify.richtext;

import java.util.Stack;

/**
 * parseRichText 的结果: 去掉样式/链接标签后的文字, 以及各标签在文字中的位置
 */
public class RichTextParseResult {
    private String text;
    /**
     * Elements are pushed in the order their tags closed, so the top of each stack is the last tag
     * closed.
     */
    private Stack<StyleTag> styles = new Stack<StyleTag>();
    private Stack<UrlTag> urls = new Stack<UrlTag>();

    public RichTextParseResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Stack<StyleTag> getStyles() {
        return styles;
    }

    public Stack<UrlTag> getUrls() {
        return urls;
    }
}
