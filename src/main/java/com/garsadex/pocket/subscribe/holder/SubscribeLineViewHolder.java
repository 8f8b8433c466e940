/*
 * RecyclerView row holder for a subscription line. It finds its views once at construction.
 * bindData then fills the title, content, a small circular icon, a section label for the subscribe
 * state, and the divider's visibility.
 */
package com.garsadex.pocket.subscribe.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.SectionHolder;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;

public class SubscribeLineViewHolder extends RecyclerView.ViewHolder {

	public SectionHolder sectionHolder;
	public ImageView iconView;
	public TextView titleView;
	public TextView contentView;
	public ImageView lineView;

	public SubscribeLineViewHolder(View itemView) {
		super(itemView);
		initViews();
	}

	public void initViews() {
		View view = itemView.findViewById(R.id.section);
		// The section view is wrapped in a SectionHolder, through which bindData sets the state
		// label.
		sectionHolder = new SectionHolder(view);
		iconView = (ImageView) itemView.findViewById(R.id.img_icon);
		titleView = (TextView) itemView.findViewById(R.id.txt_title);
		contentView = (TextView) itemView.findViewById(R.id.txt_content);
		lineView = (ImageView) itemView.findViewById(R.id.img_line);
	}

	public void bindData(SubscribeLineVo subscribeVo, ImageLoader iconLoader, boolean showLine) {
		titleView.setText(subscribeVo.title);
		contentView.setText(subscribeVo.content);
		// With no iconUrl the image view gets the layout's default image, so a recycled row does
		// not show the previous row's icon.
		if (subscribeVo.iconUrl != null) {
			// The icon is requested in the small size and cropped to a circle.
			PictureInfo pictureInfo = PictureInfo.newImageSmall(subscribeVo.iconUrl.toString(), false);
			pictureInfo.circle = true;
			iconLoader.loadImage(pictureInfo, iconView);
		} else {
			iconView.setImageResource(R.drawable.default_image);
		}
		// 1: subscribed; 2 and 3: not subscribed
		switch (subscribeVo.subscribeState) {
		// States outside 1 to 3 leave the section text unchanged, so a recycled row keeps its
		// previous label.
		case 1:
			sectionHolder.setText(R.string.has_subscribe);
			break;
		case 2:
		case 3:
			sectionHolder.setText(R.string.has_not_subscribe);
			break;
		}
		// GONE rather than INVISIBLE, so a hidden divider takes no space.
		lineView.setVisibility(showLine ? View.VISIBLE : View.GONE);
	}
}
