/*
 * Binds legwork records to list rows and appends one extra footer row after them. Positions below
 * the data size are data rows inflated from item_legwrk_list; the single position after them
 * returns the stored footer view. Subclasses supply the record and its category for each position
 * and react to avatar clicks. The view type is derived from that category, so subclass categories
 * decide which rows share recycled views. dataList is the same list object the base adapter holds,
 * so a change through either reference shows in getCount.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.List;

/**
 * 外勤列表的适配器: 每行为外勤人的头像和名字、签到时间、内容与状态(草稿、已点评); 列表末尾可加一个
 * 尾部视图. 子类给出每行的数据与分类, 并处理头像的点击.
 */
public abstract class BaseLegwrkListAdapter<V extends LegworkVo> extends BaseListAdapter<V> {

    protected List<V> dataList;
    private View footerView;

    public BaseLegwrkListAdapter(Activity activity, List<V> list) {
        super(activity, list);
        // Keeps a reference to the base adapter's items list, not a copy, so both names see the
        // same contents.
        dataList = items;
    }

    /** 第 position 行的外勤 */
    public abstract V getDataItem(int position);

    /** 第 position 行的分类, 小于0为普通的外勤行 */
    public abstract int getItemType(int position);

    /** 点击了第 position 行的头像 */
    public abstract void onClickCallback(int position);

    /** 显示一条已被标记(已读/已点评)的外勤时调用 */
    public void onItemUpdated(V v) {
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    @Override
    public int getCount() {
        // The footer row counts only when a footer is set and there is data: with 3 records and a
        // footer the count is 4; with 0 records it is 0, so an empty list shows no footer.
        return dataList.size() + (footerView != null && !dataList.isEmpty() ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        // Three types: 0 for plain rows, 1 for rows with a category, 2 for the footer;
        // getItemViewType must stay within 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= dataList.size()) {
            return 2;
        }
        // A negative category maps to type 0 and any other value to type 1; for example, -1 gives
        // 0 and 0 gives 1.
        return getItemType(position) < 0 ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        // The footer position has no record behind it and yields null.
        return position < dataList.size() ? getDataItem(position) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position >= dataList.size()) {
            // The footer is returned as it is, bypassing convertView, so it is never inflated or
            // rebound here.
            return footerView;
        }
        // Recycled rows are reused, and every field below is set on each bind, so values from a
        // previous record do not stay on the row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_legwrk_list, parent, false);
        }
        V vo = getDataItem(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.legwrk_item_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.legwrk_item_name);
        if (vo.contact != null) {
            name.setText(vo.contact.getName());
            if (imageWorker != null) {
                imageWorker.loadImage(PictureInfo.newContactSmall(vo.contact.thumbLabel), avatar);
            }
        } else {
            name.setText("");
            // Clears the avatar so a recycled row does not keep another person's picture when this
            // record has no contact.
            avatar.setImageDrawable(null);
        }
        // A new listener is set on each bind, capturing this row's position for onClickCallback.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCallback(position);
            }
        });
        ((TextView) convertView.findViewById(R.id.legwrk_item_time)).setText(DateUtils.formatDateTime(vo.lwtime));
        ((TextView) convertView.findViewById(R.id.legwrk_item_content)).setText(vo.content == null ? "" : vo.content);
        TextView state = (TextView) convertView.findViewById(R.id.legwrk_item_state);
        if (vo.draft) {
            state.setText(R.string.legwrk_draft);
            state.setVisibility(View.VISIBLE);
        } else if (vo.marked) {
            state.setText(R.string.legwrk_marked);
            state.setVisibility(View.VISIBLE);
            // Runs each time a marked row is bound, including when it scrolls back into view, so
            // one record can trigger it many times.
            onItemUpdated(vo);
        } else {
            state.setVisibility(View.GONE);
        }
        return convertView;
    }
}
