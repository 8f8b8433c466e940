/*
 * Supplies pages to a vertical pager. Each ViewGroup-taking callback (startUpdate,
 * instantiateItem, destroyItem, setPrimaryItem, finishUpdate) forwards to a View-taking
 * counterpart, so a subclass can override either form. A subclass must implement getCount and
 * isViewFromObject, and must override creation and destruction in one of the two forms, or those
 * calls throw. Data-set observers are kept in one DataSetObservable through package-private
 * register and unregister calls.
 */
package com.garsadex.pocket.ui.widget.verticalViewPager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
	private DataSetObservable observable = new DataSetObservable();

	public PagerAdapter() {
	}

	public void startUpdate(ViewGroup container) {
		startUpdateView(container);
	}

	public Object instantiateItem(ViewGroup container, int position) {
		return instantiateView(container, position);
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		destroyView(container, position, object);
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		setPrimaryView(container, position, object);
	}

	public void finishUpdate(ViewGroup container) {
		finishUpdateView(container);
	}

	public void startUpdateView(View view) {
	}

	public Object instantiateView(View view, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	public void destroyView(View view, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	public void setPrimaryView(View view, int position, Object object) {
	}

	public void finishUpdateView(View view) {
	}

	public abstract boolean isViewFromObject(View view, Object object);

	public abstract int getCount();

	/**
	 * The null default means no adapter state is saved, and restoreState ignores whatever it
	 * receives.
	 */
	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	public int getItemPosition(Object object) {
		return -1;
	}

	void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/**
	 * Both page sizes default to 1.0f, one full page per position.
	 */
	public float getPageWidth(int position) {
		return 1.0f;
	}

	public float getPageOffsetWidth(int position) {
		return 1.0f;
	}
}
