package com.garsadex.pocket.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.garsadex.pocket.bitmapfun.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有数据列表、上下文和LayoutInflater，子类只需实现getView
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected List<T> items;
	protected ImageLoader imageWorker;

	public BaseListAdapter(Context context, List<T> items) {
		this.context = context;
		this.inflater = context == null ? null : LayoutInflater.from(context);
		this.items = items == null ? new ArrayList<T>() : items;
	}

	protected String getString(int resId) {
		return context.getString(resId);
	}

	public void setImageWorker(ImageLoader imageWorker) {
		this.imageWorker = imageWorker;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
