package com.garsadex.pocket.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garsadex.pocket.bitmapfun.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A list grouped by a section letter per row (subclasses give it with getSectionLetter; rows
 * whose letter is empty go under "#"). The first row of each letter shows the section header, the
 * last row of a section hides its divider, and a side bar finds sections through SectionIndexer.
 */
public abstract class IndexerAdapter extends BaseAdapter implements SectionIndexer {

	public interface OnDeleteListener {
		void onDelete(Object item);
	}

	protected final Context context;
	protected final LayoutInflater inflater;
	protected List dataList;
	protected OnDeleteListener onDeleteListener;

	public IndexerAdapter(Context context, List list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.dataList = list;
	}

	public abstract String getSectionLetter(int position);

	public boolean hasEmptyAcronym(int position) {
		return false;
	}

	/**
	 * Subclasses that show pictures keep the loader.
	 */
	public void setImageLoader(ImageLoader loader) {
	}

	/**
	 * Subclasses that can delete rows show their delete control while enabled.
	 */
	public void setDeleteMode(boolean enabled) {
	}

	public void setOnDeleteListener(OnDeleteListener listener) {
		this.onDeleteListener = listener;
	}

	public void setDataList(List list) {
		this.dataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The row's section: its upper-cased first letter, or "#" when empty or not A-Z.
	 */
	protected String sectionOf(int position) {
		if (hasEmptyAcronym(position)) {
			return "#";
		}
		String letter = getSectionLetter(position);
		if (letter == null || letter.length() == 0) {
			return "#";
		}
		char c = Character.toUpperCase(letter.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	/**
	 * Shows the section header on the first row of its section only.
	 */
	protected void bindSection(int position, TextView sectionView, FrameLayout sectionContainer) {
		String section = sectionOf(position);
		if (position == 0 || !section.equals(sectionOf(position - 1))) {
			sectionView.setText(section);
			sectionContainer.setVisibility(View.VISIBLE);
		} else {
			sectionContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the divider under the last row of a section.
	 */
	protected void bindDivider(int position, ImageView divider) {
		boolean last = position == getCount() - 1 || !sectionOf(position).equals(sectionOf(position + 1));
		divider.setVisibility(last ? View.GONE : View.VISIBLE);
	}

	@Override
	public Object[] getSections() {
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			String s = sectionOf(i);
			if (!sections.contains(s)) {
				sections.add(s);
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		Object[] sections = getSections();
		if (sectionIndex < 0 || sectionIndex >= sections.length) {
			return -1;
		}
		for (int i = 0; i < getCount(); i++) {
			if (sectionOf(i).equals(sections[sectionIndex])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] sections = getSections();
		String s = sectionOf(position);
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(s)) {
				return i;
			}
		}
		return 0;
	}
}
