/*
 * Shows the schedules tied to one customer, whose id comes from the launching intent, as a paged
 * list of valid and no-longer-valid entries. Loads run on a single background thread. loadData
 * builds a sync request and calls ScheduleService, and the callback passes the result to
 * handleLoadResult. That method moves onto the UI thread so applyScheduleData can rebuild or
 * extend the shared items list before the adapter redraws. A load with time 0 replaces the list,
 * while a later load appends to it and sends the ids already shown; after onDestroy shuts the
 * executor down, loadData does nothing.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdRelateSynReq;
import com.garsadex.pocket.schedule.RepeatDescriptionBuilder;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.ScheduleLists;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ListBaseActivity;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustmScheduleMainListActivity extends ListBaseActivity {
    private ScheduleService scheduleApi;
    /**
     * The same list is given to the adapter, so every change to it is followed by
     * notifyDataSetChanged; it is changed only inside applyScheduleData, which runs on the UI
     * thread.
     */
    private List<ScheduleItem> items;
    private ScheduleAdapter adapter;
    /**
     * A single thread, so sync requests run one at a time in the order loadData queued them.
     */
    private ExecutorService executor;
    private long cusId;

    /**
     * Flattened row model for one schedule; data keeps the source Schedule, which equality, paging
     * cursors and click handling read back.
     */
    public static class ScheduleItem<T> {
        public int relateModule;

        public T data;

        public boolean relocked;
        public String content;
        public List<Integer> repeatDays;
        public boolean valid;
        public long lastTime;
        public long nextTime;
        public int repeatFrequency;
        public int repeatType;

        public long remindTime;

        /**
         * Copies only the fields a row needs. Module 2 entries take the locked flag but no remind
         * time or repeat days, and their content is null when the attachment exists but its text
         * is null. Other modules copy remind time and repeat days and leave relocked false. A
         * missing attachment gives empty content in both cases.
         */
        public static ScheduleItem<Schedule> fromSchedule(Context ctx, Schedule schedule, boolean locked) {
            ScheduleItem<Schedule> item = new ScheduleItem<Schedule>();
            item.relateModule = schedule.relateModule;
            item.data = schedule;
            if (schedule.relateModule == 2) {
                item.relocked = locked;
                if (schedule.attachmentVo != null) {
                    item.content = schedule.attachmentVo.text;
                } else {
                    item.content = "";
                }
                item.valid = schedule.valid;
                item.lastTime = schedule.lastScheduleTime;
                item.nextTime = schedule.nextScheduleTime;
                item.repeatFrequency = schedule.repeatFrequency;
                item.repeatType = schedule.repeatType;
            } else {
                if (schedule.attachmentVo != null && schedule.attachmentVo.text != null) {
                    item.content = schedule.attachmentVo.text;
                } else {
                    item.content = "";
                }
                item.valid = schedule.valid;
                item.nextTime = schedule.nextScheduleTime;
                item.lastTime = schedule.lastScheduleTime;
                item.remindTime = schedule.remindTime;
                item.repeatType = schedule.repeatType;
                item.repeatFrequency = schedule.repeatFrequency;
                item.repeatDays = schedule.repeatDays;
            }
            return item;
        }

        /**
         * Two items are equal only when both wrap a Schedule and those schedules are equal under
         * Schedule.equals; applyScheduleData relies on this through contains and indexOf to find
         * schedules already listed.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ScheduleItem) {
                ScheduleItem other = (ScheduleItem) o;
                if (other.data instanceof Schedule && data instanceof Schedule) {
                    Schedule otherSchedule = (Schedule) other.data;
                    Schedule currSchedule = (Schedule) data;
                    return otherSchedule.equals(currSchedule);
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println();

        // The executor and items must exist before any loadData call; the first one comes from
        // onResume.
        executor = Executors.newSingleThreadExecutor();
        scheduleApi = new ScheduleService();

        items = new ArrayList<ScheduleItem>();
        adapter = new ScheduleAdapter(this, items);

        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        setAnchorColor(0xFFFFFF);

        // 无相关日程时提示
        fillNoMoreDataText(R.string.no_schdule_data);

        Resources res = getResources();
        setFlagForBottomItemColor(res.getColor(R.color.white));
        setBottomItemBgColor(res.getColor(R.color.staff_sc_invalide_item_bg_color));

        setSeparatorColor(getResources().getColor(R.color.white));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paging is turned back on at each resume because applyScheduleData may have switched it
        // off.
        setLoadEnabled(true);
        // The count comes from calcLoadCount, so it is at least 10 and grows with the invalid rows
        // already shown.
        loadData(0L, 0L, true, false, calcLoadCount(null));// 从0开始加载
    }

    @Override
    protected void onDestroy() {
        // Once shut down, later loadData calls return at once instead of queueing work.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void parseIntent(Intent intent) {
        // cusId is -1 when the extra is absent.
        cusId = intent.getLongExtra("key_cus_id", -1L);
    }

    /**
     * Renders each item with one layout; relateModule 2 rows get view type 0 and all others type
     * 1, so recycled views are reused only within the same group.
     */
    private class ScheduleAdapter extends AdapterBase<ScheduleItem> {
        private final int viewTypeDefault = 0;
        private final int viewTypeOther = 1;
        private RepeatDescriptionBuilder repeatTextBuilder;

        protected ScheduleAdapter(Context ctx, List<ScheduleItem> datas) {
            super(ctx, datas);
            repeatTextBuilder = new RepeatDescriptionBuilder(ctx);
        }

        @Override
        public int getItemViewType(int position) {
            if (((ScheduleItem) getItem(position)).relateModule == 2) {
                return viewTypeDefault;
            }
            return viewTypeOther;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType can return.
            return 2;
        }

        @Override
        public View getItemView(int position, ScheduleItem item, View v, ViewGroup parent, LayoutInflater inflater) {
            int viewType = getItemViewType(position);

            ViewHolder holder = null;
            // Child views are looked up only when a row is inflated; recycled rows reuse the
            // holder stored in the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.item_schedule_mainlist, parent, false);
                holder.timeView = (TextView) v.findViewById(R.id.tv_time);
                holder.contentView = (TextView) v.findViewById(R.id.tv_schedule_content);
                holder.overtimeView = (TextView) v.findViewById(R.id.txt_has_overtime);
                holder.repeatTimesView = (TextView) v.findViewById(R.id.tx_repeat_times);
                holder.repeatLayout = v.findViewById(R.id.repeat_layout);
                holder.lineView = v.findViewById(R.id.line);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) holder.lineView.getLayoutParams();
            // The separator runs full width (left margin 0) only where the next row's valid flag
            // differs from this one, marking the boundary between groups. The last row and rows
            // inside a group are indented. Example: for valid, valid, invalid, only the second row
            // gets the full-width line.
            if (position < getCount() - 1 && ((ScheduleItem) getItem(position + 1)).valid != item.valid) {
                lineParams.leftMargin = 0;
            } else {
                lineParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.public_form_padding);
            }
            holder.lineView.setLayoutParams(lineParams);
            StringBuilder temp = new StringBuilder();
            if (item.content != null) {
                holder.contentView.setText(item.content);
            } else {
                holder.contentView.setText("");
            }
            if (item.valid) {
                // 有效的
                v.setBackgroundColor(getResources().getColor(R.color.white));
                holder.contentView.setTextColor(getResources().getColor(R.color.staff_sc_content_txt_valide_color));
                holder.overtimeView.setVisibility(View.GONE);
                // formatScheduleTime writes the time text into temp and returns a flag that, when
                // true, selects the highlight color.
                boolean isDayToday = DateUtils.formatScheduleTime(item.nextTime, temp);
                holder.timeView.setText(temp.toString());
                if (isDayToday) {
                    holder.timeView.setTextColor(getResources().getColor(
                            R.color.staff_sc_time_txt_highlight_color));
                } else {
                    holder.timeView.setTextColor(getResources().getColor(
                            R.color.staff_sc_time_txt_valide_color));
                }

                // 不重复时隐藏重复信息
                if (item.repeatType == 1) {
                    holder.repeatLayout.setVisibility(View.GONE);
                } else {
                    String repeatText = "";
                    // Module 4 describes its repeat days and module 2 its interval; any other
                    // module shows empty repeat text while the layout stays visible.
                    if (item.relateModule == 4) {
                        repeatText = repeatTextBuilder.describeRepeatDays(item);
                    } else if (item.relateModule == 2) {
                        repeatText = repeatTextBuilder.describeInterval(item);
                    }
                    holder.repeatTimesView.setText(repeatText);
                    holder.repeatLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // 已经失效的
                v.setBackgroundColor(getResources().getColor(R.color.staff_sc_invalide_item_bg_color));
                // Invalid rows show lastTime instead of nextTime, and the returned flag is not
                // used because they always take the invalid color.
                DateUtils.formatScheduleTime(item.lastTime, temp);
                holder.timeView.setText(temp.toString());
                holder.timeView.setTextColor(getResources().getColor(R.color.staff_sc_time_txt_invalide_color));
                holder.contentView.setTextColor(getResources().getColor(
                        R.color.staff_sc_content_txt_invalide_color));
                holder.overtimeView.setVisibility(View.VISIBLE);
                holder.repeatLayout.setVisibility(View.GONE);
            }
            return v;
        }

        private class ViewHolder {
            public TextView timeView;
            public TextView overtimeView;
            public TextView contentView;
            public TextView repeatTimesView;
            public View repeatLayout;
            public View lineView;
        }
    }

    /**
     * 加载数据
     * 
     * @param lastTime
     *            上次更新的时间
     * @param lastSid
     *            上次更新的id
     * @param showProgressDialog
     *            是否需要显示进度条
     */
    public void loadData(final long lastTime, final long lastSid, boolean showProgressDialog,
            final boolean isRefresh, final int count) {
        // isRefresh only changes how a failure on the first page is reported, and count is passed
        // through to syncRelatedSchedules.
        AppLogger.info("ScheduleMainListActivity", "加载数据 lastTime:" + lastTime + " lastSid:" + lastSid);
        // Loads asked for after onDestroy are dropped, because execute on a shut-down executor
        // throws RejectedExecutionException.
        if (executor.isShutdown() || executor.isTerminated()) {
            return;
        }
        // The blocking progress appears only for a first-page load that asks for it while the list
        // is still empty; refreshes and loads over existing rows skip it.
        if (lastTime == 0 && showProgressDialog && !CollectionUtils.isNotEmpty(items)) {
            ProgressUtils.showProgress(this, 0);
        }
        // 已加载日程的id集合
        ArrayList<Long> ids = null;
        // For later pages the server ids of all loaded rows are collected and sent; a first-page
        // load sends null.
        if (lastTime != 0) {
            ids = new ArrayList<Long>();
            for (ScheduleItem item : items) {
                if (item.data != null) {
                    ids.add(((Schedule) item.data).serverId);
                }
            }
        }
        final ArrayList<Long> fIds = ids;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The request names the customer and module 4, and carries the time and server id
                // of the paging cursor; both are 0 for the first page.
                PB_SdRelateSynReq sync = new PB_SdRelateSynReq();
                sync.id = cusId;
                sync.invalid_last_schedule_time = lastTime;
                sync.invalid_last_sid = lastSid;
                sync.module = 4;

                scheduleApi.syncRelatedSchedules(sync, fIds, count, new ResultCallback() {
                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        // Progress and the list's loading state are cleared before branching, so
                        // they end on both success and failure.
                        ProgressUtils.dismissProgress();
                        requestLoadComplete();
                        if (result.isError) {
                            showLoadError(lastTime, result.errorCode, isRefresh);
                        } else {
                            handleLoadResult(lastTime, result);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void refresh() {
        loadData(0L, 0L, false, true, calcLoadCount(null));
    }

    /**
     * Starts from 10 (15 when lastSid is given), raises that to the number of invalid rows already
     * shown, and caps it at 40. Example: 30 rows with 8 valid give 22 invalid, so 22; 60 invalid
     * rows give 40; an empty list gives 10.
     */
    private int calcLoadCount(Long lastSid) {
        int MAX_COUNT_PER_LOAD = 40;
        int validCount = countValid();
        int invalidCount = items.size() - validCount;
        int limitLoad = 0;
        if (lastSid == null) {
            limitLoad = 10;
        } else {
            limitLoad = 15;
        }
        limitLoad = invalidCount >= limitLoad ? invalidCount : limitLoad;
        limitLoad = limitLoad <= MAX_COUNT_PER_LOAD ? limitLoad : MAX_COUNT_PER_LOAD;
        return limitLoad;
    }

    private int countValid() {
        int validCount = 0;
        for (ScheduleItem item : items) {
            validCount = item.valid ? validCount + 1 : validCount;
        }
        return validCount;
    }

    /**
     * 加载更多
     */
    @Override
    public void loadMore() {
        // The next page starts after the last row, using its schedule's lastScheduleTime and
        // serverId as the cursor with a fixed count of 15; an empty list only ends the loading
        // state.
        if (CollectionUtils.isNotEmpty(items)) {
            ScheduleItem lastItem = items.get(items.size() - 1);
            if (lastItem.data != null) {
                loadData(((Schedule) lastItem.data).lastScheduleTime,
                        ((Schedule) lastItem.data).serverId, false, false, 15);
            } else {
                AppLogger.info("ScheduleMainListActivity", "datas not exist.");
            }
        } else {
            requestLoadComplete();
        }
    }

    /**
     * Runs on whatever thread the callback uses; it casts the data to ScheduleLists and defers
     * applying it to the UI thread, where items and the adapter are changed.
     */
    public void handleLoadResult(final long time, ResultCallback.CallbackResult result) {
        final ScheduleLists lists = (ScheduleLists) result.data;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyScheduleData(time, lists);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside items are ignored before the edit screen is opened by server id.
        if (CollectionUtils.isValidIndex(items, position)) {
            ScheduleItem item = items.get(position);
            if (item.data != null) {
                ScheduleNavigator.openCustmEditSchedule(this, ((Schedule) item.data).serverId);
            }
        }
    }

    /**
     * Matches the list chrome to the rows at its edges. The flag color follows the first row, and
     * the separator, footer, anchor and bottom colors follow the last row, taking the invalid
     * background when that row is invalid. -1 is 0xFFFFFFFF, opaque white, and is used for valid
     * edges and for an empty list.
     */
    private void refreshBackgroundColors() {
        int size = items.size();
        if (size == 0) {
            setSeparatorColor(-1);
            setListFooterColor(-1);
            setAnchorColor(-1);
            setBottomItemBgColor(-1);
        } else {
            if (items.get(0).valid) {
                setFlagForBottomItemColor(-1);
            } else {
                setFlagForBottomItemColor(getResources().getColor(R.color.staff_sc_invalide_item_bg_color));
            }
            if (items.get(size - 1).valid) {
                setSeparatorColor(-1);
                setListFooterColor(-1);
                setAnchorColor(-1);
                setBottomItemBgColor(-1);
            } else {
                int inVadliColor = getResources().getColor(R.color.staff_sc_invalide_item_bg_color);
                setSeparatorColor(inVadliColor);
                setListFooterColor(inVadliColor);
                setAnchorColor(inVadliColor);
                setBottomItemBgColor(inVadliColor);
            }
        }
    }

    public void applyScheduleData(long time, ScheduleLists lists) {
        // A first-page result (time 0) replaces items with lists.schedules; later pages keep the
        // current rows.
        if (time == 0) {
            List<Schedule> scheduleList = lists.schedules;
            items.clear();
            for (Schedule schedule : scheduleList) {
                ScheduleItem<Schedule> scheduleItem = ScheduleItem.fromSchedule(this, schedule, false);
                items.add(scheduleItem);
            }
        }
        List<Schedule> otherList = lists.otherSchedules;
        List<ScheduleItem> otherItems = new ArrayList<CustmScheduleMainListActivity.ScheduleItem>();
        ArrayList<ScheduleItem> relocatedItems = new ArrayList<CustmScheduleMainListActivity.ScheduleItem>();

        // Each otherSchedules entry is appended at the end. If an equal schedule was already
        // listed, it is removed first so it moves instead of appearing twice, and it is counted as
        // relocated.
        for (Schedule schedule : otherList) {
            ScheduleItem<Schedule> scheduleItem = ScheduleItem.fromSchedule(this, schedule, true);
            otherItems.add(scheduleItem);
            if (items.contains(scheduleItem)) {
                items.remove(items.indexOf(scheduleItem));
                relocatedItems.add(scheduleItem);
            }
        }
        items.addAll(otherItems);

        // When every incoming entry was already present, no new row arrived and paging is switched
        // off. An empty otherSchedules also matches (0 == 0). Example: 15 received, all
        // duplicates, ends paging.
        if (relocatedItems.size() == otherList.size()) {
            setLoadEnabled(false);
        }

        adapter.notifyDataSetChanged();
        // The empty view is updated only for first-page loads, since later pages only add or move
        // rows and cannot empty the list.
        if (time == 0) {
            setEmptyViewVisibility(CollectionUtils.isNotEmpty(items) ? View.GONE : View.VISIBLE);
        }
        refreshBackgroundColors();
    }

    /**
     * A failed first-page load that is not a refresh swaps the empty view for an error view whose
     * click retries from the start with 10 items and progress. Failed refreshes and later pages
     * only report the error code through ErrorHandler and keep the rows shown.
     */
    public void showLoadError(final long time, final int errorCode, final boolean isRefresh) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (time == 0) {
                    if (!isRefresh) {
                        setEmptyViewVisibility(View.GONE);
                        setErrorViewVisibility(View.VISIBLE);

                        setErrorViewClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                setErrorViewVisibility(View.GONE);
                                loadData(0L, 0L, true, false, 10);
                            }
                        });
                    } else {
                        new ErrorHandler().showError(CustmScheduleMainListActivity.this, errorCode);
                    }
                } else {
                    new ErrorHandler().showError(CustmScheduleMainListActivity.this, errorCode);
                }
            }
        });
    }

    @Override
    public void initListeners() {
        // The title has a back image button on the left and an add button on the right, with this
        // activity as listener, so onClick handles both by view id.
        titleBar = TitleBar.createTitleWithListener(this, R.string.schedule2, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class,
                R.drawable.title_add);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                // Opens the new-schedule screen for the same customer; returning triggers
                // onResume, which reloads the list.
                ScheduleNavigator.openCustmNewSchedule(this, cusId);
                break;
            default:
                break;
        }

    }
}
