/*
 * Renders one help question as a bold title followed by numbered answer lines in a vertical
 * layout. setData removes the old rows first, so the same view can be filled again. An answer that
 * is marked clickable and carries an intent is colored orange and starts that intent when tapped.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.entity.QuestionItem;

/**
 * 帮助页里的一个问题及其回答；可点的回答以橙色显示，点开它带的界面
 */
public class QuestionShowView extends LinearLayout {

    public QuestionShowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void setData(QuestionItem item) {
        // Clearing comes before the null check, so a null item leaves the view empty.
        removeAllViews();
        if (item == null) {
            return;
        }
        TextView title = new TextView(getContext());
        title.setText(item.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);
        if (item.answers == null) {
            return;
        }
        for (int i = 0; i < item.answers.size(); i++) {
            final QuestionItem.AnswerItem answer = item.answers.get(i);
            TextView tv = new TextView(getContext());
            // Numbering starts at 1, so the first answer reads "1. " followed by its content.
            tv.setText((i + 1) + ". " + answer.content);
            // Both the flag and a non-null intent are needed; otherwise the answer stays plain,
            // untappable text.
            if (answer.clickable && answer.intent != null) {
                tv.setTextColor(getResources().getColor(R.color.expenses_ff7f00));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(answer.intent);
                    }
                });
            }
            addView(tv);
        }
    }
}
