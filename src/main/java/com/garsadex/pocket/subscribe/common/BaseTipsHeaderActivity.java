/*
 * List screen whose header is the sticky section layout. Tapping anywhere on that header opens
 * NewlyHistogramActivity.
 */
package com.garsadex.pocket.subscribe.common;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.subscribe.NewlyHistogramActivity;

public class BaseTipsHeaderActivity extends BaseListActivity {
    private View headerView;

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot false, the container's layout params are applied but the caller adds
        // the view itself.
        headerView = inflater.inflate(R.layout.header_sticky_section, container, false);
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseTipsHeaderActivity.this, NewlyHistogramActivity.class));
            }
        });
        return headerView;
    }

}
