package com.garsadex.pocket.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter whose rows belong to named sections (getSectionText). A list that shows a pinned
 * section title asks hasSection and showSection for each row; by default a row starts a new
 * section when its text differs from the previous row's.
 */
public abstract class SectionAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected final LayoutInflater inflater;
	protected List<T> data;

	public SectionAdapter(Context context, List<T> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.data = data == null ? new ArrayList<T>() : data;
	}

	public abstract String getSectionText(int position);

	/**
	 * Whether the row belongs to a section at all.
	 */
	public abstract boolean hasSection(int position);

	/**
	 * Whether the row shows its section title above it.
	 */
	protected boolean showSection(int position) {
		if (!hasSection(position)) {
			return false;
		}
		if (position == 0) {
			return true;
		}
		String text = getSectionText(position);
		return text != null && !text.equals(getSectionText(position - 1));
	}

	/**
	 * Rows of adapters with several layouts follow this type.
	 */
	public void setViewType(int viewType) {
	}

	public List<T> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
