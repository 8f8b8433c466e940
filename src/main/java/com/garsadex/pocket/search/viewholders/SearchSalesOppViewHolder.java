/*
 * Shows one sales opportunity in search results: the plain-text name with the keyword highlighted
 * over at most two lines, the price, and the customer name. The steps line is always hidden. A tap
 * opens the opportunity detail, but only when the row's context is an Activity.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.search.vo.SearchSalesOppLineVo;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DensityUtils;

public class SearchSalesOppViewHolder extends BaseSearchViewHolder<SearchSalesOppLineVo> {
    TextView salesNameView;
    TextView customerNameView;
    TextView priceView;
    TextView stepsView;

    public SearchSalesOppViewHolder(View convertView) {
        super(convertView);
    }

    @Override
    protected void initViews(View convertView) {
        this.salesNameView = (TextView) convertView.findViewById(R.id.tv_sales_name);
        this.customerNameView = (TextView) convertView.findViewById(R.id.tv_customer_name);
        this.priceView = (TextView) convertView.findViewById(R.id.tv_sales_price);
        this.stepsView = (TextView) convertView.findViewById(R.id.tv_sales_steps);
    }

    @Override
    public void bind(SearchSalesOppLineVo postDataObj, String keyword) {
        super.bind(postDataObj, keyword);
        // Max lines and ellipsis are set on the view before the highlighted text is applied
        // through highlightWithLines.
        this.salesNameView.setMaxLines(2);
        this.salesNameView.setEllipsize(TextUtils.TruncateAt.END);

        // Rich-text markup is stripped first, so the keyword is matched against plain text.
        String salesText = RichTextParser.toPlainText(postDataObj.name);
        int salesWidth = getHighlightWidth(salesNameView);
        highlightWithLines(this.salesNameView, salesWidth, salesText, keyword, 2);

        this.priceView.setText(DistanceFormatter.format(postDataObj.price));
        // Hidden on every bind, so a reused row never shows steps.
        this.stepsView.setVisibility(View.GONE);
        this.customerNameView.setText(postDataObj.customerName);
    }

    @Override
    public int getHighlightWidth(TextView textView) {
        Resources resources = textView.getResources();
        // The width is the screen width minus 34 dp. For example, a 1080 px screen where dpToPx
        // gives 102 px yields 978.
        return (int) (resources.getDisplayMetrics().widthPixels - DensityUtils.dpToPx(resources, 34));
    }

    @Override
    public void highlightWithLines(TextView textView, int highlightWidth,
                                   String text, String filter, int maxLine) {
        // Passes 10 as the last argument, the same as the schedule row; the task row passes 6.
        ClipboardUtils.setHighlightText(textView, highlightWidth, text, filter, maxLine, 10);
    }

    @Override
    public void onItemClick(SearchSalesOppLineVo posterDataObj, String keyword) {
        // Taps from a non-Activity context are ignored.
        if (itemView.getContext() instanceof Activity) {
            IntentLauncher.SalesOppNavigator.openSalesOppDetail(
                    (Activity) itemView.getContext(),
                    posterDataObj.id,
                    1,
                    true
            );
        }
    }
}
