/*
 * Binds purchase items from an expense detail into list rows, showing at most a capped number of
 * them. getView inflates or reuses a row and caches its views in ApprovalPurchaseViewHolder.
 * bindView then fills the type icon, type name, formatted date, money, optional description,
 * picture strip and divider from the item at that position. The image loader passed to
 * setItemImageWorker is shared by the icon and by each picture strip. The cap in maxCount limits
 * getCount, which also decides which row counts as last for the divider.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.expenses.ExpenseUtils;
import com.garsadex.pocket.expenses.activity.purchase.BasePurchaseCreateActivity;
import com.garsadex.pocket.expenses.vo.ExpenseDetailVo;
import com.garsadex.pocket.expenses.wedgit.IconImageView;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 采购流程列表adapter
 */
public class ApprovalPurchaseAdapter extends BaseListAdapter<ExpenseDetailVo.PurchaseItem> {

	/**
	 * Handed to a row's picture strip only when that row is first inflated, so setItemImageWorker
	 * must run before rows are created or those strips keep the earlier value.
	 */
	ImageLoader imageWorker;
	
	public static int MAX_VISIBLE_COUNT = 2;
	
	/**
	 * Copied from MAX_VISIBLE_COUNT when the adapter is built, so later changes to the static
	 * field do not reach existing adapters; setMaxCount changes it per instance.
	 */
	int maxCount = MAX_VISIBLE_COUNT;
	
	public Boolean showDivider = true;
	
	public ApprovalPurchaseAdapter(Context context, List<ExpenseDetailVo.PurchaseItem> items, Boolean isShowDivider) {
		super(context, items);
		showDivider = isShowDivider;
	}

	public void setItemImageWorker(ImageLoader imageWorker) {
		this.imageWorker = imageWorker;
	}

	@Override
	public int getCount() {
		int count = items.size();
		
		// Caps the row count: with five items and the default cap of 2 only the first two items
		// get rows, and with one item the count stays 1.
		if (count > maxCount) {
			count = maxCount;//最多显示maxCount条采购单
		}
		
		return count;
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
		ApprovalPurchaseViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ApprovalPurchaseViewHolder();
			convertView = inflater.inflate(R.layout.expenses_approal_pruchase_list_item, parent,false);
			viewHolder.avatar = (IconImageView) convertView.findViewById(R.id.iv_icon);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			viewHolder.moneyText = (TextView) convertView.findViewById(R.id.tv_money);
			viewHolder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
			viewHolder.divider = convertView.findViewById(R.id.iv_item_line);
			viewHolder.pictureLayout = (FlexiblePictureLayout) convertView.findViewById(R.id.fpl_picture_layout);
			viewHolder.pictureLayout.setImageWorker(imageWorker);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ApprovalPurchaseViewHolder) convertView.getTag();
		}
		bindView(viewHolder, position);
		return convertView;
	}
	
	public void bindView(ApprovalPurchaseViewHolder viewHolder, int position) {
		final ExpenseDetailVo.PurchaseItem item = items.get(position);

		//绑定头像
		viewHolder.avatar.setIcon(item.type, imageWorker);
		
		// 绑定名字
		viewHolder.nameText.setText(item.type.name);
		// 绑定日期
		viewHolder.dateText.setText(BasePurchaseCreateActivity.formatDate(item.date));
		// 绑定价格
		viewHolder.moneyText.setText(getString(R.string.expense_account_sym_rmb) + " "+ ExpenseUtils.MoneyFormatter.formatMoney(item.money));
		// 绑定描述
		if (!TextUtils.isEmpty(item.description)) {
			viewHolder.descText.setText(item.description);
			viewHolder.descText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.descText.setVisibility(View.GONE);
		}

		// 如果图片为空，隐藏pictureLayout控件
		if (item.pictures == null || item.pictures.size() == 0) {
			// 需要先隐藏掉，去重用的时候显示啊
			viewHolder.pictureLayout.setVisibility(View.GONE);
		} else {
			// Cleared first because a recycled row still holds the pictures of the item it showed
			// before.
			viewHolder.pictureLayout.removeAll();
			viewHolder.pictureLayout.setVisibility(View.VISIBLE);
			final ArrayList<String> imageUrls = new ArrayList<String>();
			for (int pictureIndex = 0; pictureIndex < item.pictures.size(); pictureIndex++) {
				ImJsonParser.ImPictureOrFile file = item.pictures.get(pictureIndex);
				viewHolder.pictureLayout.add(file, pictureIndex);
				// The click handler below opens this list of strings, built from each picture's
				// toString, at the clicked index.
				imageUrls.add(file.toString());
			}
			viewHolder.pictureLayout.enableClick();
			viewHolder.pictureLayout.setOnPictureClicListener(new FlexiblePictureLayout.OnPictureClickListener() {
						@Override
						public void onClick(int position, String mid, List<String> images) {
							IntentLauncher.CommonNavigator.openImageShowPos(context, imageUrls, true, position);
						}
					});
		}

		// When showDivider is false, only the last visible row hides its divider, judged against
		// the capped count; INVISIBLE keeps its space. Every other branch sets VISIBLE again, so a
		// recycled row does not keep a hidden divider.
		if (!showDivider) {

			if(position == getCount() - 1){
				viewHolder.divider.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.divider.setVisibility(View.VISIBLE);
			}
		}else{
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes effect the next time getCount is called, such as when the list is refreshed.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	public static class ApprovalPurchaseViewHolder{
		public IconImageView avatar;
		public TextView nameText;
		public TextView dateText;
		public TextView moneyText;
		public TextView descText;
		public FlexiblePictureLayout pictureLayout;
		public View divider;
	}

}
