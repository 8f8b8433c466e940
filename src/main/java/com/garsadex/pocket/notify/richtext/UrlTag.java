/*
 * Rich-text element for a link span, keeping the href URL alongside the start, end and text.
 */
package com.garsadex.pocket.notify.richtext;

/**
 * 链接标签: &lt;a href="url"&gt;文字&lt;/a&gt;
 */
public class UrlTag extends RichTextElement {
    private String url;

    public UrlTag(int start, int end, String text, String url) {
        super(start, end, text);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
