/*
 * Keeps title, message, button texts and listeners in fields and copies them onto the views in
 * bind, so setters work both before and after the dialog is created. The views exist only after
 * onCreate, which Dialog runs when it is first shown. Until then bind returns early, and onCreate
 * calls it once the views are found. In ONE mode the negative button is hidden. Builder wraps a
 * single instance and forwards every setter to it.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * The app's confirm dialog: an optional title, a message and one or two buttons. Each button
 * closes the dialog, then runs its listener.
 */
public class MoaAlertDialog extends Dialog {

	public enum ButtonMode {
		ONE, TWO
	}

	private final ButtonMode buttonMode;
	private CharSequence title;
	private CharSequence message;
	private CharSequence positiveText;
	private CharSequence negativeText;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;

	private TextView titleView;
	private TextView messageView;
	private TextView positiveView;
	private TextView negativeView;

	public MoaAlertDialog(Context context) {
		this(context, ButtonMode.TWO);
	}

	public MoaAlertDialog(Context context, ButtonMode mode) {
		super(context);
		// A null mode falls back to two buttons, the same as the one-argument constructor.
		buttonMode = mode == null ? ButtonMode.TWO : mode;
		// Android requires window features to be requested before content is set, and
		// setContentView runs later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_moa_alert);
		titleView = (TextView) findViewById(R.id.moa_alert_title);
		messageView = (TextView) findViewById(R.id.moa_alert_message);
		positiveView = (TextView) findViewById(R.id.moa_alert_positive);
		negativeView = (TextView) findViewById(R.id.moa_alert_negative);
		positiveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is already dismissed when the listener runs, so a listener cannot
				// keep it open.
				dismiss();
				if (positiveListener != null) {
					positiveListener.onClick(v);
				}
			}
		});
		negativeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (negativeListener != null) {
					negativeListener.onClick(v);
				}
			}
		});
		// Set once here; buttonMode is final, so the negative button's visibility is not changed
		// after this.
		negativeView.setVisibility(buttonMode == ButtonMode.ONE ? View.GONE : View.VISIBLE);
		// Applies any values that were set before the views existed.
		bind();
	}

	private void bind() {
		// titleView stays null until onCreate; the fields keep the values meanwhile and onCreate
		// calls bind again.
		if (titleView == null) {
			return;
		}
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		messageView.setText(message);
		messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		// A null or empty text falls back to the ok and cancel string resources, so
		// setPositiveText with an empty string restores the default label.
		positiveView.setText(TextUtils.isEmpty(positiveText) ? getContext().getString(R.string.moa_alert_ok) : positiveText);
		negativeView.setText(TextUtils.isEmpty(negativeText) ? getContext().getString(R.string.moa_alert_cancel) : negativeText);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		bind();
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	public MoaAlertDialog setMessage(CharSequence message) {
		this.message = message;
		bind();
		return this;
	}

	public MoaAlertDialog setPositiveText(CharSequence text) {
		positiveText = text;
		bind();
		return this;
	}

	public MoaAlertDialog setNegativeText(CharSequence text) {
		negativeText = text;
		bind();
		return this;
	}

	public MoaAlertDialog setPositiveListener(View.OnClickListener listener) {
		positiveListener = listener;
		// Listeners are read at click time, so no bind is needed here.
		return this;
	}

	public MoaAlertDialog setNegativeListener(View.OnClickListener listener) {
		negativeListener = listener;
		return this;
	}

	/**
	 * Sets up one dialog. The dialog exists from the start, so a listener set after create()
	 * still reaches the instance create() returned.
	 */
	public static class Builder {
		/**
		 * Created in the constructor; create and show both return this same object, so show after
		 * create shows that one dialog.
		 */
		private final MoaAlertDialog dialog;

		public Builder(Context context) {
			this(context, ButtonMode.TWO);
		}

		public Builder(Context context, ButtonMode mode) {
			dialog = new MoaAlertDialog(context, mode);
		}

		public Builder setTitle(CharSequence title) {
			dialog.setTitle(title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		public Builder setPositiveText(CharSequence text) {
			dialog.setPositiveText(text);
			return this;
		}

		public Builder setNegativeText(CharSequence text) {
			dialog.setNegativeText(text);
			return this;
		}

		public Builder setPositiveListener(View.OnClickListener listener) {
			dialog.setPositiveListener(listener);
			return this;
		}

		public Builder setNegativeListener(View.OnClickListener listener) {
			dialog.setNegativeListener(listener);
			return this;
		}

		public MoaAlertDialog create() {
			return dialog;
		}

		public MoaAlertDialog show() {
			dialog.show();
			return dialog;
		}

		public void dismiss() {
			dialog.dismiss();
		}
	}
}
