/*
 * Builds a dialog in code: a padded vertical layout with a message above one button, whose default
 * action closes the dialog.
 */
package com.garsadex.pocket.customer.wedget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 群发提示框: 一段提示和一个按钮
 */
public class MassTextingTipDialog extends Dialog {

    private final TextView messageView;
    private final Button button;

    public MassTextingTipDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the screen; at density 2.0 this is 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        messageView = new TextView(context);
        button = new Button(context);
        root.addView(messageView);
        root.addView(button);
        setContentView(root);
        // Default action, used until setOnButtonClickListener replaces it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setButtonText(int resId) {
        button.setText(resId);
    }

    /**
     * A view holds one click listener, so this replaces the dismiss action; the new listener must
     * call dismiss() itself if the dialog should close.
     */
    public void setOnButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
