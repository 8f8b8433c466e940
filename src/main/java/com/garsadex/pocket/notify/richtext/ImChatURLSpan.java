/*
 * Link span drawn in a fixed color without underline. Click handling comes from URLSpan unchanged.
 */
package com.garsadex.pocket.notify.richtext;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * 富文本里的链接: 指定颜色、无下划线, 点击用浏览器打开
 */
public class ImChatURLSpan extends URLSpan {
    private int color;

    public ImChatURLSpan(String url, int color) {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Sets the color and removes the underline, leaving the other paint settings as given.
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
