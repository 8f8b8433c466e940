/*
 * Inflates a titled form block for one contact, with a delete action shown only in edit mode.
 * Pressing delete tells the registered OnRemoveListener which frame to remove. Callers set and
 * read the modified flag to record changes that the block's inputs don't show; the frame itself
 * never changes it.
 */
package com.garsadex.pocket.customer.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 新建/编辑客户时一个联系人的表单块: 标题行(联系人N, 编辑模式下带删除), 下面逐行加入联系人字段和标签字段
 */
public class ContactInfoFrame extends LinearLayout {

    public interface OnRemoveListener {
        void onRemove(ContactInfoFrame frame);
    }

    private final TextView titleView;
    private final View deleteView;
    private OnRemoveListener removeListener;
    /** 在本块里选过标签等不由输入框反映的改动 */
    private boolean modified;

    public ContactInfoFrame(Context context) {
        this(context, null);
    }

    public ContactInfoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflated with attachToRoot true, so the layout's views become children of this frame and
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_contact_info_frame, this, true);
        titleView = (TextView) findViewById(R.id.txt_contact_frame_title);
        deleteView = findViewById(R.id.txt_contact_frame_delete);
        // Clicks do nothing until a listener is set; the frame passes itself so one listener can
        // serve many frames.
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removeListener != null) {
                    removeListener.onRemove(ContactInfoFrame.this);
                }
            }
        });
        // Starts outside edit mode, so the delete view stays GONE until setEditMode(true).
        setEditMode(false);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * 编辑模式下可以删除这个联系人
     */
    public void setEditMode(boolean editMode) {
        deleteView.setVisibility(editMode ? VISIBLE : GONE);
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        this.removeListener = listener;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }
}
