/*
 * Sets up the RecyclerView with id recycler_list in the activity's layout as a vertical list,
 * using the adapter the activity provides through AdapterProvider, and forwards full data changes
 * to the activity. The activity must implement AdapterProvider and must have set its layout, since
 * both are used in the constructor.
 */
package com.garsadex.pocket.subscribe.controller;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garsadex.natgas.R;

/**
 * RecyclerView 列表页的列表部分: 在页面布局里找到列表(R.id.recycler_list), 按竖直方向排列, 装上页面给出的
 * 适配器, 数据变化时通知页面.
 */
public class SubscribeController {

    /** 列表页提供的适配器与数据变化的处理 */
    public interface AdapterProvider<VH extends RecyclerView.ViewHolder> {
        RecyclerView.Adapter<VH> createAdapter();

        void onDataChanged();
    }

    public <VH extends RecyclerView.ViewHolder> SubscribeController(Activity activity) {
        // Unchecked cast; an activity that does not implement AdapterProvider fails here with
        // ClassCastException.
        final AdapterProvider<VH> provider = (AdapterProvider<VH>) activity;
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<VH> adapter = provider.createAdapter();
        if (adapter != null) {
            // Only onChanged is overridden, so onDataChanged runs for notifyDataSetChanged but not
            // for the item-range notifications.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    provider.onDataChanged();
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }
}
