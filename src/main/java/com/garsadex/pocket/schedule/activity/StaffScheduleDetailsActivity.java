/*
 * Shows one staff schedule, chosen by the CUS_ID extra, and lets its creator edit, delete or leave
 * it. Loading runs in two stages. onDataReady starts background task 1, which reads the stored
 * copy and, if one is found, binds it and then asks the server. The server reply is bound again
 * and decides which title menu appears. The nested ScheduleDetailsHelper keeps the last bound
 * schedule, reaches the activity through a weak reference, and posts refresh and error messages to
 * its handler. Outcomes go back to the opener through setResult, as an operation type plus the id.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.schedule.RepeatDescriptionBuilder;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.ScheduleVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.uin.common.BaseScrollActivity;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StaffScheduleDetailsActivity extends BaseScrollActivity {
    /**
     * Copied from the CUS_ID extra in parseIntent. The other methods read the extra again through
     * getCusId or getIntent, and get 0 when it is absent.
     */
    long cusId;
    TextView tvTime;
    TextView tvScheduleContent;
    TextView tvMembers;
    TextView tvRepeatTimes;
    TextView tvCreater;
    View exitButton;
    View topView;
    View repeatView;
    View memberView;
    View exitView;

    View contentView;
    View invalidImage;
    /**
     * Created in initArgs and used for every load, dialog and result in this screen.
     */
    ScheduleDetailsHelper helper;
    /**
     * Stays null until showMenu builds it with type 1 or 2. Each qualifying bind replaces the
     * previous menu and its listeners.
     */
    protected ActionPopupMenu popupMenu = null;

    @Override
    protected void initArgs() {
        super.initArgs();
        helper = new ScheduleDetailsHelper(this);
    }

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);
        cusId = getIntent().getLongExtra("CUS_ID", 0);
        return intent;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.staff_schedule_details_title);
    }

    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{
                ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker,
                ImageButton.class,
                R.drawable.menu_shrink
        };
    }


    public void setRightMenuVisible(boolean visible) {
        // Showing right item 0 also resets its icon to menu_shrink, so a menu whose icon was left
        // expanded looks closed again.
        if (visible) {
            loadingDialog.showRightItem(0);
            loadingDialog.setRightTextResource(0, R.drawable.menu_shrink);
        } else {
            loadingDialog.hideAllRightItems();
        }
    }

    public void setExitViewVisible(boolean isVisible) {
        if (isVisible) {
            exitView.setVisibility(View.VISIBLE);
        } else {
            exitView.setVisibility(View.GONE);
        }
    }

    /**
     * The menu button stays hidden until a loaded schedule shows that the current user created it.
     * The title bar is made after findViews, so it is hidden here.
     */
    @Override
    protected void initLoadingDialog() {
        super.initLoadingDialog();
        setRightMenuVisible(false);
    }

    @Override
    protected void findViews() {
        super.findViews();
        contentView = findViewById(R.id.sc_content_view);
        topView = findViewById(R.id.top_view);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvScheduleContent = (TextView) findViewById(R.id.tv_schedule_content);
        tvMembers = (TextView) findViewById(R.id.tv_members);
        tvRepeatTimes = (TextView) findViewById(R.id.tx_repeat_times);
        tvCreater = (TextView) findViewById(R.id.tv_schedule_creater);
        repeatView = findViewById(R.id.repeat_view);
        memberView = findViewById(R.id.member_view);
        exitView = findViewById(R.id.exit_view);
        exitButton = findViewById(R.id.ifb_exit);
        exitButton.setOnClickListener(this);
        invalidImage = findViewById(R.id.iv_invalid_image);
    }

    /**
     * Type 1 offers edit and delete, and type 2 offers only delete. Any other type returns and
     * keeps the current menu. The listener matches by label against items, so the single entry of
     * type 2 still equals items[1] and reaches showDeleteDialog.
     */
    public void showMenu(int type) {
        String[] items = {getString(R.string.staff_schedule_menu_edit),
                getString(R.string.staff_schedule_menu_delete)};
        if (type == 1) {
            popupMenu = new ActionPopupMenu(this, items);
        } else if (type == 2) {
            String[] deleteOnlyItems = {
                    getString(R.string.staff_schedule_menu_delete)
            };
            popupMenu = new ActionPopupMenu(this, deleteOnlyItems);
        } else {
            return;
        }

        popupMenu.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, String name) {
                popupMenu.dismiss();
                // Puts back the collapsed icon that onClick swapped for menu_expand when the menu
                // opened.
                loadingDialog.setRightTextResource(0, R.drawable.menu_shrink);
                if (name.equals(items[0])) {
                    helper.openScheduleOperation();
                } else if (name.equals(items[1])) {
                    helper.showDeleteDialog();
                }
            }
        });
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                loadingDialog.setRightTextResource(0, R.drawable.menu_shrink);
            }
        });
    }


    public void setContentVisible(boolean isVisible) {
        if (isVisible) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }
        // Pull-to-refresh is switched together with the content, so a hidden detail cannot be
        // pulled.
        getPullView().setPullRefreshEnabled(isVisible);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the screen stops, an empty view is swapped back for the containers and any open
        // loading dialog is closed.
        if (isEmptyViewVisible()) {
            showContainers();
        }
        if (isProgressShowing()) {
            dismissLoadingDialog();
        }
    }

    @Override
    protected boolean isFillViewport() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the edit screen opened by openScheduleOperation. After a saved edit,
        // the detail is reloaded through the local stage and a modify result is set without
        // finishing.
        if (RESULT_OK == resultCode && 1 == requestCode) {
            long cusId = getCusId();
            helper.loadDetail(cusId, false);
            helper.finishWithResult("modify", cusId, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the menu icon to collapsed each time the activity comes back to the front.
        loadingDialog.setRightTextResource(0, R.drawable.menu_shrink);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same path as the title back button, so the create-return
        // case in onBackClicked applies to both.
        onBackClicked();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_staff_schedule_details;
    }

    @Override
    protected void onDataReady() {
        super.onDataReady();
        // The containers stay hidden until the server stage reaches showContainers. A failed or
        // empty local stage hides them again before asking the server.
        hideContainers();
        long cusId = getIntent().getLongExtra("CUS_ID", 0);
        helper.loadDetail(cusId, false);
    }

    @Override
    protected void onPullRefresh() {
        // Pull refresh skips the local stage. It passes false so the bound content stays visible
        // while the request runs.
        super.onPullRefresh();
        long cusId = getIntent().getLongExtra("CUS_ID", 0);
        helper.loadFromNet(false, cusId);
    }

    public void showErrorCode(int errCode) {
        // The message text is only looked up for the log. ErrorHandler.showError shows the error
        // from the code itself.
        String errStr = new ErrorHandler().getErrorMessage(this, errCode);
        AppLogger.info(getLogTag(), "error:" + errStr);
        new ErrorHandler().showError(this, errCode);
    }

    /**
     * Static, so it holds no implicit reference to the activity. All activity access goes through
     * activityRef.
     */
    public static class ScheduleDetailsHelper {
        /**
         * Held weakly so pending server callbacks and handler messages do not keep a closed
         * activity. The callbacks check isActivityAlive before touching it.
         */
        WeakReference<StaffScheduleDetailsActivity> activityRef;
        /**
         * Last schedule bound by applySchedule. It is null until one is found and after a null
         * result. The exit and delete dialogs act on it, and handleResult shows the retry view
         * only while it is null.
         */
        ScheduleVo schedule = null;

        public ScheduleDetailsHelper(StaffScheduleDetailsActivity context) {
            activityRef = new WeakReference<StaffScheduleDetailsActivity>(context);
        }

        //=================  controls  ========================
        public void loadDetail(long cusId, boolean forceRefresh) {
            // Stored here and read only by loadFromNet, where true stops the containers being
            // hidden.
            this.forceRefresh = forceRefresh;
            StaffScheduleDetailsActivity ctx = activityRef.get();
            loadLocal(cusId);
        }

        private boolean forceRefresh = false;
        /**
         * Created with the no-argument constructor, so it is bound to the looper of the thread
         * that builds the helper. what 1 ends a pull refresh, 2 ends load more, 3 shows an Integer
         * error code, and 6 shows a String tip. Other values are ignored.
         */
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (!isActivityAlive()) {
                    return;
                }
                StaffScheduleDetailsActivity ctx = activityRef.get();
                switch (msg.what) {
                    case 1:
                        ctx.onRefreshComplete();
                        break;
                    case 2:
                        ctx.onLoadMoreComplete();
                        break;
                    case 3:
                        ctx.showErrorCode((Integer) msg.obj);
                        break;
                    case 6:
                        String tip = (String) msg.obj;
                        new ErrorHandler().showMessage(ctx, tip);
                        break;
                }
            }
        };

        public void sendMessage(int what, Object obj) {
            Message msg = handler.obtainMessage(what);
            msg.obj = obj;
            handler.sendMessage(msg);
        }

        /**
         * Returns true for an error result, so callers skip their success branch. A failure with
         * nothing bound yet shows the retry view instead of a blank page. With showInfo, the code
         * is posted as message 3, for example errorCode 5 becomes sendMessage(3, 5).
         */
        public boolean handleResult(final ResultCallback.CallbackResult<?> result, boolean showInfo) {
            boolean networkError = false;
            if (result.isError) {
                final StaffScheduleDetailsActivity ctx = activityRef.get();
                networkError = true;
                AppLogger.info("StaffScheduleDetailsActivity", "获取详情失败：info.errorCode = " + result.errorCode);
                if (schedule == null) {
                    ctx.setRetryViewVisible(true);
                }
                if (showInfo) {
                    sendMessage(3, result.errorCode);
                }
            }
            return networkError;
        }

        public void loadLocal(final long cusId) {
            final StaffScheduleDetailsActivity ctx = activityRef.get();
            // Task 1 is handled by runBackgroundTask, which reads the stored copy and calls
            // applySchedule with false.
            ctx.executeTask(1, 0, cusId);
        }

        /**
         * autoClearContentView is true when the local stage found nothing or failed, so the
         * containers stay hidden until the reply arrives. A forceRefresh set by loadDetail keeps
         * them shown anyway.
         */
        public void loadFromNet(boolean autoClearContentView, final long cusId) {
            final StaffScheduleDetailsActivity ctx = activityRef.get();
            // 如果自动清空
            if (!forceRefresh) {
                if (autoClearContentView) {
                    ctx.hideContainers();
                }
            }
            ResultCallback cb = new ResultCallback() {
                @Override
                public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                    if (!isActivityAlive()) {
                        return;
                    }
                    // Ends any pull refresh and shows the containers for both success and failure,
                    // so an error or retry state becomes visible.
                    sendMessage(1, null);
                    ctx.showContainers();
                    if (!handleResult(result, true)) {
                        AppLogger.info("StaffScheduleDetailsActivity", "load from net success :" + result.toString());

                        //atach UI
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScheduleVo sc = (ScheduleVo) result.data;
                                applySchedule(sc, true);
                            }
                        });
                    }
                }
            };
            new ScheduleService().getScheduleFromServer(cusId, cb, true);
        }

        /**
         * isLoadLocal is false for the stored copy passed by runBackgroundTask and true for the
         * server reply passed by loadFromNet.
         */
        protected void applySchedule(ScheduleVo sc, boolean isLoadLocal) {
            final StaffScheduleDetailsActivity activity = activityRef.get();
            if (sc == null) {
                activity.setContentVisible(false);
                schedule = null;
                // The server returned no schedule. The empty view shows getEmptyText, the menu is
                // hidden, and a delete result is recorded for the opener without closing the
                // screen.
                if (isLoadLocal) {
                    activity.setEmptyViewVisible(true);
                    activity.setRightMenuVisible(false);
                    finishWithResult("delete", activity.getCusId(), false);
                } else {
                    // Nothing is stored locally, so the server is asked with the containers hidden
                    // until it answers.
                    loadFromNet(true, activity.getCusId());
                }
            } else {
                schedule = sc;
                activity.setContentVisible(true);
                if (activity.isEmptyViewVisible()) {
                    activity.setEmptyViewVisible(false);
                }
                activity.bindSchedule(sc);
                if (isLoadLocal) {
                    // The creator is compared with the current contact by equals. For the creator,
                    // a valid schedule gets edit and delete, and an invalid one gets delete only.
                    if (sc.creator != null && sc.creator.equals(MoaApplication.getInstance().getCurrentContact())) {
                        if (sc.valid) {
                            activity.showMenu(1);
                        } else {
                            activity.showMenu(2);
                        }
                    } else {
                        activity.setRightMenuVisible(false);
                    }
                } else {
                    // For the stored copy, the creator first gets the delete-only menu. The server
                    // reply that follows replaces it by validity.
                    if (sc.creator != null && sc.creator.equals(MoaApplication.getInstance().getCurrentContact())) {
                        activity.showMenu(2);
                    }
                    loadFromNet(false, activity.getCusId());
                }
            }
        }


        /**
         * Confirming calls exitSchedule with the schedule held at the moment of the click. Cancel
         * only dismisses. Unlike showDeleteDialog, the network is checked only after confirmation.
         */
        public void showExitDialog() {
            final StaffScheduleDetailsActivity parent = activityRef.get();
            final MoaAlertDialog dialog = new MoaAlertDialog.Builder(parent)
                    .setMessage(parent.getString(R.string.staff_schedule_is_exit_dialog_msg))
                    .setNegativeText(parent.getString(R.string.cancel))
                    .setPositiveText(parent.getString(R.string.quit)).create();
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSchedule(schedule);
                }
            };

            dialog.setNegativeListener(cancelListener);
            dialog.setPositiveListener(okListener);
            dialog.show();
        }


        public void exitSchedule(ScheduleVo sc) {
            final StaffScheduleDetailsActivity parent = activityRef.get();
            // With no network, checkNetwork has already shown the error and closed the loading
            // dialog.
            if (!parent.checkNetwork()) {
                return;
            }
            if (sc == null) {
                AppLogger.info("StaffScheduleDetailsActivity", "schedule 为空");
                new ErrorHandler().showMessage(parent, parent.getString(R.string.data_error));
                return;
            }
            parent.showLoading(R.string.staff_schedule_exiting);
            ResultCallback backMethod = new ResultCallback() {

                @Override
                public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                    if (!isActivityAlive()) {
                        return;
                    }
                    final StaffScheduleDetailsActivity ctx = activityRef.get();
                    ctx.dismissLoadingDialog();
                    if (!handleResult(result, true)) {
                        ctx.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Leaving is reported with the same delete type as a deletion, and
                                // the screen closes.
                                finishWithResult("delete", ctx.getCusId(), true);
                            }
                        });
                    }
                }
            };
            new ScheduleService().quitSchedule(sc.serverId, backMethod, true);
        }


        /**
         * Reuses the activity's own launch intent as result data, so the incoming extras go back
         * too. RESULT_DATA carries the id and extra_operation_type the action. With isFinish false
         * the result is only recorded and takes effect when the activity later finishes.
         */
        public void finishWithResult(String actionType, long cusId, boolean isFinish) {
            StaffScheduleDetailsActivity ctx = activityRef.get();
            Intent data = ctx.getIntent();
            data.putExtra("RESULT_DATA", cusId);
            data.putExtra("extra_operation_type", actionType);
            ctx.setResult(RESULT_OK, data);
            if (isFinish) {
                ctx.finish();
            }
        }

        public void showDeleteDialog() {
            final StaffScheduleDetailsActivity parent = activityRef.get();
            // The network is checked before the confirmation dialog is even shown.
            if (!parent.checkNetwork()) {
                return;
            }
            final MoaAlertDialog dialog = new MoaAlertDialog.Builder(parent)
                    .setMessage(parent.getString(R.string.staff_schedule_is_delete_dialog_msg))
                    .setNegativeText(parent.getString(R.string.staff_schedule_no))
                    .setPositiveText(parent.getString(R.string.staff_schedule_yes)).create();
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            View.OnClickListener sureListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSchedule(schedule);
                }
            };
            dialog.setNegativeListener(cancelListener);
            dialog.setPositiveListener(sureListener);
            dialog.show();
        }

        protected void deleteSchedule(ScheduleVo sc) {
            final StaffScheduleDetailsActivity activity = activityRef.get();
            if (sc == null) {
                AppLogger.info("StaffScheduleDetailsActivity", "can not delete schedule: sc == null");
                new ErrorHandler().showMessage(activity, activity.getString(R.string.data_error));
            } else {
                activity.showLoading(R.string.staff_schedule_deleting);
                ResultCallback backMethod = new ResultCallback() {

                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        if (!isActivityAlive()) {
                            return;
                        }
                        activity.dismissLoadingDialog();
                        if (!handleResult(result, true)) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    finishWithResult("delete", activity.getCusId(), true);
                                }
                            });
                        }
                    }
                };
                // The service call takes a list, here a single element holding the schedule's
                // server id.
                List<Long> idList = new ArrayList<Long>(1);
                idList.add(sc.serverId);
                new ScheduleService().syncSchedules(idList, backMethod);
            }
        }

        public void openScheduleOperation() {
            final StaffScheduleDetailsActivity parent = activityRef.get();
            // Request code 1 brings the edit outcome back to onActivityResult.
            ScheduleNavigator.openScheduleEditForResult(parent, parent.getCusId(), 1);
        }

        /**
         * Puts the related contact, or else the related group, first, then every group, then every
         * contact not on LEAVE, joined by "、". Example: contact A, groups [G1], contacts [B on
         * leave, C] gives "A、G1、C". Null input gives "".
         */
        public static String buildMemberNames(ScheduleVo vo) {
            if (vo == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Counts names already appended, so a separator is written only between names and
            // never in front of the first.
            int index = 0;
            if (vo.relatedContact != null) {
                sb.append(vo.relatedContact.name);
                index++;
            } else if (vo.relatedGroup != null) {
                sb.append(vo.relatedGroup.name);
                index++;
            }
            if (CollectionUtils.isNotEmpty(vo.groups)) {
                for (int i = 0; i < vo.groups.size(); i++) {
                    if (index > 0) {
                        sb.append("、");
                    }
                    index++;
                    sb.append(vo.groups.get(i).getName());
                }
            }
            if (CollectionUtils.isNotEmpty(vo.contacts)) {
                for (int i = 0; i < vo.contacts.size(); i++) {
                    if (vo.contacts.get(i).workStatus != WorkStatus.LEAVE) {
                        if (index > 0) {
                            sb.append("、");
                        }
                        index++;
                        sb.append(vo.contacts.get(i).getName());
                    }

                }
            }
            return sb.toString();
        }

        public boolean isActivityAlive() {
            // False when the reference is missing, cleared, or the activity is finishing.
            return !(activityRef == null || activityRef.get() == null || activityRef.get().isFinishing());
        }
    }

    /**
     * Returns false when no network is available, after showing the containers, closing any
     * loading dialog and showing error 9 through ErrorHandler.
     */
    public boolean checkNetwork() {
        boolean bNetwork = true;
        if (!NetChangeReciver.isNetworkAvailable()) {
            bNetwork = false;
            showContainers();
            dismissLoadingDialog();
            new ErrorHandler().showError(this,
                    9);
        }
        return bNetwork;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_right:
                loadingDialog.setRightTextResource(0,
                        R.drawable.menu_expand);
                // Lines up the popup's right edge with the anchor's right edge, then moves it 14
                // more pixels left. Example: popup 300 wide, anchor 100 wide gives x = -300 + 100
                // - 14 = -214.
                int x = -popupMenu.getWidth() + v.getWidth() - 14;
                popupMenu.showAsDropDown(v, x, 0);
                break;
            case R.id.ifb_exit:
                helper.showExitDialog();
                // falls through to the default handling
            default:
                super.onClick(v);
                break;
        }
    }

    private long getCusId() {
        return getIntent().getLongExtra("CUS_ID", 0);
    }

    /**
     * valid selects the top and title colour and whether the invalid marker shows. It also picks
     * which time is shown: the next occurrence for a valid schedule, the last one for an invalid
     * one.
     */
    public void bindSchedule(ScheduleVo schedule) {
        String month_day_Fmt = getString(R.string.staff_schedule_format1);
        String hour_minute_Fmt = getString(R.string.staff_schedule_format2);
        if (schedule.valid) {
            int top_view_bg_color = getResources().getColor(R.color.staff_valide__scd_top_bg_color);
            topView.setBackgroundColor(top_view_bg_color);
            invalidImage.setVisibility(View.GONE);
            loadingDialog.setTitleBackgroundColor(top_view_bg_color);
            tvTime.setText(DateUtils.formatScheduleTime(schedule.nextScheduleTime, month_day_Fmt, hour_minute_Fmt));
        } else {
            int top_view_bg_color = getResources().getColor(R.color.staff_invalide__scd_top_bg_color);
            topView.setBackgroundColor(top_view_bg_color);
            invalidImage.setVisibility(View.VISIBLE);
            loadingDialog.setTitleBackgroundColor(top_view_bg_color);
            tvTime.setText(DateUtils.formatScheduleTime(schedule.lastScheduleTime, month_day_Fmt, hour_minute_Fmt));
        }
        // Without an attachment, the content text is left as it was, so an earlier bind's text
        // stays.
        if (schedule.attachment != null) {
            tvScheduleContent.setText(schedule.attachment.text);
        }
        String memberNames = ScheduleDetailsHelper.buildMemberNames(schedule);
        // The member row is hidden when buildMemberNames yields nothing.
        if (!TextUtils.isEmpty(memberNames)) {
            tvMembers.setText(getString(R.string.staff_schedule_members, memberNames));
            memberView.setVisibility(View.VISIBLE);
        } else {
            memberView.setVisibility(View.GONE);
        }
        if (schedule.creator != null) {
            tvCreater.setText(getString(R.string.staff_schedule_creater, schedule.creator.getName() + " "));
            // Only the creator sees the menu button; a schedule without a creator hides it.
            setRightMenuVisible(schedule.creator.equals(MoaApplication.getInstance().getCurrentContact()));
        } else {
            tvCreater.setText(getString(R.string.staff_schedule_creater, ""));
            setRightMenuVisible(false);
        }
        //如果是周期性排班，显示排班周期
        if (schedule.repeatType != 1) {
            RepeatDescriptionBuilder builder = new RepeatDescriptionBuilder(this);
            String s = builder.describeFullSchedule(schedule);
            tvRepeatTimes.setText(s);
            repeatView.setVisibility(View.VISIBLE);
        } else {
            repeatView.setVisibility(View.GONE);
        }

        // quitStatus 2 shows the exit row; any other value hides it.
        if (schedule.quitStatus == 2) {
            setExitViewVisible(true);
        } else {
            setExitViewVisible(false);
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.staff_schedule_detail_isdeleted);
    }

    @Override
    protected void onBackClicked() {
        // Returning to the create screen reports a create result carrying this id, instead of the
        // default back handling.
        if (getFromActivity() == ScheduleCreateActivity.class) {
            Intent data = new Intent();
            data.putExtra("extra_operation_type", "create");
            data.putExtra("RESULT_DATA", getCusId());
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackClicked();
        }
    }

    @Override
    protected Object runBackgroundTask(int taskId, int step, Object... params) {
        switch (taskId) {
            case 1:
                final long cusId = (Long) params[0];
                ResultCallback cb = new ResultCallback() {
                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        if (!helper.isActivityAlive()) {
                            return;
                        }
                        if (result.isError) {
                            AppLogger.info("StaffScheduleDetailsActivity", "load from local failed" + result.toString());
                            helper.loadFromNet(true, cusId);
                        } else {
                            AppLogger.info("StaffScheduleDetailsActivity", "load from local success" + result.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ScheduleVo sc = (ScheduleVo) result.data;
                                    helper.applySchedule(sc, false);
                                }
                            });

                        }
                    }
                };
                new ScheduleService().getScheduleVo(cusId, cb, false);
                break;
        }

        // Every task id, 1 included, still returns the base implementation's value.
        return super.runBackgroundTask(taskId, step, params);
    }
}
