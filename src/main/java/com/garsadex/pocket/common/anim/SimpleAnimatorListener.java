package com.garsadex.pocket.common.anim;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing, so a caller overrides only the events it needs.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
