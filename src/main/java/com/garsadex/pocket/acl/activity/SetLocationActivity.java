/*
 * Screen for choosing one of two location timing modes, shown as two checkable rows. onCreate
 * builds the views and then loads the saved LocationMode through LegWorkService; the loaded value
 * sets which row is checked. The title bar's finish button saves only when the checked row differs
 * from the loaded value; cancel and the back key ask before throwing changes away. The
 * locationMode field holds the loaded value and is the baseline for every change check.
 */
package com.garsadex.pocket.acl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;

public class SetLocationActivity extends BaseUmengStatisActivity implements OnClickListener {

	private TextImageNormalForm oneLocationItem;
	private TextImageNormalForm twoLocationItem;
	
	/**
	 * Null until the load succeeds. It stays null after a failed load, and isLocationChanged then
	 * reports no change.
	 */
	private LocationMode locationMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_set_location);
		initViews();
		loadLocationMode();
	}
	
	private void loadLocationMode() {
		LegWorkService.loadLocationMode(new LoadCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public <T> void onResult(CallbackResult<T> result) {
            	// The result can arrive after the screen is gone; this return keeps it from
            	// touching destroyed views.
            	if(isActivityDestroyed()) {
            		return;
            	}
            	
            	if(!result.isError) {
            		locationMode = (LocationMode)result.data;
            	}
            	
            	// The field is set in the callback, but the row update and any toast are posted
            	// through AndroidUtils.runOnUiThread.
            	AndroidUtils.runOnUiThread(SetLocationActivity.this, new Runnable() {
			  		public void run() {
			  			showLocationMode();
			  		}
			  	});
            }
        });
	}
	
	private void showLocationMode() {
		// A failed load leaves nothing to edit, so the screen shows an error and closes.
		if(locationMode == null) {
			showToastRes(R.string.data_error);
			finish();
		} else {
			selectLocationTime(locationMode.locationTime);
		}
		
	}
	
	/**
	 * Value 0 checks the first row and 1 checks the second. Any other value leaves both rows as
	 * they are.
	 */
	private void selectLocationTime(int locationTime) {
		if(locationTime == 0) {
			oneLocationItem.setChecked(true);
			twoLocationItem.setChecked(false);
		} else if(locationTime == 1) {
			oneLocationItem.setChecked(false);
			twoLocationItem.setChecked(true);
		}
	}
	
	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.location_setting, this, TextView.class, 
	    		Integer.valueOf(R.string.cancel), TitleBar.separatorMarker, TextView.class,
	    		Integer.valueOf(R.string.finish));
		
		oneLocationItem = (TextImageNormalForm) findViewById(R.id.one_location);
		
		twoLocationItem = (TextImageNormalForm) findViewById(R.id.two_location);
		
		oneLocationItem.setOnClickListener(this);
		
		twoLocationItem.setOnClickListener(this);
	}
	
	@Override
	public String getPageName() {
		return getString(R.string.location_setting);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		switch(i) {
			case R.id.view_title_left:
				handleBack();
				break;
			case R.id.view_title_right:
				// With no change, finish just closes without calling the service.
				if(isLocationChanged()) {
					commitLocation();
				} else {
					finish();
				}
				break;
			case R.id.one_location:
				selectLocationTime(0);
				break;
			case R.id.two_location:
				selectLocationTime(1);
				break;
			default:
				break;
		}
	}
	
	private void commitLocation() {
		showProgressDialogRes(null, R.string.commiting);
		
		LocationMode newMode = new LocationMode();
		// Converts the checked row back into the stored value: the first row gives 0 and anything
		// else gives 1.
		newMode.locationTime = oneLocationItem.isChecked() ? 0 : 1;
		
		LegWorkService.setLocationMode(newMode, new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Skips the result if the screen is closing or destroyed, so the dialog and toast
				// are never shown on a dead activity.
				if(isFinishing() || isActivityDestroyed())
					return;
				
			  	dismissProgressDialog();
			  	
			  	// On error the screen stays open with the user's choice intact, so they can try
			  	// again.
			  	if(result.isError) {
			  		showCenterToast(new ErrorHandler().getErrorMessage(SetLocationActivity.this, result.errorCode));
			  	} else {
			  		finish();
			  	}
			}
		});
	}

	/**
	 * True unless the checked row matches the loaded value. For example, loaded 0 with the second
	 * row checked gives true. False while locationMode has not been loaded.
	 */
	private boolean isLocationChanged() {
		if(locationMode == null) {
			return false;
		}
		return (!oneLocationItem.isChecked() || locationMode.locationTime != 0) &&
				(!twoLocationItem.isChecked() || locationMode.locationTime != 1);
	}
	
	/**
	 * Shared by the title bar's cancel button and the back key, so both ask the same question.
	 */
	private void handleBack() {
		if(isLocationChanged()) {
			showQuitDialog();
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		handleBack();
	}
	
	private void showQuitDialog() {
		String msg = getString(R.string.quit_modify);
		final MoaAlertDialog dialog = new MoaAlertDialog(this);
		dialog.setTitle(msg);
		dialog.setMessage("");
		dialog.setNegativeText(getString(R.string.no));
		dialog.setNegativeListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveText(getString(R.string.yes));
		dialog.setPositiveListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
}
