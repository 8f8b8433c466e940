/*
 * Shows the entries of the expenses start page, each with an icon, a name, a divider and a count
 * badge. getView reuses rows through MainItemViewHolder and fills them from a ListItemValue.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseListAdapter;

/**
 * 我要报销首页面的适配器
 */
public class ExpensesMainAdapter extends BaseListAdapter<ExpensesMainAdapter.ListItemValue> {
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MainItemViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new MainItemViewHolder();
			convertView = inflater.inflate(R.layout.item_expenses_main, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.countText = (TextView) convertView.findViewById(R.id.tv_count);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (MainItemViewHolder) convertView.getTag();
		}
		
		ListItemValue value = items.get(position);
		viewHolder.nameText.setText(value.name);
		viewHolder.icon.setImageResource(value.resId);
		
		// Only the last row hides its divider; the others set it visible again because rows are
		// recycled.
		if(position == items.size()-1){
			convertView.findViewById(R.id.iv_item_line).setVisibility(View.GONE);
		}else{
			convertView.findViewById(R.id.iv_item_line).setVisibility(View.VISIBLE);
		}
		
		// The badge shows the count up to 99 and 99+ above that: 150 shows 99+, 5 shows 5, and
		// zero or a negative count hides it.
		if(value.hintNum > 0){
			if(value.hintNum > 99){
				viewHolder.countText.setText(""+99+"+");
			}else{
				viewHolder.countText.setText(""+value.hintNum);
			}
			viewHolder.countText.setVisibility(View.VISIBLE);
		}else{
			viewHolder.countText.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	protected ExpensesMainAdapter(){
		super(null, null);
	}
	
	public static class MainItemViewHolder{
		public ImageView icon;
		public TextView nameText;
		public TextView countText;
	}
	
	public static class ListItemValue{
		
		public int resId;
		public String name;
      public int hintNum = 0;
		public Intent intent;

		@Override
		public boolean equals(Object o) {
			// Two values with the same resId are equal; otherwise it falls back to the identity
			// check from Object.
			return o instanceof ListItemValue && resId == ((ListItemValue)o).resId ? true : super.equals(o);
		}

		@Override
		public String toString() {
			return "ListItemValue{" +
					"resId=" + resId +
					", name='" + name + '\'' +
					", hintNum=" + hintNum +
					", intent=" + intent +
					'}';
		}
	}

}
