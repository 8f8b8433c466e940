/*
 * Base for parsed pieces of rich text, holding their offsets and matched text. Style and link
 * offsets point into the text with tags removed. Image and location offsets point into the text as
 * given.
 */
package com.garsadex.pocket.notify.richtext;

/**
 * 富文本中的一段: [start, end) 为它在文本中的位置
 */
public class RichTextElement {
    protected int start;
    protected int end;
    protected String text;

    public RichTextElement(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }
}
