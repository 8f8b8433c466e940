/*
 * Callback for a clicked text span, given its text and attached value.
 */
package com.garsadex.pocket.notify.activity;

import android.view.View;

/**
 * NoLineClickSpan 被点击时的回调：text 为该段文字，val 为创建时带上的对象
 */
public interface SpanClickListener {

	void onSpanClick(View view, String text, Object val);
}
