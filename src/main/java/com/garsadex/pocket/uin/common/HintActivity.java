package com.garsadex.pocket.uin.common;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

import java.io.Serializable;

/**
 * A hint page: a title, an optional picture, the hint and a bottom line in which one part
 * (extra_link_start, extra_link_len) is a link. Tapping the link hands extra_click_param to the
 * extra_onlinkclick listener and closes the page. Opened by IntentLauncher.CommonNavigator.openHint.
 */
public class HintActivity extends BaseFragmentActivity implements View.OnClickListener {

	/** Runs when the link is tapped; it travels in the Intent, so it must be serializable. */
	public interface OnLinkClickListener extends Serializable {
		void onHintAction(HintActivity activity, Object data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);
		TitleBar titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		titleBar.setCenterLabel(getIntent().getStringExtra("extra_title"));

		int imgId = getIntent().getIntExtra("extra_img", 0);
		if (imgId != 0) {
			ImageView image = (ImageView) findViewById(R.id.hint_image);
			image.setImageResource(imgId);
			image.setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.hint_text)).setText(getIntent().getStringExtra("extra_hint"));
		bindBottomHint((TextView) findViewById(R.id.hint_bottom_text));
	}

	private void bindBottomHint(TextView bottomView) {
		String text = getIntent().getStringExtra("extra_bottom_hint");
		if (TextUtils.isEmpty(text)) {
			bottomView.setVisibility(View.GONE);
			return;
		}
		final OnLinkClickListener listener = (OnLinkClickListener) getIntent().getSerializableExtra("extra_onlinkclick");
		final Parcelable param = getIntent().getParcelableExtra("extra_click_param");
		int start = getIntent().getIntExtra("extra_link_start", -1);
		int length = getIntent().getIntExtra("extra_link_len", 0);
		SpannableString ss = new SpannableString(text);
		if (listener != null && start >= 0 && length > 0 && start + length <= text.length()) {
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onHintAction(HintActivity.this, param);
					finish();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(getResources().getColor(R.color.hint_link_text));
					ds.setUnderlineText(false);
				}
			}, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			bottomView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		bottomView.setText(ss);
	}

	@Override
	public void onClick(View v) {
		// The title bar has only the back button.
		finish();
	}
}
