/*
 * A base activity that wraps every content view with an overlay container for fragments, tracks
 * the two newest instances in static fields, and offers toasts, a managed progress dialog and a
 * camera/gallery photo flow. The photo flow runs in order: the id 3 dialog calls takePhoto
 * (request 3) or selectPhoto (request 4), then onActivityResult checks photoPath and launches
 * ImageScaleActivity with request 5. Each resume also stops the lock push service. When a
 * preference flag is set, it checks on a worker thread whether a late auto sign-in today needs a
 * dialog.
 */
package com.garsadex.pocket.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.service.LockPushManager;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.activity.ImageScaleActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.ListDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceUnNormalActivity;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 封装了常用属性和方法
 * <p/>
 * <pre>
 * BaseFragmentActivity
 * </pre>
 */
public class BaseFragmentActivity extends BaseLaunchActivity {
	/**
	 * These static fields are set in onCreate and cleared in onDestroy while they still refer to
	 * the destroyed instance. They hold the two most recently created instances.
	 */
	public static BaseFragmentActivity currentInstance;
	public static BaseFragmentActivity previousInstance;

	/**
	 * Created by onCreateDialog for id 1 and reused by the framework for every showDialog(1, ...).
	 */
	protected ProgressDialog progressDialog;

	/**
	 * Sent as the "from" extra to ImageScaleActivity for both camera and gallery results.
	 */
	public String source;

	/**
	 * Set by takePhoto before the camera starts and by handleGalleryPick. onActivityResult reads
	 * it after the camera returns.
	 */
	protected String photoPath;
	/**
	 * set other activity result enable flag.
	 */
	protected boolean resultEnabled = true;

	/**
	 * Used in this class only by getFormattedLabel.
	 */
	protected ErrorHandler labelHelper = new ErrorHandler();

	protected boolean inflateContent = true;

	/**
	 * Empty overlay with id fragmentContent, created by setContentView(View) and stacked above the
	 * page so fragments can be placed over it.
	 */
	protected FrameLayout contentLayout;

	protected boolean defaultFlag = true;

	/**
	 * 子类把窗口背景设为透明（盖在上一页之上显示）时置为true，需在setContentView之前设置
	 */
	protected boolean transparentWindow;

	@Override
	public void setContentView(int layoutResID) {
		try {
			// Only this path checks inflateContent; a direct call to setContentView(View) is
			// always wrapped.
			if (inflateContent) {
				setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
			} else {
				super.setContentView(layoutResID);
			}
		} catch (Exception e) {
			System.gc();
			System.gc();
			// The try body throws no checked exception, so Java's precise rethrow lets this
			// compile without a throws clause. The exception reaches the caller unchanged.
			throw e;
		} catch (Error e) {
			System.gc();
			System.gc();
			throw e;
		}
	}

	@Override
	public void setContentView(View view) {
		FrameLayout baseView = new FrameLayout(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		        FrameLayout.LayoutParams.MATCH_PARENT));
		// Later children of a FrameLayout draw on top, so contentLayout, added next, covers the
		// page view.
		baseView.addView(view);
		contentLayout = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		        FrameLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(lp);
		contentLayout.setId(R.id.fragmentContent);
		baseView.addView(contentLayout);
		super.setContentView(baseView);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		previousInstance = currentInstance;
		currentInstance = this;

