/*
 * Shows each item as a sales-opportunity row inflated from item_sales_opp and bound through a
 * SalesOppItemHolder kept in the view's tag, so recycled rows skip the view lookups. After
 * binding, columnCount decides whether the price and customer columns are shown. Every item must
 * be a SalesOpp, since getView casts it without checking.
 */
package com.garsadex.pocket.subscribe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.subscribe.controller.SalesOppItemHolder;

import java.util.List;

/**
 * 新增销售机会列表: 每行一个销售机会(名称、客户、金额、阶段), 由 SalesOppItemHolder 显示.
 */
public class SalesOppStatisticsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /** 每行显示的列数(名称、客户、金额); 阶段列总是显示 */
    private final int columnCount;
    private final List<Object> items;
    private ImageLoader mediumLoader;
    private ImageLoader smallLoader;

    public SalesOppStatisticsAdapter(Context context, int columnCount, List<Object> items) {
        this.inflater = LayoutInflater.from(context);
        this.columnCount = columnCount;
        this.items = items;
    }

    public void setImageFetchers(ImageLoader medium, ImageLoader small) {
        this.mediumLoader = medium;
        this.smallLoader = small;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SalesOppItemHolder holder;
        // A new view gets its holder attached as the tag; a recycled view reuses that tag, so
        // convertView must come from this adapter's layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sales_opp, parent, false);
            holder = new SalesOppItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SalesOppItemHolder) convertView.getTag();
        }
        holder.bind((SalesOpp) items.get(position), position);
        // 列数少于3时依次隐藏金额、客户列
        convertView.findViewById(R.id.tv_sales_price).setVisibility(columnCount >= 3 ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.tv_customer_name).setVisibility(columnCount >= 2 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
