/*
 * Inflates a fixed layout of icon, hint text and button into itself and offers setters for each
 * part. Callers set the icon, the hint, the button text and the click listener. The hint can be
 * text or a string resource, and both go to the same TextView. The content container can hide or
 * show all three at once.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 没有权限或需要先设置时的提示页：图标、提示文字和一个按钮
 */
public class PublicUnModifyPermissionView extends LinearLayout {
    private View content;
    private ImageView iconView;
    private TextView hintView;
    private Button button;

    public PublicUnModifyPermissionView(Context context) {
        this(context, null);
    }

    public PublicUnModifyPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaches the inflated layout to this view, so the findViewById calls below search inside
        // it and each of these ids must exist in that layout.
        LayoutInflater.from(context).inflate(R.layout.view_public_unmodify_permission, this, true);
        content = findViewById(R.id.public_content);
        iconView = (ImageView) findViewById(R.id.public_icon);
        hintView = (TextView) findViewById(R.id.public_hint);
        button = (Button) findViewById(R.id.public_btn);
    }

    /**
     * Returns the button itself for changes the setters below do not cover.
     */
    public Button getBtn() {
        return button;
    }

    public void setBtnListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setBtnText(CharSequence text) {
        button.setText(text);
    }

    public void setBtnTextRes(int resId) {
        button.setText(resId);
    }

    public void setIconRes(int resId) {
        iconView.setImageResource(resId);
    }

    public void setHintText(CharSequence text) {
        hintView.setText(text);
    }

    public void setTipRes(int resId) {
        hintView.setText(resId);
    }

    public void setTipColor(int color) {
        hintView.setTextColor(color);
    }

    /** 图标、提示和按钮整体的显示状态 */
    public void setContentVisibility(int visibility) {
        content.setVisibility(visibility);
    }
}