		Window window = getWindow();
		if (null != window) {
			// Every instance gets this window color here, after super.onCreate, so a subclass
			// wanting another background must set it after calling super.
			int color = getResources().getColor(R.color.base_window_color);
			window.setBackgroundDrawable(new ColorDrawable(color));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before super saves state, so this entry is present in every saved bundle.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LockPushManager.getInstance().stopPushService();
		checkAutoSignLate();
		// Set true on each resume and back to false in onPause.
		AndroidUtils.skipHuaweiCheck = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidUtils.skipHuaweiCheck = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentInstance == this) {
			currentInstance = null;
		}
		if (previousInstance == this) {
			previousInstance = null;
		}
	}

	@Override
	protected boolean onViewTouch(View v, MotionEvent event) {
		return super.onViewTouch(v, event);
	}

	/** 状态栏高度（像素），系统未定义时为0 */
	public int getStatusBarHeight() {
		return TitleBar.getStatusBarHeight(this);
	}

	/**
	 * 检查印象签到有无迟到
	 */
	private void checkAutoSignLate() {
		// The flag is cleared at once, so a later resume skips the check until something sets it
		// again. A late_time of zero or less ends the check with no dialog.
		if (MoaApplication.getInstance().getPreferences().getBoolean("is_not_warned")) {

			// 日后不再提醒标记位重置
			MoaApplication.getInstance().getPreferences().saveBoolean("is_not_warned", false);
			final Long l = MoaApplication.getInstance().getPreferences().getLong("late_time");
			if (l <= 0L) {
				return;
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// 迟到了
						long lateDay = DateUtils.getDayStartMillis(DateUtils.getDay(l));
						// The current day comes from the device clock plus the stored
						// server_time_tick_range offset. With an offset of 60000, a device time
						// one minute before midnight counts as the next day.
						long curDay = DateUtils
						        .getDayStartMillis(DateUtils.getDay(MoaApplication.getInstance().getPreferences()
						                .getLong("server_time_tick_range")
						                + System.currentTimeMillis()));
						if (lateDay == curDay) {
							AppLogger.log("auto_sign_in",
							        "[showAutoSignLateDialog]current and late is same day");
							// The record lookup runs off the UI thread. Only a record still marked
							// WA_AUTO_SIGN_EXCEPTION_NO_REASON leads to the dialog.
							final AttendResultInfo data = AttendanceRecordUtils
							        .findByDay(lateDay);
							if (data != null && data.getStatus() != null
							        && TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON == data
							                .getStatus()) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The worker may finish after the user leaves the page; a
										// finishing activity shows no dialog.
										if (isFinishing()) {
											return;
										}
										String adrs = MoaApplication.getInstance().getPreferences()
										        .getString("late_sign_address");
										int type = MoaApplication.getInstance().getPreferences()
										        .getInt("late_sign_loc_type");
										AppLogger.log("auto_sign_in",
										        "[showAutoSignLateDialog]address is: "
										        + adrs + "; locType:" + type);
										showAutoSignLateDialog(data.getServerId(),
										        data.getTime(), data.getOrderId(), adrs, type);
									}
								});
							}
						} else {
							AppLogger
							        .log("auto_sign_in",
							                "[showAutoSignLateDialog]current and late is not same day!!! current: "
							                + curDay + "; late: " + lateDay);
						}
					} catch (Exception e) {
						// Any failure in the check is printed and the worker simply ends, with no
						// dialog.
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/**
	 * 展示印象签到迟到弹出框
	 */
	private void showAutoSignLateDialog(final long serverid, final long time,
	        final long orderid, final String address, final int loc_type) {
		final MoaAlertDialog dialog = new MoaAlertDialog(this);
		dialog.setMessage(MoaApplication.getInstance().getResources()
		        .getString(R.string.auto_sign_in_late_message));
		dialog.setPositiveText(MoaApplication.getInstance().getResources()
		        .getString(R.string.auto_sign_in_late_confirm_text));
		dialog.setNegativeText(MoaApplication.getInstance().getResources()
		        .getString(R.string.auto_sign_in_late_cancel_text));
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. Type 4
				// and the record's ids, address and location type go to the exception activity.
				Intent intent = new Intent(MoaApplication.getInstance(),
				        WorkAttendanceUnNormalActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("time", time);
				intent.putExtra("type", 4);
				intent.putExtra("orderid", 0);
				intent.putExtra("serverid", serverid);
				intent.putExtra("address", address);
				intent.putExtra("orderid", orderid);
				intent.putExtra("loc_type", loc_type);
				MoaApplication.getInstance().startActivity(intent);
				dialog.dismiss();
			}
		});
		dialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Each toast method here is posted with runOnUiThread, so it can be called from worker
	 * threads. This one uses LENGTH_LONG while showToastRes uses LENGTH_SHORT.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseFragmentActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showToastRes(final int resId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseFragmentActivity.this,
				        BaseFragmentActivity.this.getResources().getString(resId), Toast.LENGTH_SHORT)
				        .show();
			}
		});

	}

	public void showCenterToast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				KeyboardUtils.hideKeyboard(BaseFragmentActivity.this);
				CustomToast toast = CustomToast.makeText(BaseFragmentActivity.this, message);
				int gravity = Gravity.CENTER;
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	public void showCenterToastRes(final int resId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				KeyboardUtils.hideKeyboard(BaseFragmentActivity.this);
				CustomToast toast = CustomToast.makeText(BaseFragmentActivity.this, resId);
				int gravity = Gravity.CENTER;
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Same as showCenterToast, but calls setPersistent before showing.
	 */
	public void showPersistentToast(final String value) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				KeyboardUtils.hideKeyboard(BaseFragmentActivity.this);
				CustomToast toast = CustomToast.makeText(BaseFragmentActivity.this, value);
				toast.setPersistent();
				int gravity = Gravity.CENTER;
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	public void showPersistentToastRes(final int resId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				KeyboardUtils.hideKeyboard(BaseFragmentActivity.this);
				CustomToast toast = CustomToast.makeText(BaseFragmentActivity.this, resId);
				toast.setPersistent();
				int gravity = Gravity.CENTER;
				toast.setGravity(gravity, 0, 0);
				toast.show();
			}
		});
	}

	public boolean isTextEmpty(String string) {
		return TextUtils.isEmpty(string);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// This is a managed dialog. The framework creates it once per id and reuses it, and
			// onPrepareDialog applies the title and message of each showDialog(1, ...). Null values
			// become "".
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (args != null) {
				final String title = args.getString("title") == null ? "" : args.getString("title");
				progressDialog.setTitle(title);
				final String message = args.getString("message") == null ? "" : args
				        .getString("message");
				progressDialog.setMessage(message);
			}
			// Touching outside or pressing back cancels the spinner.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setCancelable(true);
			dialog = this.progressDialog;
			break;
		case 3:
			// Position 0 is the take-photo item and 1 the gallery item, matching the switch below.
			List<String> dataList = Arrays.asList(getString(R.string.take_photo),
			        getString(R.string.select_grally));
			ListDialog dlg = new ListDialog(this, dataList, getString(R.string.photo));
			dlg.setCancelButtonVisible(false);
			dlg.setMode(1);
			dlg.setOnItemClickListener(new ListDialog.ItemClickListener() {

				@Override
				public void onItemClick(int position, String id) {
					switch (position) {
					case 0:
						takePhoto();
						break;
					case 1:
						selectPhoto();
						break;
					default:
						break;
					}
				}
			});
			dlg.show();
			// no break: the default case still runs
		default:
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// The title and message keys are the ones written by showProgressDialog.
		if (id == 1 && args != null && dialog instanceof ProgressDialog) {
			ProgressDialog pd = (ProgressDialog) dialog;
			pd.setTitle(args.getString("title") == null ? "" : args.getString("title"));
			pd.setMessage(args.getString("message") == null ? "" : args.getString("message"));
		}
	}

	public void showProgressDialog(String title, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		// Id 1 reaches the spinner branch of onCreateDialog on first use and onPrepareDialog on
		// every call.
		showDialog(1, bundle);
	}

	public void showProgressDialogRes(String title, int resId) {
		showProgressDialog(title, getResources().getString(resId));
	}

	public void dismissProgressDialog() {
		// progressDialog is non-null only after id 1 has been created, and dismissDialog for an id
		// never shown throws IllegalArgumentException, so these checks come first.
		if (!isFinishing() && this.progressDialog != null && this.progressDialog.isShowing())
			dismissDialog(1);
	}

	public void takePhoto() {
		// Request code 3 is the one onActivityResult treats as a camera result. A null file leaves
		// photoPath null, which there produces the camera error toast.
		File file = AndroidUtils.openCamera(this, 3, true);
		if (file == null) {
			photoPath = null;
		} else {
			photoPath = file.getAbsolutePath();
		}
	}

	public void selectPhoto() {
		System.gc();

		// Request code 4 is handled through handleGalleryPick in onActivityResult.
		IntentLauncher.PhotoPickerNavigator.openSinglePhotoPicker(this, false, 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result, whatever its code or outcome, to each non-null fragment the
		// support manager returns.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null)
					fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		// Cancelled results reach only super and the fragments. Setting resultEnabled to false
		// suppresses camera and gallery handling here.
		if (resultCode == RESULT_OK) {
			// One ImageScaleActivity intent serves both sources. Both launches use request 5,
			// which this method does not handle itself.
			Intent intent = new Intent(this, ImageScaleActivity.class);
			switch (requestCode) {
			case 3:
				if (resultEnabled) {
					if (!isTextEmpty(photoPath)) {
						intent.putExtra("type", "camera");
						intent.putExtra("bitmappath", photoPath);
						intent.putExtra("from", source);
						startActivityForResult(intent, 5);
					} else {
						System.gc();
						showToastRes(R.string.cameraerror);
						dismissProgressDialog();
					}
				}
				break;
			case 4:
				if (resultEnabled) {
					handleGalleryPick(intent, data);
				}
				break;
			}
		}
	}

	/**
	 * A null data intent does nothing. If the selection list is missing or empty, photoPath keeps
	 * its earlier value, so the file check then tests that older path.
	 */
	public void handleGalleryPick(Intent intent, Intent data) {
		if (data != null) {
			ArrayList<String> selected = data
			        .getStringArrayListExtra("extra_output_photo_path_selected");
			if (selected != null && selected.size() > 0)
				this.photoPath = selected.get(0);
			if (!isTextEmpty(photoPath) && new File(photoPath).exists()) {
				intent.putExtra("bitmappath", photoPath);
				intent.putExtra("from", source);
				startActivityForResult(intent, 5);
			} else {
				Toast.makeText(this, R.string.pick_pic_err, Toast.LENGTH_SHORT).show();
				System.gc();
			}
		}
	}

	public String getPhoneTypeLabel(String key) {
		String label;
		// A null key throws NullPointerException from the string switch. Unknown keys fall back to
		// the cell phone label, and WORK and HOME share the telephone label.
		switch (key) {
		case "OFTEN":
			label = getString(R.string.cell_phone);
			break;
		case "WORK":
			label = getString(R.string.telephone);
			break;
		case "HOME":
			label = getString(R.string.telephone);
			break;
		case "MOBILE":
			label = getString(R.string.cell_phone);
			break;
		default:
			label = getString(R.string.cell_phone);
			break;
		}
		return label;
	}

	public int getPhoneTypeCode(String label) {
		// OFTEN and MOBILE, by key or localized name, map to 0, and WORK and HOME map to 1.
		// Anything else, null included, stays -1.
		int data = -1;
		if ("OFTEN".equals(label) || getString(R.string.often).equals(label)) {
			data = 0;
		} else if ("WORK".equals(label) || getString(R.string.work).equals(label)) {
			data = 1;
		} else if ("MOBILE".equals(label) || getString(R.string.mobilephone).equals(label)) {
			data = 0;
		} else if ("HOME".equals(label) || getString(R.string.home).equals(label)) {
			data = 1;
		}
		return data;
	}

	public String getPhoneTypeKey(String label) {
		String key;

		String[] rArr = getResources().getStringArray(R.array.alert_arrrays);

		// alert_arrrays needs four items: index 0 gives OFTEN, 1 WORK, 3 HOME and 2 MOBILE. Every
		// other label, null included, yields MOBILE.
		if (rArr[0].equals(label)) {
			key = "OFTEN";
		} else if (rArr[1].equals(label)) {
			key = "WORK";
		} else if (rArr[3].equals(label)) {
			key = "HOME";
		} else if (rArr[2].equals(label)) {
			key = "MOBILE";
		} else {
			key = "MOBILE";
		}

		return key;

	}

	public String getFormattedLabel(int resId) {
		return labelHelper.formatLabel(this, resId);
	}

	public boolean checkNetworkAvailable() {
		// Shows the centered offline toast itself, so callers only need the returned value.
		boolean connected = NetChangeReciver.isNetworkAvailable();
		if (!connected) {
			showCenterToastRes(R.string.network_is_not_currently_available);
		}
		return connected;
	}

}
