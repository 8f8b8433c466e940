/*
 * Sets up the list footer from a state number. State 1 shows the loading label and spinner, 2
 * hides both, and 3 shows a no-result label without a spinner. Any other state leaves the views
 * unchanged. bind does not call super, so the footer gets no click listener.
 */
package com.garsadex.pocket.search.viewholders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.search.vo.SearchFooterVo;

public class SearchFooterViewHolder extends BaseSearchViewHolder<SearchFooterVo> {
    public TextView label;
    public ProgressBar progressBar;

    public SearchFooterViewHolder(View itemView) {
        super(itemView);

    }

    @Override
    protected void initViews(View view) {
        label = (TextView) view.findViewById(R.id.txt_footer);
        progressBar = (ProgressBar) view.findViewById(R.id.probar_footer);
    }

    @Override
    public void bind(SearchFooterVo t, String keyword) {
        switch (t.state) {
            // 正在加载
            case 1:
                label.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                label.setText(R.string.retrievefromserver);
                break;
            // 正常情况
            case 2:
                // INVISIBLE rather than GONE keeps the footer's height while it is empty.
                label.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            // 从服务器请求到数据, 服务器没有其他更多数据
            case 3:
                label.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                label.setText(R.string.no_result);
                break;
            default:
                break;
        }
    }
}
