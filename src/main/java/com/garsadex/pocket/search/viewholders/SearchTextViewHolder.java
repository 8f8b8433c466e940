/*
 * The base for rows that use a shared layout of avatar, main text and sub text. It fills the base
 * class's no-op highlight hooks with ClipboardUtils calls sized to the screen width minus 89 dp.
 * Subclasses change the line limit by overriding getLineLimit.
 */
package com.garsadex.pocket.search.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DensityUtils;

public abstract class SearchTextViewHolder<T> extends BaseSearchViewHolder<T> {

    public ImageView avatar;
    public TextView mainText, subText;

    public SearchTextViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void initViews(View view) {
        this.avatar = (ImageView) view.findViewById(R.id.img_avatar);
        this.mainText = (TextView) view.findViewById(R.id.txt_main);
        this.subText = (TextView) view.findViewById(R.id.txt_sub);
    }

    public void highlightWithLines(TextView view, int width, String text, String keyword, int maxLines) {
        // maxLines is the number of visible lines. getLineLimit gives the helper's limit, which is
        // 10 unless overridden.
        ClipboardUtils.setHighlightText(view, width, text, keyword, maxLines, getLineLimit());
    }

    public void highlightWithSuffix(TextView view, int width, String text, String keyword, int visibleLines, String suffix) {
        ClipboardUtils.setHighlightText(view, width, text, keyword, visibleLines, getLineLimit(), suffix);
    }

    public int getLineLimit() {
        return 10;
    }

    @Override
    public int getHighlightWidth(TextView view) {
        Resources res = view.getResources();
        // For example, a 1080 px screen at density 3 gives 1080 - 267 = 813.
        return (int) (res.getDisplayMetrics().widthPixels - DensityUtils.dpToPx(res, 89));
    }

    @Override
    public void highlight(TextView view, int width, String text, String keyword) {
        // A single-line highlight with a fixed limit of 6 that does not follow getLineLimit.
        ClipboardUtils.setHighlightText(view, width, text, keyword, 1, 6);
    }
}
