/*
 * Rich-text element for a bold or font-colored span, storing its Type and a color string alongside
 * the start, end and text passed to RichTextElement.
 */
package com.garsadex.pocket.notify.richtext;

/**
 * 样式标签: &lt;b&gt;粗体&lt;/b&gt;、&lt;font color="#RRGGBB"&gt;彩色&lt;/font&gt;
 */
public class StyleTag extends RichTextElement {

    public enum Type {
        BOLD, COLOR
    }

    private Type type;
    private String color;

    public StyleTag(int start, int end, String text, Type type, String color) {
        super(start, end, text);
        this.type = type;
        this.color = color;
    }

    public Type getType() {
        return type;
    }

    public String getColor() {
        return color;
    }
}
