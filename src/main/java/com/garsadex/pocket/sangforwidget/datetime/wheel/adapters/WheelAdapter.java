/*
 * Holds a fixed array of items for a wheel picker, each read back by index as the object itself or
 * as its text, plus a text size in pixels that starts at 18 scaled pixels and can be changed.
 */
package com.garsadex.pocket.sangforwidget.datetime.wheel.adapters;

import android.content.Context;

import java.util.List;

/**
 * The items of a wheel, shown by their text (toString), at a text size in pixels.
 */
public class WheelAdapter<T> {

	private final Object[] items;
	private int textSize;

	public WheelAdapter(Context context, T[] items) {
		// A null array becomes empty, so getItemsCount returns 0.
		this.items = items == null ? new Object[0] : items;
		// With a scaledDensity of 2.0 this gives 36 pixels.
		this.textSize = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public WheelAdapter(Context context, List<T> items) {
		this(context, (T[]) items.toArray());
	}

	public int getItemsCount() {
		return items.length;
	}

	@SuppressWarnings("unchecked")
	public T getItem(int index) {
		return (T) items[index];
	}

	public CharSequence getItemText(int index) {
		Object item = items[index];
		// A null entry shows as an empty string.
		return item == null ? "" : item.toString();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}
}
