package com.garsadex.pocket.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.List;

/**
 * A list of choices with an optional title and a cancel row. Tapping a choice closes the dialog
 * and tells the listener its position and text. In mode 1 it sits at the bottom of the screen as
 * an action sheet, otherwise in the middle.
 */
public class ListDialog extends Dialog {

	public interface ItemClickListener {
		void onItemClick(int position, String text);
	}

	private final View cancelView;
	private ItemClickListener listener;
	private int mode;

	public ListDialog(Context context, List<String> items) {
		this(context, items, null);
	}

	public ListDialog(Context context, List<String> items, String title) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.dialog_list, null);
		TextView titleView = (TextView) root.findViewById(R.id.list_dialog_title);
		titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		LinearLayout itemsView = (LinearLayout) root.findViewById(R.id.list_dialog_items);
		for (int i = 0; i < items.size(); i++) {
			TextView item = (TextView) inflater.inflate(R.layout.item_moa_select, itemsView, false);
			item.setGravity(Gravity.CENTER);
			item.setText(items.get(i));
			final int position = i;
			final String text = items.get(i);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onItemClick(position, text);
					}
				}
			});
			itemsView.addView(item);
		}
		cancelView = root.findViewById(R.id.list_dialog_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setContentView(root);
		setCanceledOnTouchOutside(true);
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	public void setCancelButtonVisible(boolean visible) {
		cancelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** 1: an action sheet at the bottom; any other value: a dialog in the middle. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void show() {
		Window window = getWindow();
		if (window != null) {
			if (mode == 1) {
				window.setGravity(Gravity.BOTTOM);
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				window.setGravity(Gravity.CENTER);
			}
		}
		super.show();
	}
}
