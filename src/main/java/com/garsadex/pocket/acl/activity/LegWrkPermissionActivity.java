/*
 * Field-work permission screen with entries for the permission record, the location-mode settings
 * and a revisit-reminder switch. On create it fetches the current revisit setting in the
 * background and shapes revisitForm from it. 1 shows the switch on, 2 shows it off, and 0 shows a
 * clickable apply value instead of the switch. Both switch taps and the apply click go through
 * updateSetting, which sends the new status and, on failure, inverts the switch. finish cancels
 * the pending load task.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.LinkableFormTips;
import com.garsadex.pocket.uin.widget.TextCheckNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.AsyncTaskHandle;

/**
 * 外勤权限管理
 */
public class LegWrkPermissionActivity extends BasePermissionActivity implements
        View.OnClickListener, LinkableFormTips.OnLinkClickListener {

    /**
     * Tips under the revisit form. Its link opens the know-more page through onLinkClick.
     */
    private LinkableFormTips tipsView;
    private TextCheckNormalForm revisitForm;

    /**
     * Kept in a field so finish can cancel it.
     */
    private AsyncTaskHandle<Void, Void, Integer> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legwrk_manager);
        initViews();
        initFromIntent();
        loadSettingState();
    }

    @Override
    public String getPageName() {
        return getString(R.string.umengpage_legwrk_visit_list);
    }

    private void initViews() {
        titleBar = TitleBar.createTitleWithListener(this,
                R.string.leg_wrk_manager_title,
                this, ImageButton.class,
                Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
        // Both ids are handled in onClick below.
        findViewById(R.id.look_recode).setOnClickListener(this);
        findViewById(R.id.location_setting).setOnClickListener(this);

        // 处理到访提醒
        revisitForm = (TextCheckNormalForm) findViewById(R.id.tcnf_msg_of_revisit);
        revisitForm.setOnCheckClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不接收确认点击，需要更新服务器结果
                boolean beforeChecked = revisitForm.isChecked();
                // 1: 开启, 2: 关闭
                int status = beforeChecked ? 1 : 2;
                // The checked state read in this listener picks the status and message: checked
                // sends 1 with the opening text, unchecked sends 2 with the closing text.
                // showResult is false, so tipsTextRes 0 is never read.
                updateSetting(beforeChecked ? R.string.opening_now : R.string.closing, status,
                        false, 0);
            }
        });
        // Both the switch and the value start hidden. loadSettingState reveals one of them once
        // the server state is known.
        revisitForm.setTextValueVisibility(View.GONE);
        revisitForm.setCheckVisibility(View.GONE);
        revisitForm.setValue(getString(R.string.apply_for_using));
        tipsView = (LinkableFormTips) findViewById(R.id.lft_tips_of_revisit);
        tipsView.setOnLinkClickListener(this);
    }

    /**
     * When showResult is true and the update succeeds, the tip dialog is shown and the switch is
     * made visible and checked. A failed update skips this.
     */
    private void updateSetting(int showRes, int settingStatus, final boolean showResult,
                               final int tipsTextRes) {
        // This dialog is dismissed in the result handler unless the activity is already closing.
        showLoading(showRes);
        LegWorkService.updateRevisitSetting(settingStatus, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked inside the UI runnable, so a closing screen skips even the
                        // dialog dismissal.
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }
                        dismissLoadingDialog();
                        if (showResult && !result.isError) {
                            // 申请开通弹窗提示功能
                            new MoaAlertDialog.Builder(LegWrkPermissionActivity.this,
                                    MoaAlertDialog.ButtonMode.ONE).setMessage(
                                    getString(tipsTextRes)).show();
                            // The switch replaces the apply text and shows the newly enabled
                            // state.
                            revisitForm.setTextValueVisibility(View.GONE);
                            revisitForm.setCheckVisibility(View.VISIBLE);
                            revisitForm.setChecked(true);
                        }
                        // On error the current checked state is inverted. When showResult is set
                        // the switch stays hidden, so only its hidden state changes.
                        if (result.isError) {
                            // 保存网络状态失败，则返回状态
                            boolean beforeChecked = revisitForm.isChecked();
                            revisitForm.setChecked(beforeChecked ? false : true);
                        }
                    }
                });
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                goBack();
                break;
            case R.id.look_recode:
                openRecord();
                break;
            case R.id.location_setting:
                // Settings open only after the location mode loads with non-null data and no
                // error.
                LegWorkService.loadLocationMode(new LoadCallback() {

                    @Override
                    public void onStart() {
                        showLoading(R.string.load_data);
                    }

                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        // Only destruction is checked here, before posting to the UI thread.
                        if (isActivityDestroyed()) {
                            return;
                        }
                        AndroidUtils.runOnUiThread(LegWrkPermissionActivity.this,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoadingDialog();
                                        if (result.data != null && !result.isError) {
                                            Intent intent = new Intent(
                                                    LegWrkPermissionActivity.this,
                                                    SetLocationActivity.class);
                                            startActivity(intent);
                                        } else {
                                            showToastRes(R.string.load_failed);
                                        }
                                    }
                                });
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Reads the revisit setting off the main thread. A null result or any value other than 0, 1 or
     * 2 leaves both the switch and the value hidden, as initViews set them.
     */
    private void loadSettingState() {
        loadTask = new AsyncTaskHandle<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return LegWorkService.getRevisitSetting();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != null) {
                    // The Integer is unboxed for these comparisons, which is safe because null was
                    // ruled out above.
                    if (result == 2) {
                        revisitForm.setTextValueVisibility(View.GONE);
                        revisitForm.setCheckVisibility(View.VISIBLE);
                        revisitForm.setChecked(false);
                    } else if (result == 1) {
                        revisitForm.setTextValueVisibility(View.GONE);
                        revisitForm.setCheckVisibility(View.VISIBLE);
                        revisitForm.setChecked(true);

                    } else if (result == 0) {
                        // 显示可点击的TextValue
                        revisitForm.setCheckVisibility(View.GONE);
                        revisitForm.setTextValueVisibility(View.VISIBLE);
                        revisitForm.setOnValueClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Applying sends status 1 and asks for the success dialog. On
                                // success the switch is shown checked.
                                updateSetting(R.string.applying, 1,
                                        true, R.string.apply_succeed);
                            }
                        });
                    }
                }
            }
        };
        // Runs with no parameters; the result reaches onPostExecute above.
        loadTask.execute(new Void[0]);
    }

    @Override
    public void finish() {
        // cancel(true) allows the background thread to be interrupted, and it happens before
        // super.finish.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.finish();
    }

    @Override
    public void onLinkClick() {
        // Opens the know-more page with the detail title and no extra argument.
        IntentLauncher.startRevisitKnowMore(this, getString(R.string.know_detail), null);
    }
}
