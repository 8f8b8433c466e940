package com.garsadex.pocket.sangforwidget.datetime.wheel;

/**
 * Told when the user starts turning a wheel and when it has settled.
 */
public interface WheelScrollListener {
	void onWheelScrollStarted(WheelView wheel);

	void onWheelScrollFinished(WheelView wheel);
}
