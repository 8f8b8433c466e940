/*
 * Header of a product detail page, showing the icon, name, price, description, a buy button and an
 * on/off switch for a bought service. Both constructors run init, which inflates the layout and
 * makes the buy button forward its click to the OnIconClickListener set at that moment. The image
 * loader is built on first use and then kept. resetViews empties every field and hides the switch
 * before the view is reused for another product.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.pojo.StoreAttachment;
import com.garsadex.pocket.store.listener.OnIconClickListener;

/**
 * 产品详情的头部：图标、名称、价格、说明、购买按钮，以及已购服务的启用开关
 */
public class StoreDetailTextView extends LinearLayout {

	private ImageView iconView;
	private TextView nameView;
	private TextView priceView;
	private TextView detailView;
	private Button buyButton;
	private CheckBox professionSwitch;
	private ImageLoader imageLoader;
	private OnIconClickListener clickListener;

	public StoreDetailTextView(Context context) {
		super(context);
		init(context);
	}

	public StoreDetailTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.store_view_detail_text, this, true);
		iconView = (ImageView) findViewById(R.id.iv_store_icon);
		nameView = (TextView) findViewById(R.id.tv_store_name);
		priceView = (TextView) findViewById(R.id.tv_store_price);
		detailView = (TextView) findViewById(R.id.tv_store_detail);
		buyButton = (Button) findViewById(R.id.btn_store_buy);
		professionSwitch = (CheckBox) findViewById(R.id.cb_store_profession);
		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The clicked button itself is passed on as the view.
					clickListener.onIconClick(v);
				}
			}
		});
	}

	public void setStoreIcon(StoreAttachment icon) {
		// No icon, or an icon with no file, clears the picture, so a previous product's icon does
		// not stay on screen.
		if (icon == null || icon.file == null) {
			iconView.setImageDrawable(null);
			return;
		}
		if (imageLoader == null) {
			// Built only when the first real icon arrives and reused for later calls.
			imageLoader = new ImageLoaderBuilder(getContext()).build();
		}
		imageLoader.loadImage(PictureInfo.newImageSmall(icon.file.toString(), true), iconView);
	}

	public void setStoreTxt(String name) {
		nameView.setText(name);
	}

	public void setStoreDetail(String detail) {
		detailView.setText(detail);
	}

	public void setStorePriceValue(String price) {
		priceView.setText(price);
	}

	/**
	 * 购买按钮的点击
	 */
	public void setClickListener(OnIconClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * 能否购买（不是商店管理员时不能买企业服务）
	 */
	public void setBuyButton(boolean enabled) {
		// Only enables or disables the button; its listener stays attached.
		buyButton.setEnabled(enabled);
	}

	public void resetViews() {
		nameView.setText("");
		priceView.setText("");
		detailView.setText("");
		iconView.setImageDrawable(null);
		professionSwitch.setVisibility(GONE);
	}

	public void showProfessionItem() {
		professionSwitch.setVisibility(VISIBLE);
	}

	public void hideProfessionItem() {
		professionSwitch.setVisibility(GONE);
	}

	/**
	 * Setting the state from code does not fire the click listener, because a CheckBox calls
	 * OnClickListener only on real clicks.
	 */
	public void setProfessionOnOffStatus(boolean on) {
		professionSwitch.setChecked(on);
	}

	/**
	 * 开关当前（点击后即为要求的）状态
	 */
	public boolean getProfessionOnOffStatus() {
		// When read inside the click listener, this already holds the new state, because the
		// CheckBox toggles before onClick runs.
		return professionSwitch.isChecked();
	}

	public void setProfessionOnOffClickListener(OnClickListener listener) {
		professionSwitch.setOnClickListener(listener);
	}
}
