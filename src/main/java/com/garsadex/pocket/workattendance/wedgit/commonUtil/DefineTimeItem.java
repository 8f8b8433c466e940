/*
 * Builds one row of the attendance time settings. createView inflates it and shows the item's
 * time. The row's name and click position come from its current index in the parent container.
 * That index is read on attach and on each click, so the name and position follow wherever the row
 * ends up. createView must run before the getters or showDivider, because the views are null until
 * then.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 考勤时间设置中的一行：名称与时间，点击交给 ClickListener（带行在容器中的位置）
 */
public class DefineTimeItem implements View.OnClickListener {

	public interface ClickListener {
		void clickCallback(View view, int position);
	}

	private final boolean oneDay;
	private ClickListener clickListener;
	private View contentView;
	private TextView nameView;
	private TextView timeView;
	private View dividerView;

	/**
	 * @param oneDay 一天一次（上班、下班）还是一天两次（上午、下午各上下班）
	 */
	public DefineTimeItem(boolean oneDay) {
		this.oneDay = oneDay;
	}

	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	public View createView(Context context, RepeatTimeItem item) {
		contentView = LayoutInflater.from(context).inflate(R.layout.item_define_time, null);
		nameView = (TextView) contentView.findViewById(R.id.define_time_name);
		timeView = (TextView) contentView.findViewById(R.id.define_time_value);
		dividerView = contentView.findViewById(R.id.define_time_divider);
		// The time shows only for an item that needs a punch and has a time; otherwise the view is
		// INVISIBLE and keeps its space.
		if (item != null && !TextUtils.isEmpty(item.time) && item.attendState == 1) {
			timeView.setText(item.time);
			timeView.setVisibility(View.VISIBLE);
		} else {
			timeView.setVisibility(View.INVISIBLE);
		}
		contentView.setOnClickListener(this);
		contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// The name is set on attach, when the row has a parent and its index is known.
				bindName();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
		return contentView;
	}

	/**
	 * 名称在容器中排好后才知道，按行的位置取 one_attendance / attendance_name
	 */
	private void bindName() {
		ViewGroup parent = (ViewGroup) contentView.getParent();
		// With no parent the first name is used; an index beyond the chosen array leaves the name
		// unchanged.
		int position = parent == null ? 0 : parent.indexOfChild(contentView);
		String[] names = contentView.getResources().getStringArray(oneDay ? R.array.one_attendance
				: R.array.attendance_name);
		if (position >= 0 && position < names.length) {
			nameView.setText(names[position]);
		}
	}

	public View getContentView() {
		return contentView;
	}

	public TextView getTimeView() {
		return timeView;
	}

	public void showDivider(boolean visible) {
		dividerView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		ViewGroup parent = (ViewGroup) contentView.getParent();
		// The position is read at click time, so it follows the row's current place in the
		// container; with no parent it is 0.
		int position = parent == null ? 0 : parent.indexOfChild(contentView);
		if (clickListener != null) {
			clickListener.clickCallback(v, position);
		}
	}
}
