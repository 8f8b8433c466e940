/*
 * Shows a list of pending and handled work items: expenses, missions, workflow, notifications,
 * field work, attendance and their drafts. Tapping an item opens the matching screen. Loader 0
 * supplies the local items. Each time it finishes, the list is sorted, shown and counted,
 * attendance and workflow IDs are saved to preferences, and a network request then swaps the
 * unhandled notifications for the server's current ones. Reloads come from resuming the screen,
 * from four broadcast actions and from expense events on EventBus, all through onContentChanged on
 * that loader. The events list is shared by both load paths, the adapter, the title count and
 * finish.
 */
package com.garsadex.pocket.IM.activity.untreatevent;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.IM.activity.message.MsgItemVo.MsgType;
import com.garsadex.pocket.IntentLauncher.LegworkNavigator;
import com.garsadex.pocket.IntentLauncher.MissionNavigator;
import com.garsadex.pocket.IntentLauncher.NotifyNavigator;
import com.garsadex.pocket.IntentLauncher.WorkAttendanceNavigator;
import com.garsadex.pocket.IntentLauncher.WorkflowNavigator;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.expenses.ExpenseNavigator;
import com.garsadex.pocket.expenses.event.ExpenseChangeEvent;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.MessageSorter;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnTreatEventActivity extends BaseImageCacheActivity implements
        LoaderManager.LoaderCallbacks<Object>,
        AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "UnTreatEventActivity";
    private ListView listView;
    private NotifyAdapter listAdapter;
    private TextView emptyView;
    private ChangeReceiver changeReceiver;
    private TitleBar titleBar;
    /**
     * First adapter position at which the header for today, yesterday and earlier was drawn, in
     * that order; -1 means not drawn yet. It is reset whenever events is refilled, so headers are
     * placed afresh for the new order.
     */
    private int[] sections = {-1, -1, -1};
    /**
     * Backing list handed to NotifyAdapter by reference. Both load paths clear and refill this
     * same instance rather than replacing it, so the adapter sees the new items after
     * notifyDataSetChanged.
     */
    private List<MsgItemVo> events;
    // 是否已经加载过通知的网络数据了
    private boolean hasLoadedNotify = false;
    /**
     * Set at the end of onCreate so the first onResume does not ask for a reload; initLoader has
     * already started the first load. It is cleared after every onResume, so each later resume
     * reloads.
     */
    private boolean skipNextReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_view_title_list);
        initTitleBar();

        initListView();
        // The list and adapter are built before initLoader, because onCreateLoader reads events
        // and load results are written into it.
        events = new ArrayList<MsgItemVo>();
        listAdapter = new NotifyAdapter(this, events);
        listView.setAdapter(listAdapter);
        initLoader();
        listView.setOnItemClickListener(this);
        emptyView = (TextView) findViewById(R.id.txt_no_data);
        listView.setBackgroundColor(Color.parseColor("#ffffff"));
        // Consumed and reset by the first onResume.
        skipNextReload = true;

    }

    /**
     * 用于接收报销推送事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(ExpenseChangeEvent event) {
        AppLogger.info(LOG_TAG, "收到报销更新推送：" + (event == null ? "" : event.state));
        if (getSupportLoaderManager().getLoader(0) != null) {
            getSupportLoaderManager().getLoader(0).onContentChanged();
        }
    }

    /**
     * Only the left title button reacts; it goes through finish, so the count save and the return
     * to the main screen happen there as well.
     */
    public void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.unhandle_problem, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        finish();
                        break;
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

    }

    public void initListView() {
        listView = (ListView) findViewById(android.R.id.list);
    }

    public void initLoader() {
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops loader 0 with the activity so it delivers no more results to this instance.
        getSupportLoaderManager().destroyLoader(0);

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader<Object> cursor = null;
        switch (id) {
            case 0:
                if (!CollectionUtils.isNotEmpty(events)) {
                    ProgressUtils.showProgress(UnTreatEventActivity.this, 0);
                }
                cursor = (Loader<Object>) new UnTreatEventLoader(this, true);
                break;
        }
        return cursor;
    }

    /**
     * Removes every item that is not a NOTIFY or is not yet handled, so only handled notifications
     * remain. It changes the list in place and needs a list that supports Iterator.remove.
     */
    public void keepUnhandledNotify(List<MsgItemVo> list) {
        Iterator<MsgItemVo> iter = list.iterator();
        while (iter.hasNext()) {
            MsgItemVo item = iter.next();
            if (item.type != MsgType.NOTIFY || !item.handled) {
                iter.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Guards against a null list; in the normal flow onCreate has already created it.
        if (events == null) {
            events = new ArrayList<MsgItemVo>();
        }
        ProgressUtils.dismissProgress();
        switch (loader.getId()) {
            case 0:
                // The loader's result is taken to be a list of MsgItemVo; the cast is not checked
                // here.
                List<MsgItemVo> list = (List<MsgItemVo>) data;
                List<MsgItemVo> temp = new ArrayList<MsgItemVo>();
                keepUnhandledNotify(temp);
                temp.addAll(list);
                events.clear();
                // Headers must be recomputed because positions change after sorting.
                sections = new int[]{-1, -1, -1};
                events.addAll(MessageSorter.sortMessages(temp));
                // The title is updated before the adapter is refreshed. Both read the freshly
                // sorted events.
                updateTitleCount();
                // 刷新适配器中数据
                listAdapter.notifyDataSetChanged();
                // Saved on every local load, so the stored ID lists follow the items now shown.
                collectAndSaveIds();
                if (emptyView != null) {
                    // 如果没有数据,就显示空界面
                    emptyView.setVisibility(events.size() <= 0 ? View.VISIBLE : View.GONE);
                }

                // Each finished local load is followed by a network request for unhandled
                // notifications, which may refine the list again.
                loadNetworkData();
                break;
        }

    }

    /**
     * Gathers IDs of WA and WORKFLOW items as strings and skips items with no type. For example,
     * WA items 12 and 40 with no workflow items give ["12","40"] and []. Both lists are always
     * passed, so both keys are rewritten on each call, even when empty.
     */
    public void collectAndSaveIds() {
        List<String> waList = new ArrayList<String>();
        List<String> wfList = new ArrayList<String>();
        for (MsgItemVo item : events) {
            if (item.type == null) {
                continue;
            }
            switch (item.type) {
                case WA:
                    waList.add("" + item.id);
                    break;
                case WORKFLOW:
                    wfList.add("" + item.id);
                    break;
                default:
                    // do nothing
            }
        }
        saveUntreatJson(waList, wfList);
    }

    /**
     * 返回的时候处理角标
     */
    @Override
    public void finish() {
        // hasLoadedNotify is set only by a successful network callback. Leaving before that leaves
        // the stored count as it was.
        if (hasLoadedNotify) {
            // 只有刷新过网络数据后,才应该取events中的未处理通知个数,否则数据不准
            int number = 0;
            // Only unhandled NOTIFY items count. For example, two unhandled notifications and one
            // unhandled mission give 2.
            for (MsgItemVo vo : events) {
                if (!vo.handled && vo.type == MsgType.NOTIFY)
                    number++;
            }
            // A count of zero is written too, so any value saved earlier is replaced.
            MoaApplication.getInstance().getPreferences().saveInt("untreat_notify_number", number);
        }
        // The main activity is started before the activity finishes, so closing this screen always
        // leads back to it.
        new MainIntentManager().startMainActivity(this, 0, "from_im_activity");
        super.finish();
    }

    /**
     * 保存考勤和审批的未处理ID列表
     *
     * @param waList 考勤ID列表
     * @param wfList 审批ID列表
     */
    public void saveUntreatJson(List<String> waList, List<String> wfList) {
        // Each list is written as a JSON array of strings via Gson; a null list leaves its key
        // unchanged.
        SharePreferenceUtil pre = MoaApplication.getInstance().getPreferences();
        Gson gson = new Gson();
        if (waList != null) {
            pre.saveString("untreat_wa_json", gson.toJson(waList));
        }
        if (wfList != null) {
            pre.saveString("untreat_workflow_json", gson.toJson(wfList));
        }
    }

    /**
     * Stores the ID found by the network callback, or 0 when no unhandled notification is listed.
     */
    public void saveNotifyId(long notifyId) {
        MoaApplication.getInstance().getPreferences().saveLong("untreat_notify", notifyId);
    }

    /**
     * Counts unhandled items of every type, not just notifications. For example, three unhandled
     * items and two handled ones give a title ending in (3).
     */
    public void updateTitleCount() {
        // 更新标题数量
        int num = 0;
        for (MsgItemVo vo : events) {
            if (!vo.handled) {
                num++;
            }
        }
        titleBar.setCenterLabel(getString(R.string.unhandle_problem) + "(" + num + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int myPosition, long id) {

        // Rejects positions outside the adapter, such as those from header or footer rows.
        if (myPosition >= listAdapter.getCount() || myPosition < 0) {
            return;
        }

        MsgItemVo msg = (MsgItemVo) listAdapter.getItem(myPosition);
        Intent intent = null;

        // Most types open their screen through a navigator and return at once. Only WA builds an
        // Intent that reaches startActivity at the end.
        switch (msg.type) {
            case EXPENSES:
                ExpenseNavigator.openExpenseDetail(this, msg.expenseId, false, "enter_from_other");
                return;
            case MISSION:
                MissionNavigator.openMissionDetailsDefault(this, msg.id,
                        UnTreatEventActivity.class,
                        UnTreatEventActivity.class);
                return;
            case WORKFLOW:
                WorkflowNavigator.openModifyDepartPos(this, msg.key, "enter_from_untreat_work");
                return;
            case NOTIFY:
                NotifyNavigator.openNotifyContent(this, msg.id, UnTreatEventActivity.class.getSimpleName(), true);
                return;
            case LEGWRK:
                // An unhandled LEGWRK item is treated as a draft and opened from its draft ID and
                // data; a handled one opens its detail page.
                if (msg.handled) {
                    // 跳转外勤详情页
                    LegworkNavigator.openLegworkDetail(this, msg.id, 0L);
                } else {
                    LegworkNavigator.openLegworkDraft(this, (int) msg.draftId, msg.draftData, 11);
                }
                return;
            case WA:
                // 考勤
                intent = new Intent(this, WorkAttendanceActivity.class);
                intent.putExtra("back_to_from", true);
                break;
            case LEGWRK_DRAFT:
                // A handled field-work draft does nothing on tap.
                if (!msg.handled) {
                    LegworkNavigator.openLegworkDraft(this, (int) msg.draftId, msg.draftData, 11);
                }
                return;
            case WA_DRAFT:
                // 考勤草稿
                if (msg.waDraft != null) {
                    WorkAttendanceNavigator.openWorkAttendanceDetail(this, msg.waDraft);
                }
                return;
            default:
                intent = null;
                break;
        }
        startActivity(intent);

    }

    @Override
    protected void onResume() {
        // Receiver and EventBus registration here are paired with the removals in onPause, so
        // updates arrive only while the screen is in front.
        super.onResume();
        registerChangeReceiver();
        EventBus.getDefault().register(this);
        // On every resume after the first, the loader is told its content changed, which reloads
        // local data and then network notifications.
        if (!skipNextReload) {
            AppLogger.info(LOG_TAG, "再次进入未处理工作界面.");
            if (getSupportLoaderManager().getLoader(0) != null) {
                getSupportLoaderManager().getLoader(0).onContentChanged();
            }
        }
        skipNextReload = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only if registered, so a pause with no matching registration does not fail.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        unregisterChangeReceiver();

    }

    /**
     * 注册通知变更广播
     */
    public void registerChangeReceiver() {
        try {
            // A new receiver is created on each resume; unregisterChangeReceiver removes the one
            // stored in this field.
            changeReceiver = new ChangeReceiver();
            IntentFilter changeFilter = new IntentFilter();
            // 通知变更
            changeFilter.addAction(BroadcastActions.NOTIFY_DATA_CHANGED);
            changeFilter.addAction(BroadcastActions.ALERT_WORKATTENDANCE_CHANGE);
            changeFilter.addAction("action_workflow_table_change");
            changeFilter.addAction(BroadcastActions.ACTION_UNFINISH_TASK_CHANGES);

            // Each of the four actions leads to the same reload; the intent's content is not read.
            this.registerReceiver(changeReceiver, changeFilter);
        } catch (Exception ex) {
        }
    }

    /**
     * 取消注册通知变更广播
     */
    public void unregisterChangeReceiver() {
        try {
            // Failures here, such as a receiver that was never registered, are caught and printed
            // instead of thrown.
            this.unregisterReceiver(changeReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds items from the shared events list to rows. It also fills the activity's sections array
     * while binding, so headers depend on the order in which rows are first drawn.
     */
    public class NotifyAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<MsgItemVo> items;

        public NotifyAdapter(Context context, List<MsgItemVo> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // Keeps the caller's list by reference; changes show after notifyDataSetChanged.
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row's ViewHolder when convertView is recycled, so findViewById runs only
            // for newly inflated rows.
            ViewHolder viewHolder = null;
            try {
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.new_item_untreat_event, parent, false);
                    viewHolder.contentText = (TextView) convertView.findViewById(R.id.txt_event_content);
                    viewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_create_time);
                    viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.img_type_icon);
                    viewHolder.lineView = (ImageView) convertView.findViewById(R.id.img_line);

                    viewHolder.sections = (FrameLayout) convertView.findViewById(R.id.sections);
                    viewHolder.sectionTitle = (TextView) convertView.findViewById(R.id.txt_sections);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                MsgItemVo vo = items.get(position);
                // Most types pick a different icon for handled and unhandled items. Types not
                // listed keep whatever icon the recycled row had.
                switch (vo.type) {
                    case EXPENSES:
                        viewHolder.typeIcon.setImageResource(vo.handled ? R.drawable.v2__apps_untreat__expense : R.drawable.v2__apps_ic__expense);
                        break;
                    case MISSION:
                        if (!vo.handled) {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__task);
                        } else {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_untreat__task);
                        }
                        break;
                    case WORKFLOW:
                        if (!vo.handled) {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__workflow);
                        } else {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_untreat__workflow);
                        }
                        break;
                    case NOTIFY:
                        if (!vo.handled) {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__notify);
                        } else {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_untreat__notify);
                        }
                        break;
                    case LEGWRK:
                        if (vo.handled) {
                            // 外勤
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__legwork);
                        } else {
                            // 外勤草稿
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__legwork);

                        }

                        break;
                    case WA:
                        // 考勤
                        if (!vo.handled) {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__workattendence);
                        } else {
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_untreat__workattendance);
                        }

                        break;
                    case LEGWRK_DRAFT:
                        if (vo.handled) {
                            // 外勤
                        } else {
                            // 外勤草稿
                            viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__legwork);

                        }
                        break;
                    case WA_DRAFT:
                        // 考勤草稿
                        viewHolder.typeIcon.setImageResource(R.drawable.v2__apps_ic__workattendence);
                        break;
                    default:
                        break;
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.timeText.getLayoutParams();
                // Handled rows use a 15 dp right margin on the time view and unhandled rows 10 dp.
                params.rightMargin = DensityUtils.dpToPx(UnTreatEventActivity.this.getResources(), vo.handled ? 15 : 10);
                // Handled rows show grey text and a check mark in place of a time. Unhandled rows
                // clear that drawable and show black text, so a recycled row never keeps the other
                // state.
                if (vo.handled) {
                    viewHolder.contentText.setTextColor(Color.parseColor("#cccccc"));
                    viewHolder.timeText.setText("");
                    viewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
                } else {
                    // Attendance items show only hours and minutes; other types go through
                    // DateUtils.formatTime.
                    if (vo.type != MsgType.WA) {
                        viewHolder.timeText.setText(DateUtils.formatTime(vo.time, true));
                    } else {
                        viewHolder.timeText.setText(DateUtils.format(vo.time, "HH:mm"));
                    }
                    viewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.contentText.setTextColor(Color.parseColor("#000000"));
                }
                viewHolder.contentText.setText(RichTextParser.parse(vo.content));
                // 根据分类显示分段效果
                if (isTextEmpty(vo.section)) {
                    viewHolder.sections.setVisibility(View.GONE);
                    viewHolder.sectionTitle.setText("");
                } else if (vo.section.equals(getString(R.string.today))) {
                    if (sections[0] == -1) {
                        sections[0] = position;
                        viewHolder.sectionTitle.setText(vo.section);
                        viewHolder.sections.setVisibility(View.VISIBLE);
                    } else if (sections[0] == position) {
                        viewHolder.sectionTitle.setText(vo.section);
                        viewHolder.sections.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.sections.setVisibility(View.GONE);
                    }
                } else if (vo.section.equals(getString(R.string.yesterday))) {
                    if (sections[1] == -1) {
                        sections[1] = position;
                        viewHolder.sectionTitle.setText(vo.section);
                        viewHolder.sections.setVisibility(View.VISIBLE);
                    } else if (sections[1] == position) {
                        viewHolder.sectionTitle.setText(vo.section);
                        viewHolder.sections.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.sections.setVisibility(View.GONE);
                    }
                } else if (vo.section.equals(getString(R.string.earlier))) {
                    if (sections[2] == -1) {
                        sections[2] = position;
                        viewHolder.sectionTitle.setText(vo.section);
                        viewHolder.sections.setVisibility(View.VISIBLE);
                    } else if (sections[2] == position) {
                        viewHolder.sectionTitle.setText(vo.section);
                        viewHolder.sections.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.sections.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView contentText;
            TextView timeText;
            ImageView typeIcon;
            ImageView lineView;

            FrameLayout sections;
            TextView sectionTitle;
        }

    }

    /**
     * 广播接收器
     */
    private class ChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Same reload path as onResume and the EventBus handler: local load first, then
            // network notifications.
            if (getSupportLoaderManager().getLoader(0) != null) {
                getSupportLoaderManager().getLoader(0).onContentChanged();
            }
        }
    }

    public void loadNetworkData() {
        AppLogger.info(LOG_TAG, " 开始加载未处理通知网络数据.");
        // The callback only updates state when the activity's list and adapter exist and the
        // result is not an error. Otherwise nothing changes, and hasLoadedNotify keeps its value.
        new NotifyService().loadUntreatedNotifies(-1L, -1, new RequestSingleCallbackImpl() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSingleResult(CallbackResult<?> result) {
                if (events != null && listAdapter != null && !result.isError) {
                    hasLoadedNotify = true;// 标记已经正确加载过未处理通知数据
                    List<NotifyItem> nets = (List<NotifyItem>) result.list;
                    AppLogger.info(LOG_TAG, "未处理通知网络数据加载完成." + nets);
                    List<MsgItemVo> temp = new ArrayList<MsgItemVo>();
                    // Works on a copy so events keeps its old contents until the merged, sorted
                    // list replaces them in one step.
                    temp.addAll(events);
                    // Removing the current unhandled notifications first keeps them from appearing
                    // twice once the server's list is added.
                    removeUnhandledNotify(temp);
                    for (NotifyItem item : nets) {
                        // 此处仅添加未处理通知,不过滤
                        MsgItemVo vo = MsgItemVo.fromNotifyItem(item);
                        temp.add(vo);
                    }
                    events.clear();
                    // Positions change after the merge, so header positions are cleared before the
                    // adapter redraws.
                    sections = new int[]{-1, -1, -1};
                    events.addAll(MessageSorter.sortMessages(temp));
                    listAdapter.notifyDataSetChanged();
                    updateTitleCount();
                    if (emptyView != null) {
                        // 如果没有数据,就显示空界面
                        emptyView.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
                    }
                    // 保存最新一条未处理通知的ID
                    long notifyId = 0;
                    // Takes the first unhandled notification in sorted order; with none, 0 is
                    // saved.
                    for (MsgItemVo item : events) {
                        if (item.type == MsgType.NOTIFY && !item.handled) {
                            notifyId = item.id;
                            break;
                        }
                    }
                    saveNotifyId(notifyId);
                }
            }

        }, true);
    }

    /**
     * Removes only NOTIFY items that are not handled, through the iterator so the list can change
     * during the loop. Handled notifications and all other types stay.
     */
    public void removeUnhandledNotify(List<MsgItemVo> temp) {
        Iterator<MsgItemVo> iter = temp.iterator();
        while (iter.hasNext()) {
            MsgItemVo item = iter.next();
            if (item.type == MsgType.NOTIFY && !item.handled)
                iter.remove();
        }
    }
}
