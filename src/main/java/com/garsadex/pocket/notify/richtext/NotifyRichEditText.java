/*
 * EditText for notification bodies that keeps its text in the stored form. Tags inserted at the
 * cursor therefore stay raw markup, and getRichText returns them as typed.
 */
package com.garsadex.pocket.notify.richtext;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 编辑工作通知正文: 文字之外可插入图片和位置标签(格式见 RichTextParser)
 */
public class NotifyRichEditText extends EditText {

    public NotifyRichEditText(Context context) {
        super(context);
    }

    public NotifyRichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 在光标处插入一个标签 */
    public void insertTag(String tag) {
        Editable editable = getText();
        // getSelectionStart is -1 when there is no cursor. Clamping to 0 inserts at the start
        // instead of failing.
        int pos = Math.max(0, getSelectionStart());
        editable.insert(pos, tag);
    }

    /** 存储格式的正文 */
    public String getRichText() {
        return getText().toString();
    }
}
