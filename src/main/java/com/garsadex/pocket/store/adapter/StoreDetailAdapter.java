/*
 * RecyclerView adapter for a product's introduction pictures. Every cell gets the same size: a
 * fixed height from dimens, with a 16:9 or 9:16 width chosen from the first picture's orientation.
 * setPictures replaces the adapter's own copy of the list, and release empties it when the screen
 * closes.
 */
package com.garsadex.pocket.store.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.pojo.StoreAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品详情页的介绍图片（横向滑动）。第一张图宽不小于高时按横图显示，否则按竖图显示
 */
public class StoreDetailAdapter extends RecyclerView.Adapter<StoreDetailAdapter.Holder> {

	private final Context context;
	private final ImageLoader imageLoader;
	private final List<StoreAttachment> pictures = new ArrayList<StoreAttachment>();

	static class Holder extends RecyclerView.ViewHolder {
		final ImageView imageView;

		Holder(ImageView imageView) {
			super(imageView);
			this.imageView = imageView;
		}
	}

	public StoreDetailAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoaderBuilder(context).build();
	}

	public void setPictures(List<StoreAttachment> list) {
		pictures.clear();
		if (list != null) {
			pictures.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * 按第一张图的宽高决定；没有图或不知道大小时为横图
	 */
	public boolean isHorizontal() {
		if (pictures.isEmpty()) {
			return true;
		}
		ImJsonParser.ImPictureOrFile file = pictures.get(0).file;
		// A missing file, or any width or height that is zero or below, counts as landscape.
		if (file == null || file.width <= 0 || file.height <= 0) {
			return true;
		}
		// A square picture (width equal to height) counts as landscape.
		return file.width >= file.height;
	}

	/**
	 * 界面关闭时放开图片
	 */
	public void release() {
		pictures.clear();
		// After the list is cleared and the adapter notified, there is nothing left to bind.
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The size is fixed when a holder is created, not when it is bound.
		int height = context.getResources().getDimensionPixelSize(
				isHorizontal() ? R.dimen.store_image_horizontal : R.dimen.store_image_vertical);
		// Multiplying before dividing keeps precision. With a height of 200px, landscape gives
		// 200*16/9 = 355 and portrait gives 200*9/16 = 112.
		int width = isHorizontal() ? height * 16 / 9 : height * 9 / 16;
		ImageView view = new ImageView(context);
		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, height);
		// The gap between cells reuses the coupon_margin_top dimension.
		params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.coupon_margin_top);
		view.setLayoutParams(params);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return new Holder(view);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		StoreAttachment attachment = pictures.get(position);
		// A null entry or a missing file leaves the image view without a load.
		if (attachment != null && attachment.file != null) {
			imageLoader.loadImage(PictureInfo.newImageSmall(attachment.file.toString(), false), holder.imageView);
		}
	}

	@Override
	public int getItemCount() {
		return pictures.size();
	}
}
