package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A dialog whose whole content is the subclass's layout (getLayoutId), bound in initView.
 * hostContext is the context that opened it (usually the activity).
 */
public abstract class BaseDialog extends Dialog {

	protected final Context hostContext;

	public BaseDialog(Context context) {
		super(context);
		hostContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Integer layoutId = getLayoutId();
		View view = layoutId == null ? new View(context) : LayoutInflater.from(context).inflate(layoutId, null);
		initView(view);
		setContentView(view);
	}

	/** The content's layout; null for none. */
	protected abstract Integer getLayoutId();

	/** Finds the content's views. Runs in the constructor. */
	protected abstract void initView(View view);
}
