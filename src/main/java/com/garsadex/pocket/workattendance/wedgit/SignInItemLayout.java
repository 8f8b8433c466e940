/*
 * A vertical row that inflates its own layout into itself. It offers setters for the on/off label,
 * expected time, signed time, status text, action icon and sign button. Callers style the row as
 * start or end of work and show or hide its parts. A few getters return the inner views for
 * changes the setters do not cover.
 */
package com.garsadex.pocket.workattendance.wedgit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 一行签到：上班/下班、应签时间、签到时间、状态与操作图标
 */
public class SignInItemLayout extends LinearLayout {

	private final TextView onOffText;
	private final TextView onOffTime;
	private final TextView signinTime;
	private final TextView signedText;
	private final ImageView actionIcon;
	private final Button signinBtn;

	public SignInItemLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.view_sign_in_item, this, true);
		onOffText = (TextView) findViewById(R.id.sign_item_on_off);
		onOffTime = (TextView) findViewById(R.id.sign_item_on_off_time);
		signinTime = (TextView) findViewById(R.id.sign_item_signin_time);
		signedText = (TextView) findViewById(R.id.sign_item_signed);
		actionIcon = (ImageView) findViewById(R.id.sign_item_action_icon);
		signinBtn = (Button) findViewById(R.id.sign_item_btn);
	}

	public void setBeginWorkStyle() {
		// Start and end rows differ only in the label color set here and in setEndWorkStyle.
		onOffText.setTextColor(getResources().getColor(R.color.wa_begin_work));
	}

	public void setEndWorkStyle() {
		onOffText.setTextColor(getResources().getColor(R.color.wa_end_work));
	}

	public void setOnOffText(String text) {
		onOffText.setText(text);
	}

	public void setOnOffText(int resId) {
		onOffText.setText(resId);
	}

	public void setOnOffTime(String time) {
		onOffTime.setText(time);
	}

	public void setOnOffTimeVisibility(int visibility) {
		onOffTime.setVisibility(visibility);
	}

	public void setSigninTime(String time) {
		signinTime.setText(time);
	}

	public TextView getSigninTime() {
		return signinTime;
	}

	public void setSigninTimeVisibility(int visibility) {
		signinTime.setVisibility(visibility);
	}

	/**
	 * Sets the signedText view; the Button's own label is not changed here.
	 */
	public void setSignedBtnText(String text) {
		signedText.setText(text);
	}

	public TextView getSignedTextView() {
		return signedText;
	}

	public void setSigninBtnEnabled(boolean enabled) {
		signinBtn.setEnabled(enabled);
		// A disabled button is also taken out of the layout (GONE), so it takes no space; enabling
		// makes it visible again.
		signinBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setIconEnable(boolean enabled) {
		// Only the enabled state changes; visibility is set separately with
		// setActionIconVisibility.
		actionIcon.setEnabled(enabled);
	}

	public ImageView getActionIconImageView() {
		return actionIcon;
	}

	public void setActionIconVisibility(int visibility) {
		actionIcon.setVisibility(visibility);
	}

	public void setActionIcon(int resId) {
		actionIcon.setImageResource(resId);
	}
}
