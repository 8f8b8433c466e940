/*
 * Stand-in for the view animation helper library (com.anim.view), which no registry serves. Only
 * the member the project calls: it hands on to Android's own ViewPropertyAnimator.
 */
package com.anim.view;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ViewAnimator {

	private ViewAnimator() {
	}

	public static ViewPropertyAnimator animate(View view) {
		return view.animate();
	}
}
