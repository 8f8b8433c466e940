/*
 * Shows the current user's company (domain) page and routes the user to company settings,
 * homepage, permissions, privacy and data screens, or into leaving or disbanding the company.
 * Layout depends on two checks: a VIP domain without private cloud gets a full-screen zoomable
 * header, and every other case gets a plain header with a titled bar. The contact's pidType then
 * decides whether admin rows or member rows are shown. Leaving first asks the server whether a
 * handover is needed. Disbanding is followed by a countdown that a background Timer decrements
 * each second, which later dialog presses consult.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.login.protocol.AccountSession;
import com.garsadex.pocket.mine.activity.homepage.HomepageMainActivity;
import com.garsadex.pocket.protobuf.PB_RstCheckTransferRsp;
import com.garsadex.pocket.roster.activity.DomainPrivacySettingActivity;
import com.garsadex.pocket.roster.activity.SetHandOverManActivity;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.common.pulltozoom.PullToZoomScrollViewEx;
import com.garsadex.pocket.uin.widget.ImageDoubleLineForm;
import com.garsadex.pocket.uin.widget.LeftFreeTextImageNormalForm;

import java.util.Timer;
import java.util.TimerTask;

public class AdminCompanyActivity extends BaseImageCacheActivity implements View.OnClickListener {

	/**
	 * Pull-to-zoom container; its header and scrolling content are set in inflateContent and its
	 * zoom image in the posted runnable of onCreate.
	 */
	private PullToZoomScrollViewEx scrollView;
	/**
	 * Header inflated by inflateContent, which must run before setupInfoView and the posted zoom
	 * setup, since both read it.
	 */
	private View headerView;
	/**
	 * Scale last applied to the VIP zoom image, screen width divided by bitmap width; static, so
	 * it outlives this instance.
	 */
	public static float zoomScale;
	/**
	 * Read once in onCreate before setupInfoView, whose permission and homepage setup read its
	 * pidType.
	 */
	private Contact currentContact;

	/**
	 * Seconds left on the disband countdown, written on the UI thread and decremented on the Timer
	 * thread. Any value above zero makes the disband dialog reopen the waiting screen instead of
	 * calling the server again.
	 */
	private volatile int remainingTime;

	/**
	 * Countdown task currently scheduled, or null; replaced by startCountdown and cleared on
	 * success of a disband or when it reaches zero.
	 */
	private volatile TimerTask task;

	/**
	 * Single Timer owned by this activity; it is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();

	/***********************************
	 * LifeCycle
	 ************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which is why this check
		// comes first.
		if (isVip() && !SessionState.isPrivateCloudEnabled()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_admin_company);
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		scrollView.setParallax(false);
		inflateContent();
        // Must run before setupInfoView, since setupPermissionViews and setupHomepageEntry
        // dereference currentContact.pidType.
        currentContact = MoaApplication.getInstance().getCurrentContact();
		setupInfoView();
		setupTitleBar();
		// Posted so that it runs after layout, when headerView has a measured height; sizing the
		// zoom view before layout would read a height of zero.
		headerView.post(new Runnable() {
			public void run() {
				ImageView zoomView = (ImageView) LayoutInflater.from(AdminCompanyActivity.this)
						.inflate(R.layout.view_admin_company_zoom, null, false);
				zoomView.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, headerView.getHeight()));
				scrollView.setZoomView(zoomView);
				Drawable drawable = zoomView.getDrawable();
				if (isVip() && drawable instanceof BitmapDrawable
						&& !SessionState.isPrivateCloudEnabled()) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					int w = bd.getBitmap().getWidth();
					// Scales the image to fill the screen width from its top-left corner, e.g. a
					// 720-pixel-wide bitmap on a 1080-pixel screen gives 1080 / 720 = 1.5.
					float scale = (float) getResources().getDisplayMetrics().widthPixels / w;
					Matrix m = new Matrix();
					m.preScale(scale, scale, 0f, 0f);
					zoomScale = scale;
					zoomView.setImageMatrix(m);
				}
				// Non-VIP domains get a fixed background and no pull-to-zoom.
				if (!isVip()) {
					zoomView.setImageResource(R.drawable.customer_bg);
					scrollView.setZoomEnabled(false);
				}
			}
		});
	}

	/**
	 * Both branches use the same scrolling content; only the header layout differs between the VIP
	 * full-screen header and the normal one.
	 */
	public void inflateContent() {
		LayoutInflater inflater = LayoutInflater.from(this);
		if (isVip() && !SessionState.isPrivateCloudEnabled()) {
			headerView = inflater.inflate(R.layout.view_admin_company_header, null, false);
			View contentView = inflater.inflate(R.layout.view_admin_company, null, false);
			scrollView.setHeaderView(headerView);
			scrollView.setScrollContentView(contentView);
		} else {
			headerView = inflater.inflate(R.layout.view_company_normal, null, false);
			View contentView = inflater.inflate(R.layout.view_admin_company, null, false);
			scrollView.setHeaderView(headerView);
			scrollView.setScrollContentView(contentView);
		}
	}

	/**
	 * 显示标题栏
	 */
	public void setupTitleBar() {
		// The VIP header carries the company name itself, so the bar gets no centre label; other
		// cases label the bar with the domain type, wrapped in the admin string for admins.
		if (isVip() && !SessionState.isPrivateCloudEnabled()) {
			TitleBar bar = TitleBar.createTitleWithListener(this, R.string.title_null, this,
					ImageButton.class, R.drawable.new_back_btn);
			bar.setTitleBackgroundColor(0xffffff);
			bar.hideBottomLine();
		} else {
			TitleBar bar = TitleBar.createTitleWithListener(this, R.string.title_null, this,
					ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

			if (isAdmin()) {
				bar.setCenterLabel(getString(R.string.admin_company, DomainService.getDomainType()));
			} else {
				bar.setCenterLabel(DomainService.getDomainType());
			}
		}
	}

	/*******************************************
	 * Info View 
	 *******************************************/
	
	private InfoView infoView;

	/**
	 * Chooses the info view from the same VIP and private-cloud check as the header, so the view
	 * IDs it looks up match the inflated header.
	 */
	public void setupInfoView() {
		if (isVip() && !SessionState.isPrivateCloudEnabled()) {
			infoView = new AdminInfoView(headerView);
		} else {
			infoView = new MemberInfoView(headerView);
		}
        setupPermissionViews();
		setupHomepageEntry();
	}

    private void setupPermissionViews() {
		View vPermit = findViewById(R.id.permission_assignment);
		LeftFreeTextImageNormalForm vPrivacySetting = (LeftFreeTextImageNormalForm) findViewById(R.id.domain_privacy_setting);
		ImageDoubleLineForm vRetrieveData = (ImageDoubleLineForm) findViewById(R.id.retrieve_data);
		LeftFreeTextImageNormalForm vCancel = (LeftFreeTextImageNormalForm) findViewById(R.id.cancel_company_ll);

		// Non-admins see only the cancel row, worded as unbinding; admins get permission, privacy
		// and retrieve-data rows and the cancel row worded as disbanding.
		if (currentContact.pidType != PidType.ADMIN) {
            infoView.setAdminMode(false);
			vPermit.setVisibility(View.GONE);
			vPrivacySetting.setVisibility(View.GONE);
			vRetrieveData.setVisibility(View.GONE);
			vCancel.setName(getString(R.string.unbind_company, DomainService.getDomainType()));
		} else {
            infoView.setAdminMode(true);
			vPermit.setVisibility(View.VISIBLE);
			vPermit.setOnClickListener(this);

			vPrivacySetting.setVisibility(View.VISIBLE);
			vPrivacySetting.setOnClickListener(this);
			vPrivacySetting.setName(getString(R.string.domain_privacy_setting,
					DomainService.getDomainType()));

			vRetrieveData.setVisibility(View.VISIBLE);
			vRetrieveData.setName(getString(R.string.retrieve_data, DomainService.getDomainType()));
			vRetrieveData.setOnClickListener(this);
			vCancel.setName(getString(R.string.disband_company, DomainService.getDomainType()));
		}
		// Under private cloud an admin has no cancel row at all; otherwise the row is shown and
		// wired to onClick.
		if (SessionState.isPrivateCloudEnabled() && isAdmin()) {
			vCancel.setVisibility(View.GONE);
		} else {
			vCancel.setVisibility(View.VISIBLE);
			vCancel.setOnClickListener(this);
		}
	}

	/**
	 * Common interface for the two header variants; the base constructor ignores its view, and
	 * subclasses look up their own text views.
	 */
	private abstract class InfoView {
		public InfoView(View view) {
			
		}

		public abstract void setInfo(String name, String id);
        public abstract void setAdminMode(boolean adminMode);
	}

	private class AdminInfoView extends InfoView {

		private TextView nameView;
		private TextView idView;

		/**
		 * Finds the name and ID views inside the VIP header passed in.
		 */
		public AdminInfoView(View view) {
			super(view);
			nameView = (TextView) view.findViewById(R.id.tv_company_name);
			idView = (TextView) view.findViewById(R.id.tv_company_id);
		}

		@Override
		public void setInfo(String name, String id) {
			// Null checks let setInfo tolerate a header layout that lacks either view.
			if (nameView != null) {
				nameView.setText(name);
			}
			if (idView != null) {
				idView.setText("ID: " + id);
			}
		}
		@Override
		public void setAdminMode(boolean adminMode) {
			
		}
	}

	private class MemberInfoView extends InfoView {

		private TextView nameView;
		private TextView idView;

		/**
		 * Looks up its views from the activity's whole content rather than from the passed view.
		 */
		public MemberInfoView(View view) {
			super(view);
			nameView = (TextView) findViewById(R.id.text_company_name);
			idView = (TextView) findViewById(R.id.text_company_id);
		}

		@Override
		public void setInfo(String name, String id) {
			if (nameView != null) {
				nameView.setText(name);
			}
			if (idView != null) {
				// The ID is formatted into a localized string together with the domain type rather
				// than prefixed with "ID: ".
				idView.setText(getString(R.string.account_company, DomainService.getDomainType(), id));
			}
		}
		@Override
		public void setAdminMode(boolean adminMode) {
			
		}
	}

	private void setupHomepageEntry() {
		// Admins get the separate settings and homepage rows and the member homepage row is
		// hidden; members get the reverse.
		if (currentContact.pidType == PidType.ADMIN) {
			findViewById(R.id.rl_homepage).setVisibility(View.GONE);
			findViewById(R.id.admin_setting_name).setOnClickListener(this);
			findViewById(R.id.admin_homepage).setOnClickListener(this);

			TextView homepageName = (TextView) findViewById(R.id.admin_tv_homepage);
			homepageName.setText(getString(R.string.company_homepage, DomainService.getDomainType()));

		} else {
			findViewById(R.id.setting_bottom_line).setVisibility(View.GONE);
			findViewById(R.id.ll_setting).setVisibility(View.GONE);
			LeftFreeTextImageNormalForm form = (LeftFreeTextImageNormalForm) findViewById(R.id.rl_homepage);
			form.setOnClickListener(this);
			form.setName(getString(R.string.company_homepage, DomainService.getDomainType()));
		}
	}

	/*********************************************
	 * Logic
	 ********************************************/

	/**
	 * 刷新绑定企业信息
	 */
	public void refreshCompanyInfo() {
		// Re-read on every resume, so a name or ID changed while another screen was in front shows
		// on return.
		String name = ServerClock.getCompanyName();
		String companyId = MoaApplication.getInstance().getCompanyId() + "";

		infoView.setInfo(name, companyId);
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		// Both the title-bar right button and the admin settings row open the same company
		// settings screen.
		case R.id.view_title_right:
			startActivity(new Intent(this, CompanySetting.class));
			break;
		case R.id.admin_setting_name:
			startActivity(new Intent(this, CompanySetting.class));
			break;
		case R.id.rl_homepage:
		case R.id.admin_homepage:
			startActivity(new Intent(this, HomepageMainActivity.class));
			break;
		case R.id.permission_assignment: {
			this.startActivity(new Intent(this, PermitAssignActivity.class));
			break;
		}
		case R.id.domain_privacy_setting: {
			this.startActivity(new Intent(this, DomainPrivacySettingActivity.class));
			break;
		}
		case R.id.retrieve_data: {
			this.startActivity(new Intent(this, RetrieveDataActivity.class));
			break;
		}
		case R.id.cancel_company_ll:
			// The same row leaves the company for members and disbands it for admins, matching the
			// label set in setupPermissionViews.
			if (currentContact.pidType != PidType.ADMIN) {
				showLeaveDialog();
			} else {
				showDisbandDialog();
			}
			break;
		default:
			break;
		}
	}

	private void showDisbandDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.disband_company, DomainService.getDomainType()))
				.setMessage(getString(R.string.disband_company_msg, DomainService.getDomainType()))
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// While the countdown is running the server call is skipped and the
						// waiting screen reopens with the seconds still left.
						if (remainingTime > 0) {
							Intent intent = new Intent(AdminCompanyActivity.this, DisBandCompanySetting.class);
							intent.putExtra("extra_time", remainingTime);
							AdminCompanyActivity.this.startActivityForResult(intent, 1);
						} else {
							disbandCompany();
						}
					}
				}).create().show();

	}

	/**
	 * Starts a fresh one-second countdown only when remainingTime is positive, cancelling any
	 * earlier task so that two tasks never decrement together.
	 */
	private void startCountdown() {
		if (remainingTime > 0) {
			if (task != null) {
				task.cancel();
			}
			task = new TimerTask() {
				@Override
				public void run() {
					// Locks on the activity, the same monitor onActivityResult holds while
					// resetting remainingTime. Example from 3: ticks at 0 s, 1 s and 2 s leave 2,
					// 1 and 0, and the tick at 3 s sees 0 and cancels the task.
					synchronized (AdminCompanyActivity.this) {
						if (remainingTime == 0){
							cancel();
							// Clears the field only if it still points to this task, so a task
							// started meanwhile is not dropped.
							if (task == this) {
								task = null;
							}
						}
						remainingTime--;
					}
				}
			};
			// First run has zero delay, so the first decrement happens at once, not after a
			// second.
			timer.schedule(task, 0, 1000);
		}
	}

	private void disbandCompany() {
		showProgress();
		// The callback may arrive off the UI thread, so the handling below is posted with
		// runOnUiThread.
		AccountSession.disbandCompany(new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						if (result.isError) {
							Toast.makeText(
									AdminCompanyActivity.this,
									new ErrorHandler().getErrorMessage(AdminCompanyActivity.this,
											result.errorCode), Toast.LENGTH_SHORT).show();
						} else {
							// A successful disband drops any running countdown before the waiting
							// screen opens with a fresh 60 seconds.
							if (task != null) {
								task.cancel();
								task = null;
							}
							Intent intent = new Intent(AdminCompanyActivity.this, DisBandCompanySetting.class);
							intent.putExtra("extra_time", 60);
							AdminCompanyActivity.this.startActivityForResult(intent, 1);
						}
					}

				});
			}
		});
	}

	private void showProgress() {
		// Creates a new dialog only when none is showing, so repeated calls do not stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.send_now));
			progressDialog.show();
		}
	}

	private void hideProgress() {
		// Skips dismissal while finishing, and skips it when no dialog exists or is shown.
		if (!isFinishing() && null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 (the disband waiting screen) with an OK result and data restarts the
		// countdown, from the seconds it returns, or 0 when the extra is absent.
		if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
			synchronized (this) {
				remainingTime = data.getIntExtra("extra_time", 0);
				startCountdown();
			}
		}
	}

	/***********************************
	 * onResume 更新数据
	 ************************************/
	@Override
	protected void onResume() {
		super.onResume();
		refreshCompanyInfo();
	}

	@Override
	protected void onDestroy() {
		// Stops any scheduled countdown task; the Timer cannot be reused afterwards.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * LeaveCompany
	 */
	private void showLeaveDialog() {

		// Wraps the domain type in quotation marks for the leave hint message.
		String companyName = "\"" + DomainService.getDomainType() + "\"";
		new AlertDialog.Builder(AdminCompanyActivity.this)
				.setTitle(getString(R.string.unbind_company, DomainService.getDomainType()))
				.setMessage(getString(R.string.leave_hint, companyName))
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						checkLeave();
					}
				}).create().show();
	}

	/**
	 * Posted to the UI thread because it is called from a network callback.
	 */
	private void openHandOver() {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent i = new Intent(AdminCompanyActivity.this, SetHandOverManActivity.class);
				i.putExtra("extra_person_to_leave", currentContact);
				startActivity(i);
			}
		});
	}

	/**
	 * Asks the server whether this contact must hand work over first; a need_transfer of 1 leads
	 * to the handover screen, and anything else, including a null response, goes straight to the
	 * leave request.
	 */
	private void checkLeave() {
		showLoading(R.string.loading_now);
		ContactNetService con = new ContactNetService();
		con.checkTransfer(currentContact.serverId, new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Responses that arrive after the activity is finishing or destroyed are ignored,
				// and the loading dialog is then left as it is.
				if (!isFinishing() && !isActivityDestroyed()) {
					if (!result.isError) {
						PB_RstCheckTransferRsp rsp = (PB_RstCheckTransferRsp) result.data;
						if (rsp != null && rsp.need_transfer == 1) {
							dismissLoadingDialog();
							// 需要先移交才能离职
							openHandOver();
						} else {
							dismissLoadingDialog();
							// 不需要移交，直接提交申请离职
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									leaveCompanyRequest();
								}
							});
						}
					} else {
						dismissLoadingDialog();
						new ErrorHandler().showMessage(AdminCompanyActivity.this, result.message);
					}
				}

			}
		});
	}

	private void leaveCompanyRequest() {
		showProgress();
		// Keeps the previous status so that it can be restored; the contact is set to LEAVE before
		// the request is sent.
		final WorkStatus ws = WorkStatus.valueOf(currentContact.workStatus.name());
		currentContact.workStatus = WorkStatus.LEAVE;
		ContactNetService.updateWorkStatus(currentContact, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// Restores the old status on the callback thread even when the activity is
				// finishing and the UI branch below is skipped.
				if (result.isError) {
					currentContact.workStatus = ws;
				}
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgress();
							if (result.isError) {
								// 离职错误
								currentContact.workStatus = ws;
								Toast.makeText(
										AdminCompanyActivity.this,
										new ErrorHandler().getErrorMessage(AdminCompanyActivity.this,
												result.errorCode), Toast.LENGTH_SHORT).show();
							} else {
								// 离职等待
								Intent intent = new Intent(AdminCompanyActivity.this, PersonLeaveSetting.class);
								// On success the updated contact, now holding LEAVE, is passed to
								// the leave-waiting screen.
								intent.putExtra("contact", currentContact);
								startActivity(intent);
							}
						}

					});
				}
			}
		});
	}

	/**
	 * False when no domain setting is loaded; only vip == 1 counts as VIP.
	 */
	private boolean isVip() {
		DomainSetting setting = SessionState.getInstance().domainSetting;
		return setting != null && setting.vip == 1;
	}
	/**
	 * Same pidType test used inline in setupPermissionViews, setupHomepageEntry and onClick.
	 */
	private boolean isAdmin(){
		return currentContact.pidType == PidType.ADMIN;
	}
}
