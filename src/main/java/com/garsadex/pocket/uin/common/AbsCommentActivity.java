/*
 * Base for screens that put subclass content above a comment list. onCreate sets the subclass
 * layout, builds the content view, parses the intent, then wires the views. The layout must
 * contain ll_root, a BaseCommentFragment at frag_comment, and the text views tv_touch_to_retry and
 * tv_empty_view, because initViews casts and uses each one without null checks. Retry taps go to
 * whatever listener setRetryListener stored last.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;

public abstract class AbsCommentActivity extends BaseUmengStatisActivity {

	protected TextView retryView;

	protected BaseCommentFragment commentFragment;

	private View contentView;
	private TextView emptyView;
	private View.OnClickListener retryListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		// Built before initViews so it already exists when it is handed to the comment fragment as
		// its header.
		contentView = createContentView();
		parseIntent(getIntent());
		initViews();
	}

	protected abstract int getLayoutId();

	protected abstract View createContentView();

	protected abstract boolean isCommentEnabled();

	protected abstract long getCommentId();

	protected void parseIntent(Intent intent) {
	}

	protected void initViews() {
		View root = findViewById(R.id.ll_root);
		// The root takes focus in touch mode, so no child view holds the initial focus.
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		commentFragment = (BaseCommentFragment) getSupportFragmentManager().findFragmentById(R.id.frag_comment);
		commentFragment.setHeaderView(contentView);
		retryView = (TextView) this.findViewById(R.id.tv_touch_to_retry);
		emptyView = (TextView) this.findViewById(R.id.tv_empty_view);
		if (getEmptyHint() != null) {
			emptyView.setText(getEmptyHint());
		}

		retryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at tap time, so a listener set after onCreate still applies;
				// with none set, taps do nothing.
				if (retryListener != null) {
					retryListener.onClick(v);
				}
			}
		});
	}

	/**
	 * The text of the empty view; null keeps the layout's.
	 */
	public String getEmptyHint() {
		return null;
	}

	public void setEmptyText(int id) {
		if (emptyView != null) {
			emptyView.setText(id);
		}
	}

	public void showEmptyView() {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public void showRetryView() {
		if (retryView != null) {
			retryView.setVisibility(View.VISIBLE);
		}
	}

	public void hideRetryView() {
		if (retryView != null) {
			retryView.setVisibility(View.GONE);
		}
	}

	public void setRetryListener(View.OnClickListener listener) {
		this.retryListener = listener;
	}

}
