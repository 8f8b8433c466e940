/*
 * Code-entry step: a numeric field, a hint naming the target phone when the activity is a
 * CellphoneProvider, and a resend button. The hosting activity drives the button: it answers
 * canResend and getResendSeconds, performs onResend, and pushes countdown ticks back through
 * update.
 */
package com.garsadex.pocket.mine.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsadex.natgas.R;
import com.garsadex.pocket.mine.activity.CellphoneProvider;
import com.garsadex.pocket.mine.activity.ModifyCellphoneActivity;
import com.garsadex.pocket.mine.activity.ResendCodeHost;
import com.garsadex.pocket.mine.activity.ResendListener;

/**
 * 第三步：输入短信验证码；重发按钮在倒计时结束前不可用
 */
public class EnterValidationCodeFragment extends ValidationFragment implements ModifyCellphoneActivity.CountdownView {

	/**
	 * Null until onCreateView runs, so update drops any tick that arrives before the view exists.
	 */
	private Button resendButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (getActivity() instanceof CellphoneProvider) {
			hintView.setText(getString(R.string.mine_code_sent_to, ((CellphoneProvider) getActivity()).getCellphone()));
		}
		resendButton = (Button) v.findViewById(R.id.step_resend);
		resendButton.setVisibility(View.VISIBLE);
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click does nothing unless the activity implements both interfaces and allows
				// resending. The button is disabled before onResend and is enabled again only by
				// update with 60 or more.
				if (getActivity() instanceof ResendCodeHost && ((ResendCodeHost) getActivity()).canResend()
						&& getActivity() instanceof ResendListener) {
					resendButton.setEnabled(false);
					((ResendListener) getActivity()).onResend();
				}
			}
		});
		// When the view is recreated during a countdown, the remaining seconds show at once
		// instead of an enabled button.
		if (getActivity() instanceof ResendCodeHost) {
			ResendCodeHost host = (ResendCodeHost) getActivity();
			if (!host.canResend()) {
				update(host.getResendSeconds());
			}
		}
		return v;
	}

	/** 倒计时：还剩 seconds 秒；满 60 秒表示已可重发 */
	@Override
	public void update(int seconds) {
		if (resendButton == null) {
			return;
		}
		// For example, update(45) disables the button and shows resendmsg followed by 45, while
		// update(60) enables it and shows resend_msg.
		if (seconds >= 60) {
			resendButton.setEnabled(true);
			resendButton.setText(R.string.resend_msg);
		} else {
			resendButton.setEnabled(false);
			resendButton.setText(getString(R.string.resendmsg) + seconds);
		}
	}

	@Override
	protected int getHintRes() {
		return R.string.verify_code;
	}

	@Override
	protected int getEmptyRes() {
		return R.string.mine_code_empty;
	}
}
