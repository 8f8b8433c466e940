/*
 * Holds the divider view of a search list. It only looks up that view and adds no binding or click
 * behavior of its own.
 */
package com.garsadex.pocket.search.viewholders;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.widget.ListSeparator;

/**
 * 搜索的分割线
 */
public class SearchSeparatorViewHolder extends BaseSearchViewHolder<Object> {
    public ListSeparator separator;

    public SearchSeparatorViewHolder(View convertView) {
        super(convertView);
    }

    @Override
    protected void initViews(View convertView) {
        separator = (ListSeparator) convertView.findViewById(R.id.separator);
    }
}
