/*
 * Sets the recycler list layout and creates a SubscribeController with this activity as its
 * adapter provider. By default the activity provides no adapter and ignores data changes, so
 * subclasses override both.
 */
package com.garsadex.pocket.uin.common;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.subscribe.controller.SubscribeController;

public class BaseRecyclerViewActivity<VH extends RecyclerView.ViewHolder> extends BaseImageCacheActivity implements SubscribeController.AdapterProvider<VH> {

    protected SubscribeController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_list);
        controller = new SubscribeController(this);
    }

    @Override
    public RecyclerView.Adapter<VH> createAdapter() {
        return null;
    }

    @Override
    public void onDataChanged() {
    }

}
