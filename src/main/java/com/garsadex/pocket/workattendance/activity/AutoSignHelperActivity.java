/*
 * Lets the user switch automatic attendance on or off for their own contact card. Tapping the
 * checkable row flips the contact's autoAttendanceStatus and sends it through ContactNetService.
 * If the request fails, the flag is flipped back. If it succeeds, the auto sign-in service action
 * and the core service are started or stopped to match. The row's check state is then refreshed on
 * the UI thread from the current contact.
 */
package com.garsadex.pocket.workattendance.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;
import com.garsadex.pocket.appservice.CoreServiceManager;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ActivityHelper;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.CheckableItemView;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * Both listener roles are handled here: the title bar's back button reaches onClick, and the row's
 * check changes reach onCheckChanged.
 */
public class AutoSignHelperActivity extends BaseFragmentActivity implements View.OnClickListener, CheckableItemView.OnCheckChangedListener {

    /**
     * Built in initViews, then read both when the screen resumes and in the network callback.
     */
    private CheckableItemView autoSignItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autosign_helper);
        TitleBar.createTitleWithListener(this, R.string.auto_sign_title, this, ImageButton.class, Integer.valueOf(R.drawable.new_back_btn)
                , TitleBar.separatorMarker);
        // The helper is not kept in a field; the row set-up and the resume refresh live in its
        // initViews and onActivityResumed overrides.
        new SigninAppInitializer(this);
    }

    private class SigninAppInitializer extends ActivityHelper implements View.OnClickListener {

        public SigninAppInitializer(Activity activity) {
            super(activity);
        }

        @Override
        public void initViews() {
            // The row id given here is the id onCheckChanged matches to start a toggle.
            autoSignItem = new CheckableItemView(activity, R.id.ll_automatically);
            autoSignItem.setCheckViewId(R.id.img_choose);
            autoSignItem.setOnCheckChangedListener(AutoSignHelperActivity.this);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Without the user's own card (not loaded yet) there is no status to show or change.
            if (MoaApplication.getInstance().getCurrentContact() == null) {
                activity.finish();
                return;
            }
            // Only a status of 1 counts as on; 0 or any other value shows the row unchecked.
            autoSignItem.setChecked(MoaApplication.getInstance().getCurrentContact().autoAttendanceStatus == 1);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onActivityCreated(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    }

    @Override
    public void onCheckChanged(int id, boolean isChecked) {
        switch (id) {
            case R.id.ll_automatically:
                toggleAutoSign();
                break;
            default:
                break;
        }
    }

    private void toggleAutoSign() {
        showPersistentToast(getString(R.string.setting_now));
        final Contact contact = MoaApplication.getInstance().getCurrentContact();
        // The flip happens before the request so the server receives the new value, e.g. 0 becomes
        // 1 and 1 becomes 0.
        contact.autoAttendanceStatus = contact.autoAttendanceStatus == 1 ? 0 : 1;
        ContactNetService.updateAutoAttendance(contact, new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    // The same flip undoes the change, so the contact keeps its earlier value when
                    // the server rejects the update.
                    contact.autoAttendanceStatus = contact.autoAttendanceStatus == 1 ? 0 : 1;
                } else {

                    // 端上维护一个自动签到流程
                    if (contact.autoAttendanceStatus == 1) {
                        // Auto sign-in is now on, so the dispatcher action and the core service
                        // are started together; the else branch stops both.
                        ServiceDispatcher.start(ServiceAction.AUTO_SIGN_IN);
                        CoreServiceManager.getInstance(AutoSignHelperActivity.this).start();
                    } else {
                        ServiceDispatcher.stop(ServiceAction.AUTO_SIGN_IN);
                        CoreServiceManager.getInstance(AutoSignHelperActivity.this).stop();
                    }
                }

                // Once the screen is finishing or destroyed, only the view updates below are skipped.
                if (!isFinishing() && !isActivityDestroyed()) {
                    // The view is only touched through runOnUiThread, since the callback is not
                    // assumed to run on the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Shows the stored flag after it was kept or reverted, so the row
                            // matches the real state in both outcomes.
                            autoSignItem.setChecked(MoaApplication.getInstance().getCurrentContact().autoAttendanceStatus == 1);
                            if (result.isError) {
                                Toast.makeText(AutoSignHelperActivity.this, R.string.error_set_failed, Toast.LENGTH_SHORT).show();
                            }
                            // Runs on success and on error, after the check state is set.
                            dismissLoadingDialog();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The title's left button is the back button, so it closes this screen.
        if (v.getId() == R.id.view_title_left) {
            finish();
        }

    }

}
