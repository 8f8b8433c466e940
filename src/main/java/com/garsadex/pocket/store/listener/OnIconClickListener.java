/*
 * Callback for a tap on the detail page icon; it receives the tapped view.
 */
package com.garsadex.pocket.store.listener;

import android.view.View;

/**
 * 详情页图标（购买按钮）点击
 */
public interface OnIconClickListener {

	void onIconClick(View view);
}
