/*
 * Image marker parsed from rich text: its range and text via RichTextElement, plus a file key,
 * declared size and byte size.
 */
package com.garsadex.pocket.notify.richtext;

public class RichTextImage extends RichTextElement {
    public String fileKey;
    public float width;
    public float height;
    public long size;

    /**
     * size is not set here and stays 0 until assigned directly.
     */
    public RichTextImage(int start, int end, String text, String fileKey, float width, float height) {
        super(start, end, text);
        this.fileKey = fileKey;
        this.width = width;
        this.height = height;

    }
}
