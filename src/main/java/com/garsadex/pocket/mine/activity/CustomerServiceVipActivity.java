/*
 * Shows the VIP customer's assigned service assistant: an intro line with the assistant's name,
 * the work phone, home phone and QQ, and a background picture. An empty VipInfo is displayed first
 * so every field has placeholder text, then VipService.loadVipInfo replaces it on success. Picture
 * loading pauses and resumes with the activity lifecycle. The phone rows dial with spaces and
 * hyphens stripped and call VipService.callVipService through the dial callback. The QQ row copies
 * the number and offers to open QQ, or warns when QQ is not installed.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.ImageLoadCallback;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.interaction.ButtonTouchListener;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.service.VipService;
import com.garsadex.pocket.mine.vo.VipInfo;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.uin.widget.AutoFitImageView;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.PhoneUtils;

/**
 * vip客户专属客服代表页面
 */
public class CustomerServiceVipActivity extends BaseImageCacheActivity implements View.OnClickListener {

	// views
	private TextView assistantTipTv;
	private TextView workPhotoTv;
	private TextView homePhoneTv;
	private TextView qqTv;
	private AutoFitImageView assistantBg;
	// assistant info
	private VipInfo vipInfo;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_service_vip);
		imageLoader = new ImageLoaderBuilder(this, false).build();
		// No placeholder bitmap and no fade-in, so the background stays empty until the picture
		// arrives, then appears at once.
		imageLoader.setLoadingImage((Bitmap) null);
		imageLoader.setImageFadeIn(false);
		imageLoader.setCompressFormat(Bitmap.CompressFormat.PNG);
		initViews();
		loadVipInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loader work is paused in onPause and resumed here and in onActivityResult.
		if (imageLoader != null) {
			imageLoader.setPauseWork(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (imageLoader != null) {
			imageLoader.setPauseWork(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (imageLoader != null) {
			imageLoader.setPauseWork(false);
		}
	}

	private void initViews() {
		// bg
		assistantBg = (AutoFitImageView) findViewById(R.id.im_assistant_bg);
		// text views
		assistantTipTv = (TextView) findViewById(R.id.tv_assistant_tip);
		workPhotoTv = (TextView) findViewById(R.id.tv_work_photo);
		homePhoneTv = (TextView) findViewById(R.id.tv_home_phone);
		qqTv = (TextView) findViewById(R.id.tv_qq);
		// fix type
		assistantBg.setFixMode(1);
		// back
		View backView = findViewById(R.id.back);
		backView.setOnClickListener(this);
		ButtonTouchListener btl = new ButtonTouchListener();
		// The touch listener is attached only on API 11 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			backView.setOnTouchListener(btl);
		}
		// click listeners
		findViewById(R.id.ll_work_photo).setOnClickListener(this);
		findViewById(R.id.ll_home_phone).setOnClickListener(this);
		findViewById(R.id.ll_qq).setOnClickListener(this);

		// The empty VipInfo yields placeholders: four spaces for the name and single spaces for
		// the numbers. It has no picture, and it sets the vipInfo field, so clicks before loading
		// just log warnings.
		showVipInfo(new VipInfo());
	}

	private void loadVipInfo() {
		VipService.loadVipInfo(new ResultCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// On error or null data, the placeholders stay.
				if (result.isError || result.data == null) {
					return;
				}
				showVipInfo((VipInfo) result.data);
			}
		});
	}

	private void showVipInfo(final VipInfo vipInfo) {
		if (isFinishing() || vipInfo == null)
			return;
		// The field is set before posting, so the click handlers use the newest info even before
		// the views update.
		this.vipInfo = vipInfo;
		// Runs the view updates on the UI thread, because loadVipInfo's callback may arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				assistantTipTv.setText(getString(R.string.vip_assistant_tip,
						(vipInfo.assistantName == null ? "    " : vipInfo.assistantName), DomainService.getDomainType()));
				workPhotoTv.setText(vipInfo.workPhone == null ? " " : vipInfo.workPhone);
				homePhoneTv.setText(vipInfo.homePhone == null ? " " : vipInfo.homePhone);
				qqTv.setText(vipInfo.qq == null ? " " : vipInfo.qq);
				loadPicture(vipInfo.picture);
			}
		});
	}

	private void loadPicture(ImJsonParser.ImPictureOrFile picture) {
		if (picture == null || imageLoader == null)
			return;
		// The picture's string form is the load source, decoded as full-colour ARGB_8888.
		PictureInfo picInfo = PictureInfo.newImageLarge(picture.toString(), true);
		picInfo.isARGB8888 = true;
		imageLoader.loadImage(picInfo, null, new ImageLoadCallback() {
			@Override
			public void setImage(boolean isThumnail) {
			}

			@Override
			public void onBitmapLoaded(Bitmap bmp) {
				// The loaded bitmap goes directly into the auto-fit background view.
				assistantBg.setBitmap(bmp);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.ll_work_photo: {
			if (vipInfo == null) {
				break;
			}
			if (TextUtils.isEmpty(vipInfo.workPhone)) {
				AppLogger.warn("CustomerServiceVipActivity", "workPhone is empty");
				break;
			}
			PhoneUtils.PhoneCallback callback = new PhoneUtils.PhoneCallback() {

				@Override
				public void onPhoneCallback(String phoneNum) {
					// This reads the vipInfo field when the callback fires, so the vipId is the
					// one current at that moment.
					VipService.callVipService(vipInfo.vipId);
				}
			};
			PhoneUtils.dial(this, vipInfo.workPhone.replaceAll("[ -]", ""), callback);
		}
			break;
		case R.id.ll_home_phone:
			if (vipInfo == null) {
				break;
			}
			if (TextUtils.isEmpty(vipInfo.homePhone)) {
				AppLogger.warn("CustomerServiceVipActivity", "homePhone is empty");
				break;
			}
			PhoneUtils.PhoneCallback callback = new PhoneUtils.PhoneCallback() {

				@Override
				public void onPhoneCallback(String phoneNum) {
					VipService.callVipService(vipInfo.vipId);
				}
			};
			PhoneUtils.dial(this, vipInfo.homePhone.replaceAll("[ -]", ""), callback);
			break;
		case R.id.ll_qq:
			// QQ is read from the view, not from vipInfo, so the single-space placeholder trims to
			// empty and only logs a warning.
			String qq = qqTv.getText().toString().trim();
			if (TextUtils.isEmpty(qq)) {
				AppLogger.warn("CustomerServiceVipActivity", "qqNumber is empty");
				break;
			}
			copyQq(qq);
			break;
		}
	}

	private void copyQq(String qqNumber) {
		// The number is copied only when QQ is installed; otherwise only the warning dialog shows.
		if (PhoneUtils.isQqInstalled(this)) {
			ClipboardUtils.copy((CharSequence) qqNumber);
			showCopyQqDialog();
		} else {
			showQqUninstallDialog();
		}
	}

	private void showCopyQqDialog() {
		String message = getString(R.string.copy_and_add_friend);
		final MoaAlertDialog dialog = new MoaAlertDialog(this, MoaAlertDialog.ButtonMode.ONE);
		dialog.setMessage(message);
		dialog.setPositiveText(getString(R.string.ok));
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is closed first, then the QQ page is opened so the copied number can
				// be used.
				PhoneUtils.openQqPage(CustomerServiceVipActivity.this);
			}
		});
		dialog.show();
	}

	private void showQqUninstallDialog() {
		String message = getString(R.string.qq_uninstall);
		final MoaAlertDialog dialog = new MoaAlertDialog(this, MoaAlertDialog.ButtonMode.ONE);
		dialog.setMessage(message);
		// An empty title leaves only the message and the OK button.
		dialog.setTitle("");
		dialog.setPositiveText(getString(R.string.ok));
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
