/*
 * Shows and edits the attendance sign-in settings, but only when sign-in is enabled in SignConfig.
 * It loads the setting list through AttendanceRecordUtils, builds one SettingAppItem row per
 * SignSettingItem, and shows an auto-sign switch. Row toggles and time picks change elements of
 * the shared signItems list in place. updateItemSwitch then sends the whole list with the current
 * autoSignEnabled flag, and restoreItem undoes the single change if the save fails. The auto-sign
 * switch is saved separately by saveAutoSignStatus, which also updates local preferences and
 * starts or stops the auto sign-in service.
 */
package com.garsadex.pocket.workattendance.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.vo.SettingAppItem;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.CheckableItemView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.ExpireDateDialog;
import com.garsadex.pocket.ui.widget.IntegerExpireDataDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.helper.AutoSignPreferences;
import com.garsadex.pocket.workattendance.net.SignSettingItem;
import com.garsadex.pocket.workattendance.net.SignSettingResponse;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SignConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 签到设置界面
 */
public class SettingAPPActivity extends BaseFragmentActivity implements View.OnClickListener
        , SettingAppItem.SwitchOnOffListener
        , SettingAppItem.TimeClickListener
        , CheckableItemView.OnCheckChangedListener {
    /**
     * Used as the log tag when parsing a picked time fails in showTimeDialog.
     */
    String                       tag             = SettingAPPActivity.class.getSimpleName();
    private Contact               contact         = null;
    private List<SettingAppItem> itemViews       = new ArrayList<>();
    /**
     * Sorted in place after loading. Rows and the time dialog change its elements directly, and
     * the whole list is what each save sends.
     */
    private List<SignSettingItem> signItems;             //缓存每个item的投射
    /**
     * Sent with every save of the item list. It is set from response.autoSign after a load and
     * from the switch in saveAutoSignStatus, and flipped back when that save fails.
     */
    private boolean              autoSignEnabled = true;
    /**
     * Read back by restoreItem only while expireDialog is showing; otherwise the undo flips the
     * enabled flag instead.
     */
    private int                  lastValue;              //弹框前的原值，设置失败时用于还原

    private CheckableItemView autoSignSwitch;
    private LinearLayout      autoSignOnLayout, autoSignOffLayout;
    private LinearLayout      itemContainer;
    private View              signLayout;
    private TextView          tryLoadView;
    private TextView          signinTipsView;

    private SignSettingResponse response;      //服务器投射
    private String      appTitle;
    private TitleBar    titleBar;
    /**
     * Whether this dialog is showing is how restoreItem tells a time change from a switch change.
     */
    private IntegerExpireDataDialog expireDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        signLayout = findViewById(R.id.sign_layout);
        titleBar = TitleBar.createTitleWithListener(this, R.string.setting_app,
                this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

        // When this extra is present it replaces the title, and the back action also sets
        // RESULT_OK.
        appTitle = getIntent().getStringExtra("app_title");
        if (!TextUtils.isEmpty(appTitle)) {
            titleBar.setCenterLabel(appTitle);
        }
        autoSignOnLayout = (LinearLayout) findViewById(R.id.ll_autosign_layout1);
        autoSignOffLayout = (LinearLayout) findViewById(R.id.ll_autosign_layout2);
        itemContainer = (LinearLayout) findViewById(R.id.container);

        autoSignSwitch = new CheckableItemView(this, R.id.ll_automatically);
        autoSignSwitch.setCheckViewId(R.id.img_choose);
        autoSignSwitch.setOnCheckChangedListener(this);
        // Status 1 means auto attendance is on; a missing contact gives unchecked. When the loaded
        // response has auto sign on, this state is replaced by the server value.
        autoSignSwitch.setChecked(MoaApplication.getInstance().getCurrentContact() != null
                && MoaApplication.getInstance().getCurrentContact().autoAttendanceStatus == 1);

        tryLoadView = (TextView) findViewById(R.id.try_load);
        tryLoadView.setOnClickListener(this);

        signinTipsView = (TextView) findViewById(R.id.signin_tips);
        // With sign-in disabled no request is made; the retry text is disabled and replaced by a
        // no-setting message.
        if (!SignConfig.getInstance().signEnabled) {
            signLayout.setVisibility(View.GONE);
            tryLoadView.setEnabled(false);
            tryLoadView.setText(R.string.no_app_setting);
            findViewById(R.id.no_data_tip).setVisibility(View.VISIBLE);
        } else {  //启用了签到打卡
            loadSignSettings();
        }
    }

    /**
     * 获取签到设置列表
     */
    private void loadSignSettings() {
        showLoading(R.string.load_now);
        Contact c = MoaApplication.getInstance().getCurrentContact();
        // Stays null when there is no current contact; otherwise true only when the status equals
        // 1.
        Boolean syncAutoSign = null;
        if (c != null) {
            syncAutoSign = c.autoAttendanceStatus == 1;
        }
        AttendanceRecordUtils.loadSignSettings(syncAutoSign, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // Checked once before posting and again on the UI thread, because the activity can
                // finish between the two.
                if (isActivityDestroyed()) return;
                AndroidUtils.runOnUiThread(SettingAPPActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isActivityDestroyed()) return;
                        dismissLoadingDialog();
                        // On failure the settings are hidden and the retry text is enabled, so
                        // tapping it calls loadSignSettings again.
                        if (result.isError)  {
                            signLayout.setVisibility(View.GONE);
                            tryLoadView.setText(R.string.touch_the_screen_to_retry);
                            tryLoadView.setEnabled(true);
                            findViewById(R.id.no_data_tip).setVisibility(View.VISIBLE);
                            new ErrorHandler().showError(SettingAPPActivity.this, result.errorCode);
                        } else {
                            // Both lists are cleared before rebuilding, so a reload after a retry
                            // does not duplicate rows.
                            itemContainer.removeAllViews();
                            itemViews.clear();
                            response = (SignSettingResponse) result.data;
                            signItems = response.items;
                            findViewById(R.id.no_data_tip).setVisibility(View.GONE);
                            signLayout.setVisibility(View.VISIBLE);
                            //显示描述语
                            if (signItems != null && signItems.size() > 0) {
                                // The tip is chosen from the first item before sorting: signMode 0
                                // gives signin_tips, and any other value gives twice_signin_tips.
                                signinTipsView.setText(signItems.get(0).signMode == 0 ? R.string.signin_tips : R.string.twice_signin_tips);
                                // Uses SignSettingItem's natural order. Sorting happens before
                                // rows are built, so row positions follow the sorted list.
                                Collections.sort(signItems);
                                //初始化列表
                                for (SignSettingItem m : signItems) {
                                    // Null items and items whose view is not created get no row.
                                    // Row callbacks pass a position that is used to index both
                                    // itemViews and signItems.
                                    if (m != null) {
                                        SettingAppItem appItem = new SettingAppItem();
                                        View childView = appItem.createView(SettingAPPActivity.this, m);
                                        if (childView != null) {
                                            appItem.setSwitchOnOffListener(SettingAPPActivity.this);
                                            appItem.setTimeClickListener(SettingAPPActivity.this);
                                            itemContainer.addView(childView, itemContainer.getChildCount());
                                            itemViews.add(appItem);
                                        }
                                    }
                                }
                            }
                            //保存签到设置状态到本地
                            AutoSignPreferences.setAutoSignEnabled(response.autoSign);

                            autoSignEnabled = response.autoSign; //根据签到列表接口返回的值来初始化
                            // When auto sign is off, only the off layout shows and the switch
                            // keeps its earlier state.
                            if (!AutoSignPreferences.isAutoSignEnabled()) {
                                autoSignOnLayout.setVisibility(View.GONE);
                                signinTipsView.setVisibility(View.GONE);
                                autoSignOffLayout.setVisibility(View.VISIBLE);
                            } else {
                                autoSignOnLayout.setVisibility(View.VISIBLE);
                                signinTipsView.setVisibility(View.VISIBLE);
                                autoSignOffLayout.setVisibility(View.GONE);
                                autoSignSwitch.setChecked(response.autoSign); //根据签到列表接口返回的值来初始化
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 还原未保存的修改：时间弹框开着时还原时间，否则还原开关
     */
    private void restoreItem(SignSettingItem signItem) {
        if (expireDialog != null && expireDialog.isShowing()) {
            // Only the begin-work type restores beginWorkValue; every other type restores
            // endWorkValue.
            if (signItem.type == PB_WaType.WA_BEGIN_WORK) {
                signItem.beginWorkValue = lastValue;
            } else {
                signItem.endWorkValue = lastValue;
            }
        } else {
            // Flipping is its own inverse, so this undoes exactly one toggle; calling it twice
            // would reapply the change.
            signItem.enabled = !signItem.enabled;
        }
    }

    /**
     * 提交某一项的修改
     */
    private void updateItemSwitch(final int position) {
        // Returns without sending anything unless the position is valid in both lists.
        if (!CollectionUtils.isValidIndex(itemViews, position) || !CollectionUtils.isValidIndex(signItems, position)) return;
        final SettingAppItem item = itemViews.get(position);
        final SignSettingItem signItem = signItems.get(position);
        // With no network nothing is sent; the changed value is restored and the row
        // redrawn.
        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.error_no_net);
            restoreItem(signItem);
            item.updateView(this, signItem);
        } else {
            // Sends the entire signItems list, not only the changed item, together with the
            // current autoSignEnabled value.
            AttendanceRecordUtils.saveSignSettings(autoSignEnabled, signItems, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    if (isActivityDestroyed()) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;
                            // On failure, restoreItem runs while the dialog is still open. A
                            // failed time change therefore restores lastValue instead of flipping
                            // enabled.
                            if (result.isError) {
                                //提示设置失败
                                Toast.makeText(SettingAPPActivity.this, R.string.error_set_failed, Toast.LENGTH_SHORT).show();
                                //还原选择状态
                                restoreItem(signItem);
                            } else {
                                //设置成功则关闭弹框
                                if (expireDialog != null && expireDialog.isShowing()) {
                                    expireDialog.dismiss();
                                }
                            }
                            // The row is redrawn from signItem in both cases, showing either the
                            // saved value or the restored one.
                            item.updateView(SettingAPPActivity.this, signItem);
                            dismissLoadingDialog();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                // RESULT_OK is set only when the screen was opened with app_title.
                if (!TextUtils.isEmpty(appTitle)) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.try_load:
                findViewById(R.id.no_data_tip).setVisibility(View.GONE);
                // The retry text stays disabled until a load fails again and re-enables it.
                tryLoadView.setEnabled(false);
                loadSignSettings();
                break;
            default:
                break;
        }
    }

    /**
     * 显示选择时间的弹出框
     */
    private void showTimeDialog(final int position) {
        if (!CollectionUtils.isValidIndex(itemViews, position) && !CollectionUtils.isValidIndex(signItems, position)) return;
        final SignSettingItem signItem = signItems.get(position);
        expireDialog = null;
        if (expireDialog == null) {
            // A new dialog is built on each call, so lastValue and the click listener belong to
            // the tapped item.
            expireDialog = new IntegerExpireDataDialog(this);
            if (signItem.type == PB_WaType.WA_BEGIN_WORK) {
                if (signItem != null) {
                    // For example, a beginWorkValue of 5 selects wheel index 4.
                    expireDialog.setSelectedIndex(signItem.beginWorkValue-1); //滚动选择框 是从0开始计数  所以-1
                    lastValue = signItem.beginWorkValue;
                }
                expireDialog.setTipText(getString(R.string.on_wrk_msg));

            } else if (signItem.type == PB_WaType.WA_END_WORK) {
                if (signItem != null) {
                    expireDialog.setSelectedIndex(signItem.endWorkValue-1);
                    lastValue=signItem.endWorkValue;
                }
                expireDialog.setTipText(getString(R.string.off_wrk_msg));
            }
            expireDialog.setOnExpireDialogClickListener(new ExpireDateDialog.OnExpireDialogClickListener() {
                @Override
                public void onClick(long expireData, String content) {
                    try {
                        if (signItem.type == PB_WaType.WA_BEGIN_WORK) {
                            // The picked text is parsed as an int. A non-numeric value throws, is
                            // logged below, and nothing is saved.
                            signItem.beginWorkValue = Integer.parseInt(content);
                        } else {
                            signItem.endWorkValue = Integer.parseInt(content);
                        }
                        // Saves through the same path as a row toggle. On success that path
                        // dismisses the dialog; on failure it restores lastValue.
                        updateItemSwitch(position);
                    } catch (Exception e) {
                        AppLogger.log(tag, "exception:" + e.toString());
                    }
                }
            });
        }
        expireDialog.show();
    }

    @Override
    public void onCheckChanged(int id, boolean checked) {
        switch (id) {
            case R.id.ll_automatically:
                saveAutoSignStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 保存是否自动管理
     */
    private void saveAutoSignStatus() {
        if (!NetChangeReciver.isNetworkAvailable()) {
            showCenterToastRes(R.string.error_no_net);
            // Without a network the switch is flipped back to its previous state and nothing is
            // sent.
            autoSignSwitch.setChecked(!autoSignSwitch.isChecked());
        } else {
            // The field is updated before the request, so the save carries the new state.
            autoSignEnabled = autoSignSwitch.isChecked();
            // When both lists are empty no request is made. The switch then stays changed, but
            // preferences and the service are left untouched.
            if (CollectionUtils.isNotEmpty(itemViews) || CollectionUtils.isNotEmpty(signItems)) {
                AttendanceRecordUtils.saveSignSettings(autoSignEnabled, signItems, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        // Runs before the destroyed check, so the local flag and the service start
                        // or stop happen even if the screen has closed.
                        if (!result.isError) {
                            //更新到本地
                            AutoSignPreferences.setAutoSignEnabled(autoSignEnabled);
                            if (autoSignEnabled) {
                                //启动自动签到服务
                                ServiceDispatcher.start(ServiceAction.AUTO_SIGN_IN);
                            } else {
                                ServiceDispatcher.stop(ServiceAction.AUTO_SIGN_IN);
                            }
                        }
                        if (isActivityDestroyed() || isFinishing()) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                if (result.isError) {
                                    Toast.makeText(SettingAPPActivity.this, R.string.error_set_failed, Toast.LENGTH_SHORT).show();
                                    // On failure both the field and the switch return to the
                                    // previous value.
                                    autoSignEnabled = !autoSignEnabled;
                                    autoSignSwitch.setChecked(autoSignEnabled);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void switchOnOffCallback(int position) {
        // A SettingAppItem row reports its position after its switch is toggled.
        updateItemSwitch(position);
    }

    @Override
    public void clickCallback(int position) {
        // A SettingAppItem row reports its position when its time is tapped.
        showTimeDialog(position);
    }
}
