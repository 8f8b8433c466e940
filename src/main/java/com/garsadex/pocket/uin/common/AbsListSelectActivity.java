/*
 * List screen of Serializable items, styled from intent extras: title, per-item line limit,
 * ellipsize mode, enter and exit animation, and form mode. Form mode keeps the parent background
 * color; otherwise the background is white. The floating header is always off.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.AndroidUtils;

import java.io.Serializable;
import java.util.List;

public abstract class AbsListSelectActivity extends BaseListActivity<Serializable> {
	protected String title;
	protected int maxLines;
	protected TextUtils.TruncateAt ellipsize;

	private boolean animate;
	private boolean isForm;

	protected boolean isFormMode() {
		return isForm;
	}

	@Override
	protected int getBackgroundColor() {
		if (isFormMode()) {
			return super.getBackgroundColor();
		} else {
			return Color.WHITE;
		}

	}

	@Override
	protected boolean usesFloatingHeader() {
		return false;
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		title = intent.getStringExtra("extra_title");
		maxLines = intent.getIntExtra("extra_item_max_line", 0);
		String ellipseStr = intent.getStringExtra("extra_item_ellipse");
		if (ellipseStr != null) {
			try {
				// An unknown name makes valueOf throw; the error is logged and ellipsize stays
				// null, so no ellipsizing is applied.
				ellipsize = TextUtils.TruncateAt.valueOf(ellipseStr);
			} catch (Exception e) {
				AppLogger.log("AbsListSelectActivity", Log.getStackTraceString(e));
			}
		}

		animate = intent.getBooleanExtra("extra_animate", false);
		if (animate) {
			AndroidUtils.applyEnterAnimation(this);
		}
		// A missing extra leaves isForm false.
		isForm = intent.getBooleanExtra("extra_is_form", isForm);
		return intent;
	}

	@Override
	protected String getTitleText() {
		return title;
	}

	@Override
	public void finish() {
		super.finish();
		if (animate) {
			AndroidUtils.applyExitAnimation(this);
		}
	}

	@Override
	protected void setItems(List<Serializable> items) {
		super.setItems(items);
	}

	public void reload() {
		notifyDataChanged();
	}

	protected void applyTextStyle(TextView textView) {
		// For example, 1 gives a single line; 3 gives multiple lines capped at 3; 0, the default
		// when the extra is absent, gives multiple lines with no cap.
		if (maxLines == 1) {
			textView.setSingleLine(true);
		} else {
			textView.setSingleLine(false);
			if (maxLines > 1) {
				textView.setMaxLines(maxLines);
			}
		}
		if (ellipsize != null) {
			textView.setEllipsize(ellipsize);
		}
	}
}
