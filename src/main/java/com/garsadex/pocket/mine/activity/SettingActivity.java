/*
 * Builds the settings screen and routes each row's tap to its own screen. On create it binds the
 * rows and asks the server for the latest version name, switching the version row between an
 * update button and an up-to-date marker. Each resume shows the organ-type row only for an admin
 * contact. Logout asks for confirmation, runs the logout on a worker thread, then calls relogin on
 * the UI thread.
 */
package com.garsadex.pocket.mine.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.version.api.UpdateApi;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.update.UpdateDialogHelper;
import com.garsadex.pocket.workattendance.activity.SettingAPPActivity;

import java.util.List;

/**
 * 设置
 */
public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Rows of the settings list; organTypeItem is looked up in bindViews but gets its click
	 * listener only in onResume, and only when the current contact is an admin.
	 */
	private TextImageNormalForm commonItem, changePwdItem, appItem, newsNotifyItem, organTypeItem;
	private RelativeLayout aboutItem;
	private Button logoutButton;
	
	/**
	 * Version row views: versionArrow and newVersionButton are shown together when a newer version
	 * exists, and newestVersionView is shown when none does.
	 */
	private View versionLayout,versionArrow;
	private Button newVersionButton;
	private View newestVersionView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_ui);
		// Binds the title bar, rows and version views. It must run after
		// setContentView and before loadVersionInfo, whose callback writes to newVersionButton,
		// versionArrow and newestVersionView.
		bindViews();
		loadVersionInfo();
	}

	/**
	 * Sets this activity as click listener for the title's left button and for every row except
	 * the organ-type row. onClick dispatches on view id, so a new row needs both a listener here
	 * and a case there.
	 */
	public void bindViews() {
		TitleBar.createTitleWithListener(this, R.string.setting_common, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		commonItem = (TextImageNormalForm) findViewById(R.id.setting_common);
		changePwdItem = (TextImageNormalForm) findViewById(R.id.setting_change_pwd);
		appItem = (TextImageNormalForm) findViewById(R.id.setting_app);
		newsNotifyItem = (TextImageNormalForm) findViewById(R.id.setting_news_notify);
		aboutItem = (RelativeLayout) findViewById(R.id.setting_about);
		logoutButton = (Button) findViewById(R.id.btn_logout);

		commonItem.setOnClickListener(this);
		changePwdItem.setOnClickListener(this);
		appItem.setOnClickListener(this);
		newsNotifyItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		
		versionLayout = findViewById(R.id.version_layout);
		versionArrow=findViewById(R.id.version_arrow);
		newVersionButton = (Button)findViewById(R.id.new_version);
		newestVersionView=findViewById(R.id.newest_version);		
		versionLayout.setOnClickListener(this);
		newVersionButton.setOnClickListener(this);
		
		organTypeItem = (TextImageNormalForm) findViewById(R.id.setting_organ_type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:// 左侧按钮返回
			finish();
			break;
		case R.id.btn_logout:// 退出
			showLogoutDialog();
			break;
		case R.id.setting_change_pwd:// 切换账号
			startActivity(new Intent(this, AccountSettingActivity.class));
			break;
		case R.id.setting_organ_type:
			startActivity(new Intent(this, DomainTypeActivity.class));
			break;
		case R.id.setting_news_notify: // 消息通知
			startActivity(new Intent(this, MsgNotifyActivity.class));
			break;
		case R.id.setting_common: // 通用设置
			startActivity(new Intent(this, CommonSettingActivity.class));
			break;
		case R.id.setting_app:
			startActivity(new Intent(this, SettingAPPActivity.class));
			break;
		case R.id.version_layout://条目点击
			// The row only starts the update flow while newVersionButton is visible, which
			// loadVersionInfo sets only after finding a newer version; otherwise the tap does
			// nothing.
			if(newVersionButton.getVisibility()==View.VISIBLE){
				//防止快速点击弹多个Dialog
				newVersionButton.setEnabled(false);
				versionLayout.setEnabled(false);
	
				// Both click targets stay disabled until the update dialog's dismiss listener
				// turns them back on, so repeated taps on either one cannot open overlapping
				// dialogs.
				new UpdateDialogHelper(this,new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						newVersionButton.setEnabled(true);
						versionLayout.setEnabled(true);
					}
				}).checkUpdate();
			}
			break;
		case R.id.new_version:
			//防止快速点击弹多个Dialog
			newVersionButton.setEnabled(false);
			versionLayout.setEnabled(false);
			
			new UpdateDialogHelper(this,new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					newVersionButton.setEnabled(true);
					versionLayout.setEnabled(true);
				}
			}).checkUpdate();

			break;			
		case R.id.setting_about: // 关于
			startActivity(new Intent(this, SettingAboutActivity.class));
			break;
		// Any other view id has no action and is only logged.
		default:
			AppLogger.log("SettingActivity", "illeage arguments view id");
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 首次进入软件，这个用户对象可能为空
		Contact contact = MoaApplication.getInstance().getCurrentContact();
		// With no contact, organTypeItem keeps whatever visibility it had.
		if (contact != null) {
			// 显示企业认证
			if (contact.pidType == PidType.ADMIN) {
				organTypeItem.setVisibility(View.VISIBLE);
				organTypeItem.setOnClickListener(this);
				organTypeItem.setValue(DomainService.getDomainType());
			} else {
				organTypeItem.setVisibility(View.GONE);
			}
		} else {
			AppLogger.log("SettingActivity", "contactis empty");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Asks UpdateApi for the latest version, then compares it with the installed version name and
	 * flips the three version views. Only a successful result changes the views.
	 */
	private void loadVersionInfo() {
		UpdateApi.checkLatestVersion(this, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (!result.isError){
                	// The success data is cast, unchecked, to a list of strings, and its first
                	// entry is read as the latest version name.
                	final CallbackResult<List<String>>r= (CallbackResult<List<String>>)result;
                	// The callback may arrive off the main thread, so view changes are posted to
                	// the UI thread.
                	runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(r.data!=null){
								String version=r.data.get(0);
								String currentVersion=AndroidUtils.getVersionNameOrEmpty(MoaApplication.getInstance());
								// An empty server version, or one that isNewerVersion does not
								// rank above the installed name, falls to the up-to-date branch.
								if(!TextUtils.isEmpty(version)&&AndroidUtils.isNewerVersion(currentVersion, version)){
									newVersionButton.setVisibility(View.VISIBLE);
									versionArrow.setVisibility(View.VISIBLE);
									newestVersionView.setVisibility(View.GONE);
								}else{
									newVersionButton.setVisibility(View.GONE);
									versionArrow.setVisibility(View.GONE);
									newestVersionView.setVisibility(View.VISIBLE);
								}
							}else{
								newVersionButton.setVisibility(View.GONE);
								versionArrow.setVisibility(View.GONE);
								newestVersionView.setVisibility(View.VISIBLE);
							}
						}
					});
                }else{
                	AppLogger.log("SettingActivity", "loadFromNet:  Failed load from net");
                }
            }
        });
	}

	/**
	 * Shows a yes/no confirmation. "No" only closes it. "Yes" closes it, shows a loading dialog
	 * and starts the logout.
	 */
	private void showLogoutDialog() {
		String msg = getString(R.string.logout_hint);
		final MoaAlertDialog alertDialog = new MoaAlertDialog(this);
		alertDialog.setMessage(msg);
		alertDialog.setTitle("");
		alertDialog.setNegativeText(getString(R.string.no));
		alertDialog.setNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.setPositiveText(getString(R.string.yes));
		alertDialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				AppLogger.log("SettingActivity", "start logout");
				final LoadingDialog loadingDialog = LoadingDialog.showLoading(SettingActivity.this, R.string.logouting);
				// Logout runs on a new worker thread, and its callback returns to the UI thread
				// through runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						new LoginFailHandler().logout(new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// The loading dialog is dismissed only while the activity
										// is alive and the dialog still showing. relogin is called
										// whatever result the logout reported.
										if(!isFinishing() && loadingDialog.isShowing()) {
											loadingDialog.dismiss();
										}
										new LoginFailHandler().relogin();
										
									}
								});
								
								
							}
						}); 
					}
				}).start();
			}
		});
		// The confirmation is not shown if the activity is already finishing.
		if (!isFinishing()) {
			alertDialog.show();
		}

	}
}
