package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.List;

/**
 * A record's detail screen: the record (createContentView) with the people who liked it above its
 * replies (BaseCommentFragment), plus an error view for a record that failed to load or was
 * deleted. Subclasses read their extras in readIntent and set up views in initView.
 */
public abstract class BaseCommentActivity extends BaseUmengStatisActivity {

	protected BaseCommentFragment commentFragment;
	/** holds the record's view and the like line; the header of the replies */
	protected LinearLayout itemHost;

	private FrameLayout fragmentContainer;
	private TextView errorView;
	private TextView attitudeView;
	private View.OnClickListener reloadListener;
	private int errorTextRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntent(getIntent());
		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout titleContainer = new FrameLayout(this);
		titleContainer.setId(R.id.title_container);
		root.addView(titleContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout body = new FrameLayout(this);
		fragmentContainer = new FrameLayout(this);
		fragmentContainer.setId(R.id.frag_comment);
		body.addView(fragmentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		errorView = new TextView(this);
		errorView.setGravity(Gravity.CENTER);
		errorView.setPadding(pad, pad, pad, pad);
		errorView.setVisibility(View.GONE);
		body.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		itemHost = new LinearLayout(this);
		itemHost.setOrientation(LinearLayout.VERTICAL);
		View content = createContentView();
		if (content != null) {
			itemHost.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		attitudeView = new TextView(this);
		attitudeView.setPadding(pad, pad / 2, pad, pad / 2);
		attitudeView.setVisibility(View.GONE);
		itemHost.addView(attitudeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		commentFragment = new BaseCommentFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.frag_comment, commentFragment).commitNow();
		initView();
	}

	protected abstract View createContentView();

	/**
	 * The server id of the record shown.
	 */
	protected abstract long getLegWrkServerId();

	protected void readIntent(Intent intent) {
	}

	protected void initView() {
	}

	/**
	 * Puts the record above the replies.
	 */
	protected void initComment() {
		commentFragment.setHeaderView(itemHost);
	}

	public void setErrorText(int resId) {
		errorTextRes = resId;
	}

	public void setOnReloadListener(View.OnClickListener listener) {
		reloadListener = listener;
	}

	/**
	 * The record could not be loaded: the error text, tapping it reloads.
	 */
	public void showReloadView() {
		errorView.setText(errorTextRes != 0 ? errorTextRes : R.string.load_failed_tap_retry);
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reloadListener != null) {
					errorView.setVisibility(View.GONE);
					reloadListener.onClick(v);
				}
			}
		});
		errorView.setVisibility(View.VISIBLE);
		fragmentContainer.setVisibility(View.GONE);
	}

	/**
	 * The record is gone: only the error text.
	 */
	public void showErrorView() {
		if (errorTextRes != 0) {
			errorView.setText(errorTextRes);
		}
		errorView.setOnClickListener(null);
		errorView.setVisibility(View.VISIBLE);
		fragmentContainer.setVisibility(View.GONE);
	}

	public void showContentView() {
		errorView.setVisibility(View.GONE);
		fragmentContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows who liked the record (ids of contacts), by name; hidden when nobody did. The type,
	 * record and department name the record the likes belong to.
	 */
	public void bindAttitude(List<Long> attitude, Reply.ReplyType type, long recordId, long departmentId) {
		if (attitude == null || attitude.isEmpty()) {
			attitudeView.setVisibility(View.GONE);
			return;
		}
		StringBuilder names = new StringBuilder();
		for (Long id : attitude) {
			Contact contact = id == null ? null : ContactService.getContact(id);
			if (contact == null || contact.name == null) {
				continue;
			}
			if (names.length() > 0) {
				names.append("、");
			}
			names.append(contact.name);
		}
		if (names.length() == 0) {
			attitudeView.setVisibility(View.GONE);
			return;
		}
		attitudeView.setText("\u2764 " + names);
		attitudeView.setVisibility(View.VISIBLE);
	}
}
