/*
 * Shows sales leads or customers in a sectioned list using one of two row layouts: a single-text
 * row, or a row that adds a line of follower names. One view type, set from outside, picks the
 * layout for every row. The distance-mode and follow-time flags change what each row displays.
 * Rows are recycled through a holder kept in the view's tag, and all text is rebound on every
 * call.
 */
package com.garsadex.pocket.customer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.adapters.SectionAdapter;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.List;
import java.util.TimeZone;

/**
 * 销售线索/客户adapter
 * 
 *
 */
public class CustomerLineAdapter extends
		SectionAdapter<CustomerLineVo> {

	private class CustomerLineHolder {
		TextView mainText, subText, sectionText, distanceText, followTime;
		ImageView lineImage, locationTag;
		View sectionsView;
	}

	private int highlightColor = Color.parseColor("#FF6000");// 高亮显示的颜色
	private int listMode = 10;// 10: 普通列表, 11: 显示距离

	private boolean showFollowTime;
	private String nullText;

	protected boolean distanceMode;

	public CustomerLineAdapter(Context context, List<CustomerLineVo> data) {
		super(context, data);
	}

	/**
	 * 设置是否显示距离
	 * 
	 * @param distances
	 *            是否显示距离
	 */
	public void setDistanceMode(boolean distances) {
		// Distance mode is kept both as the listMode code that getView checks and as a protected
		// flag.
		listMode = distances ? 11 : 10;
		this.distanceMode = distances;
	}

	public void setShowFollowTime(boolean show) {
		showFollowTime = show;
	}

	@Override
	protected boolean showSection(int position) {
		// There is no section for the first row, nor for any row whose previous item has
		// showDistance set.
		if (position == 0) return false;
		if (data.get(position - 1).showDistance) return false;
		return true;
	}

	private int viewType;

	@Override
	public int getItemViewType(int position) {
		// Every position reports the same type, the one last passed to setViewType. It should be
		// set before rows are created, because the layout inflated for a new row depends on it and
		// recycled rows keep that layout.
		return viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomerLineHolder holder = null;
		if (convertView == null) {
			holder = new CustomerLineHolder();
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.item_single_text, parent, false);
				holder.sectionsView = (FrameLayout) convertView.findViewById(R.id.sections);
				holder.sectionText = (TextView) convertView.findViewById(R.id.txt_sections);
				holder.mainText = (TextView) convertView.findViewById(R.id.txt_main_text);
				holder.distanceText = (TextView) convertView.findViewById(R.id.txt_distance);
				holder.locationTag = (ImageView) convertView.findViewById(R.id.img_location_tag);
				holder.followTime = (TextView) convertView.findViewById(R.id.tv_followed_time);
				// Both layouts bind a followTime view, so the follow-time code below works
				// whichever layout is in use.
				if (showFollowTime) {
					holder.followTime.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_customer_section, parent, false);
				holder.mainText = (TextView) convertView.findViewById(R.id.txt_main_text);
				holder.subText = (TextView) convertView.findViewById(R.id.txt_sub_text);
				holder.distanceText = (TextView) convertView.findViewById(R.id.txt_distance);
				holder.sectionsView = convertView.findViewById(R.id.sections);
				holder.sectionText = (TextView) convertView.findViewById(R.id.txt_sections);
				holder.lineImage = (ImageView) convertView.findViewById(R.id.img_line);
				holder.locationTag = (ImageView) convertView.findViewById(R.id.img_location_tag);
				holder.followTime = (TextView) convertView.findViewById(R.id.tv_followed_time);
				if (showFollowTime) {
					holder.followTime.setVisibility(View.VISIBLE);
				}
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (CustomerLineHolder) convertView.getTag();
		}

		CustomerLineVo vo = data.get(position);

		holder.mainText.setText(vo.name);
		if (showFollowTime) {
			if (vo.followTime != null) {
				holder.followTime.setText(context.getString(R.string.last_following_time, DateUtils.format(vo.followTime.longValue(), "yyyy-MM-dd HH:mm", (TimeZone) null)));
			} else {
				// A missing follow time shows a placeholder string, which is loaded once and then
				// cached in nullText.
				if (nullText == null) {
					nullText = context.getString(R.string.null_str);
				}
				holder.followTime.setText(context.getString(R.string.last_following_time, nullText));
			}
			// The view is made visible again on each bind, because showFollowTime may have changed
			// after the row was inflated.
			if (holder.followTime.getVisibility() != View.VISIBLE) {
				holder.followTime.setVisibility(View.VISIBLE);
			}
		} else {
			holder.followTime.setVisibility(View.GONE);
		}

		switch (getItemViewType(position)) {
		case 0:
			if (listMode == 11) {
				if (vo.showDistance) {
					// Below 1000 the meters are truncated to a whole number, so 850.7 shows "850".
					// From 1000 up the value is shown in km with two decimals, so 2500 shows
					// "2.50".
					if (vo.distance < 1000) {
						holder.distanceText.setText(context.getString(R.string.distance_n_meters, "" + (int) vo.distance));
                    } else {
                        holder.distanceText.setText(context.getString(R.string.distance_n_kms, String.format("%.2f", vo.distance / 1000)));
                    }
					holder.distanceText.setVisibility(View.VISIBLE);
				} else {
					holder.distanceText.setVisibility(View.GONE);
				}
			} else {
				holder.distanceText.setVisibility(View.GONE);
			}
			break;
		case 1:
			holder.subText.setSingleLine(true);
			String follows = "";
			// Empty names are skipped and each kept name gets "、" after it; the last separator is
			// then cut off, so ["A","","B"] yields "A、B".
			for (String f : vo.followNames) {
				if (!TextUtils.isEmpty(f)) follows += f + "、";
			}
			follows = follows.length() > 0 ? follows.substring(0, follows.length() - 1) : follows;
			holder.subText.setText(context.getString(R.string.follow_people) + ": " + follows);

			// The same distance rules as the single-text layout apply here.
			if (listMode != 11) {
				holder.distanceText.setVisibility(View.GONE);
			} else {
				if (vo.showDistance) {
					if (vo.distance < 1000) {
						holder.distanceText.setText(context.getString(R.string.distance_n_meters, "" + (int) vo.distance));
                    } else {
                        holder.distanceText.setText(context.getString(R.string.distance_n_kms, String.format("%.2f", vo.distance / 1000)));
                    }
					holder.distanceText.setVisibility(View.VISIBLE);
				} else {
					holder.distanceText.setVisibility(View.GONE);
				}
			}
			break;
		}

		// The section header is always hidden here. Only its top line is toggled, and that line is
		// shown for the first row alone.
		holder.sectionsView.setVisibility(View.GONE);
		holder.sectionsView.findViewById(R.id.img_sections_line_top).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

		// INVISIBLE rather than GONE keeps the marker's space, so text in located and unlocated
		// rows lines up.
		holder.locationTag.setVisibility(vo.isLocated ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts, matching the types 0 and 1 that getView handles.
		return 2;
	}

	@Override
	public String getSectionText(int position) {
		// The section title comes straight from each item's sectionName.
		return data.get(position).sectionName;
	}

	@Override
	public boolean hasSection(int position) {
		return true;
	}

	@Override
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

}
