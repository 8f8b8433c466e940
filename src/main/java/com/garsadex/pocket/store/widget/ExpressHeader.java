/*
 * Header of a delivery tracking page, inflated from a layout whose logo, name, tracking number and
 * state views are looked up once in the constructor. The setters only put text into those views.
 * loadLogo hands the picture to the caller's ImageLoader, so the header keeps no loader of its
 * own.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;

/**
 * 物流详情的头部：快递公司的标志与名称、运单号、物流状态。
 */
public class ExpressHeader extends LinearLayout {

	private final ImageView logoView;
	private final TextView nameView;
	private final TextView idView;
	private final TextView stateView;

	public ExpressHeader(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.store_express_header, this, true);
		logoView = (ImageView) findViewById(R.id.store_express_logo);
		nameView = (TextView) findViewById(R.id.store_express_name);
		idView = (TextView) findViewById(R.id.store_express_id);
		stateView = (TextView) findViewById(R.id.store_express_state);
	}

	public void setExpressName(String name) {
		nameView.setText(name);
	}

	public void setExpressId(String id) {
		idView.setText(id);
	}

	public void setExpressState(String state) {
		stateView.setText(state);
	}

	public void loadLogo(ImageLoader loader, ImJsonParser.ImPictureOrFile file) {
		// The file's string form is used as the picture key and loaded as a small image.
		loader.loadImage(PictureInfo.newImageSmall(file.toString(), true), logoView);
	}
}
