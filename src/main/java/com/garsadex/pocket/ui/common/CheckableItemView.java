package com.garsadex.pocket.ui.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.natgas.R;

/**
 * Makes a row of a screen a switch: tapping the row flips its check image and tells the listener,
 * unless the owner takes the tap itself with setClickListener (then it sets the state when it
 * knows it).
 */
public class CheckableItemView {

	public interface OnCheckChangedListener {
		void onCheckChanged(int id, boolean isChecked);
	}

	private final View itemView;
	private ImageView checkView;
	private boolean checked;
	private OnCheckChangedListener listener;
	private View.OnClickListener clickListener;

	public CheckableItemView(Activity activity, int itemId) {
		itemView = activity.findViewById(itemId);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(v);
					return;
				}
				setChecked(!checked);
				if (listener != null) {
					listener.onCheckChanged(itemView.getId(), checked);
				}
			}
		});
	}

	/** The image inside the row that shows the state. */
	public void setCheckViewId(int id) {
		checkView = (ImageView) itemView.findViewById(id);
		setChecked(checked);
	}

	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		this.listener = listener;
	}

	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checkView != null) {
			checkView.setImageResource(checked ? R.drawable.switch_open : R.drawable.switch_shut);
		}
	}

	public boolean isChecked() {
		return checked;
	}
}
