/*
 * Binds expense analysis items into rows showing a type icon, type name, amount and percent, and
 * fits the three texts onto one line. getView reuses rows through AnalysisViewHolder and resets
 * widths and the price font to their defaults. It then normalises the item, fills the texts and
 * calls adjustWidths. adjustWidths measures the texts against a width derived from the screen and,
 * if they overflow, fixes the widths and may shrink the price font.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.expenses.ExpenseUtils;
import com.garsadex.pocket.expenses.vo.ExpenseAnalysisVo;
import com.garsadex.pocket.expenses.wedgit.IconImageView;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.List;

/**
 * 报销分析Adapter
 */
public class ExpensesAnalysisAdapter extends BaseListAdapter<ExpenseAnalysisVo.ExpenseAnalysisItem> {
	
	private ImageLoader imageWorker;
	/**
	 * Price text size read from the first inflated row, used to restore the font that adjustWidths
	 * may have shrunk on a recycled row.
	 */
	private float textSize = 0f;

	public ExpensesAnalysisAdapter(Context context, List<ExpenseAnalysisVo.ExpenseAnalysisItem> items) {
		super(context, items);
	}

	@Override
	public void setImageWorker(ImageLoader imageWorker) {
		this.imageWorker = imageWorker;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnalysisViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new AnalysisViewHolder();
			convertView = inflater.inflate(R.layout.item_expenses_analysis, parent,false);
			viewHolder.avatar = (IconImageView) convertView.findViewById(R.id.img_avatar);
			viewHolder.typeText = (TextView) convertView.findViewById(R.id.txt_type);
			viewHolder.priceText = (TextView) convertView.findViewById(R.id.txt_cur_price);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			textSize = viewHolder.priceText.getTextSize();
			viewHolder.percentText = (TextView) convertView.findViewById(R.id.txt_percent);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (AnalysisViewHolder) convertView.getTag();
		}
		final ExpenseAnalysisVo.ExpenseAnalysisItem item = items.get(position);
		
		//解决PriceTextView出现...的问题
		viewHolder.priceText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		viewHolder.percentText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		viewHolder.typeText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		viewHolder.priceText.getPaint().setTextSize(textSize);
		

		// Writes into the item itself: a percent of 0.03 is stored and shown as 0.1, so small
		// shares never display as zero.
		if(item.percent < 0.1){
			item.percent = 0.1;
		}
		if(item.type.name == null){
			item.type.name = "";
		}
		// Assistance items get a fixed name, drawn shapes with 10dp padding and no arrow. Other
		// items reset the padding to 0, so a recycled row loses the assistance padding.
		if(item.isAssistance) {
			item.type.name = getString(R.string.assistance);
			viewHolder.avatar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_assistance_bg));
			Drawable icon = context.getResources().getDrawable(R.drawable.shape_assistance_fg);
			viewHolder.avatar.setImageDrawable(icon);
			int padding = DensityUtils.dpToPx(context.getResources(), 10);
			viewHolder.avatar.setPadding(padding,padding,padding,padding);
			viewHolder.arrow.setVisibility(View.GONE);
		}else{
			viewHolder.avatar.setPadding(0,0,0,0);
			viewHolder.avatar.setIcon(item.type, imageWorker);
			viewHolder.arrow.setVisibility(View.VISIBLE);
		}
		viewHolder.priceText.setText("\uffe5" + ExpenseUtils.MoneyFormatter.formatMoney(item.amount));
        viewHolder.typeText.setText(""+item.type.name);
        viewHolder.percentText.setText("(" + DistanceFormatter.formatDecimal(item.percent, 1) + "%)");
		// A failure while measuring is logged, and the row is still returned with its default
		// widths.
		try {
			adjustWidths(viewHolder);
		} catch (Exception e) {
			AppLogger.log("ExpensesAnalysisAdapter", "计算宽度异常:"+Log.getStackTraceString(e));
			e.printStackTrace();
		}

		return convertView;
	}

	public void adjustWidths(AnalysisViewHolder viewHolder) {
		Resources resources = context.getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		//10 为 L型 arrowWidth 适配,108为固定
		int totalWidth = screenWidth - DensityUtils.dpToPx(resources, viewHolder.arrow.getVisibility()== View.GONE?(64+10+4+7):108);
        float priceWidth = viewHolder.priceText.getPaint().measureText(viewHolder.priceText.getText().toString());
		float percentWidth = viewHolder.percentText.getPaint().measureText(viewHolder.percentText.getText().toString());
		float typeWidth = viewHolder.typeText.getPaint().measureText(viewHolder.typeText.getText().toString());
		
		// Texts that fit keep their wrap widths. Otherwise, in the 756 px example, price 400,
		// percent 150 and type 300 sum to 850. The type then gets 756 - 150 - 400 - 30 = 176 px,
		// which is above the 111 px minimum (37dp), so all three widths are fixed.
		if((priceWidth+percentWidth+typeWidth) > totalWidth){
			int minTypeWidth = DensityUtils.dpToPx(resources, 53-16);
			int typeAdjustWidth = (int)(totalWidth - percentWidth - priceWidth - DensityUtils.dpToPx(resources, 10));
			if(typeAdjustWidth > minTypeWidth){
				viewHolder.percentText.getLayoutParams().width = (int) percentWidth;
                viewHolder.typeText.getLayoutParams().width = typeAdjustWidth;
                viewHolder.priceText.getLayoutParams().width = (int) priceWidth;
				
				return;
			}else{
				// When the type would fall to the minimum or below, it takes the minimum, and the
				// price gets what remains after the minimum, the percent and 10dp.
				viewHolder.typeText.getLayoutParams().width = minTypeWidth;
				viewHolder.percentText.getLayoutParams().width = (int) percentWidth;
				
				int priceMaxWidth = (int)(totalWidth - minTypeWidth - percentWidth - DensityUtils.dpToPx(resources, 10));
                // Shrinks the price font 2px at a time until the measured text fits in
                // priceMaxWidth.
                while (priceWidth > priceMaxWidth){
                    TextPaint textPaint = viewHolder.priceText.getPaint();
					textPaint.setTextSize(textPaint.getTextSize() - 2);
                    priceWidth = textPaint.measureText(viewHolder.priceText.getText().toString());
				}
				
				//最后没办法，只有这样了
				viewHolder.priceText.getLayoutParams().width = priceMaxWidth;
                return;
			}
		}
	}
	
	private class AnalysisViewHolder{
		public IconImageView avatar;
		public TextView typeText;
		public TextView priceText;
		public TextView percentText;
		public ImageView arrow;
	}

}
