/*
 * Binds one row per person to item_person_statistics: the contact's name, an avatar loaded through
 * the optional ImageLoader, and the total formatted with a unit string chosen from dataType. Rows
 * are read by position from the list given to the constructor, so whoever changes that list must
 * call notifyDataSetChanged afterwards.
 */
package com.garsadex.pocket.subscribe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.subscribe.vo.PersonStatisticsLineVo;

import java.util.List;

/**
 * 按人统计的列表: 头像、名字与新增数. dataType 为统计的种类(1 客户, 2 客户跟进, 3 销售机会, 4 机会跟进),
 * 决定数量的单位.
 */
public class PersonStatisticsAdapter extends BaseAdapter {

    private final Context context;
    private final List<PersonStatisticsLineVo> lines;
    private final int dataType;
    /**
     * Optional; set it before the list draws, because getView skips avatar loading while it is
     * null.
     */
    private ImageLoader imageFetcher;

    public PersonStatisticsAdapter(Context context, List<PersonStatisticsLineVo> lines, int dataType) {
        this.context = context;
        this.lines = lines;
        this.dataType = dataType;
    }

    public void setImageFetcher(ImageLoader imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when there is no recycled one; the three children are looked up
        // again on every call since no holder is kept.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_person_statistics, parent, false);
        }
        PersonStatisticsLineVo vo = lines.get(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.person_statistics_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.person_statistics_name);
        TextView count = (TextView) convertView.findViewById(R.id.person_statistics_count);
        if (vo.contact != null) {
            name.setText(vo.contact.getName());
            if (imageFetcher != null) {
                imageFetcher.loadImage(PictureInfo.newContactSmall(vo.contact.thumbLabel), avatar);
            }
        } else {
            name.setText("");
            avatar.setImageDrawable(null);
        }
        // dataType 1 picks the customer unit and 3 the sales unit; 2, 4 and any other value fall
        // to the record unit, e.g. dataType 4 with total 7 formats the record string with 7.
        int unit = dataType == 1 ? R.string.statistics_unit_customer
                : dataType == 3 ? R.string.statistics_unit_sales : R.string.statistics_unit_record;
        count.setText(context.getString(unit, vo.total));
        return convertView;
    }
}
