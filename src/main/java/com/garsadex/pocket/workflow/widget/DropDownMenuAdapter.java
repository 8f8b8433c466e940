/*
 * List adapter for a drop-down menu that shows each MenuItem's text and marks the row at
 * selectedIndex with a visible icon and orange text, leaving other rows gray. items, inflater and
 * selectedIndex are not set here and must be filled in by a subclass or same-package code before
 * the list is drawn. getView recycles rows through a ViewHolder that initHolder stores as the
 * row's tag.
 */
package com.garsadex.pocket.workflow.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;

import java.util.List;

/**
 * 下拉菜单adapter
 *
 */
public class DropDownMenuAdapter extends BaseAdapter {
    protected List<MenuItem> items;
    protected LayoutInflater inflater;
    /**
     * Row position to highlight; a value outside 0 to count-1 highlights no row.
     */
    protected int selectedIndex;

    public static class ViewHolder {
        public TextView label;
        public ImageView icon;
    }

    public static class MenuItem {
        public String text;

        @Override
        public String toString() {
            return text;
        }

    }

    public int getCount() {
        // A null list shows as an empty menu.
        return (items != null) ? items.size() : 0;
    }

    public Object getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            // Inflated with a null parent, so the layout root's own layout params are not applied.
            convertView = inflater.inflate(R.layout.item_drop_down_menu, null);
            initHolder(convertView, holder);
        }
        // Works for new and recycled rows alike because initHolder put the holder in the tag; an
        // override of initHolder must keep the setTag call.
        bindItem(position, (ViewHolder) convertView.getTag());
        return convertView;
    }

    protected void initHolder(View itemView, ViewHolder holder) {
        holder.label = (TextView) itemView.findViewById(R.id.popup_item);
        holder.icon = (ImageView) itemView.findViewById(R.id.selected);
        itemView.setTag(holder);
    }

    protected void bindItem(int position, ViewHolder holder) {
        if (items != null) {
            MenuItem item = items.get(position);
            if (item != null && holder != null) {
                // A null text leaves a recycled row's previous label in place.
                if (item.text != null) {
                    holder.label.setText(item.text);
                }

                // Example: with selectedIndex 2, row 2 shows the icon in orange while rows 0, 1
                // and 3 hide it in gray; both branches set both views, so recycled rows keep no
                // stale highlight.
                if (position == selectedIndex) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.label.setTextColor(MoaApplication.getInstance().getResources().getColor(R.color.color_selected_orange));
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.label.setTextColor(MoaApplication.getInstance().getResources().getColor(R.color.workflow_state_gray));
                }
            }
        }
    }
}
