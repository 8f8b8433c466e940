/*
 * Abstract adapter base that hands the items to ListBaseAdapter and keeps the context, a
 * LayoutInflater built from it, and an ImageLoader that is set separately.
 */
package com.garsadex.pocket.base;

import android.content.Context;
import android.view.LayoutInflater;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.adapters.ListBaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：持有数据列表、上下文和LayoutInflater，子类只需实现getView
 */
public abstract class BaseListAdapter<T> extends ListBaseAdapter<T> {

	protected Context context;
	protected LayoutInflater inflater;
	protected ImageLoader imageWorker;

	public BaseListAdapter(Context context, List<T> items) {
		super(items);
		this.context = context;
		// A null context leaves inflater null instead of failing in the constructor.
		this.inflater = context == null ? null : LayoutInflater.from(context);
	}

	protected String getString(int resId) {
		return context.getString(resId);
	}

	/**
	 * imageWorker stays null until this is called.
	 */
	public void setImageWorker(ImageLoader imageWorker) {
		this.imageWorker = imageWorker;
	}
}
