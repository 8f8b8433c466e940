package com.garsadex.pocket.sangforwidget.datetime.wheel;

/**
 * Told when a wheel's current item changes.
 */
public interface WheelChangeListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
