/*
 * A placeholder row with no views to set up. It uses the raw base type and only inherits the click
 * wiring.
 */
package com.garsadex.pocket.search.viewholders;

import android.view.View;

public class SearchEmptyViewHolder extends BaseSearchViewHolder {

    public SearchEmptyViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void initViews(View view) {

    }
}
