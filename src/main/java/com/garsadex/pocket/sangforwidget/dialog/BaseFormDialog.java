package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A dialog with a title, a body that the subclass gives (getLayoutId, bindViews) and a confirm
 * button. With auto keyboard on, the body's edit text gets the focus and the keyboard when shown.
 * hostContext is the context that opened it (usually the activity).
 */
public abstract class BaseFormDialog extends Dialog {

	protected final Context hostContext;
	private final TextView titleView;
	protected final TextView cancelButton;
	protected final TextView confirmButton;
	private View.OnClickListener confirmListener;
	private boolean autoShowKeyboard;

	public BaseFormDialog(Context context) {
		super(context);
		hostContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(context).inflate(R.layout.dialog_base_form, null);
		titleView = (TextView) root.findViewById(R.id.base_form_dialog_title);
		cancelButton = (TextView) root.findViewById(R.id.base_form_dialog_cancel);
		confirmButton = (TextView) root.findViewById(R.id.base_form_dialog_confirm);
		ViewGroup content = (ViewGroup) root.findViewById(R.id.base_form_dialog_content);
		Integer layoutId = getLayoutId();
		View body = layoutId == null ? new View(context) : LayoutInflater.from(context).inflate(layoutId, content, false);
		content.addView(body);
		bindViews(body);
		cancelButton.setVisibility(View.GONE);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmListener != null) {
					confirmListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		setContentView(root);
		setTitle((CharSequence) null);
	}

	/** The body's layout; null for none. */
	protected abstract Integer getLayoutId();

	/** Finds the body's views. Runs in the constructor. */
	protected abstract void bindViews(View body);

	/** The body's edit text that auto keyboard focuses, or null. */
	protected EditText getEditTextView() {
		return null;
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	/** The confirm button runs this listener instead of closing the dialog. */
	public void setConfirmClickListener(View.OnClickListener listener) {
		confirmListener = listener;
	}

	public void setConfirmText(CharSequence text) {
		confirmButton.setText(text);
	}

	public void setAutoShowKeyboard(boolean show) {
		autoShowKeyboard = show;
	}

	@Override
	public void show() {
		super.show();
		EditText edit = getEditTextView();
		if (autoShowKeyboard && edit != null) {
			edit.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
