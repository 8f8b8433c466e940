/*
 * Shows a histogram of legwork counts per person for one day (type 2) or one month (any other
 * type), loaded 20 people per page. Two query paths feed the same onStatisticsLoaded: a chat
 * launch queries the fixed department and person from the intent, and otherwise the department
 * picked in a chooser is used, or 0 for none. onStatisticsLoaded replaces or extends the chart
 * items, tracks maxCount for bar heights, sorts by count and keeps lastStat, whose query key and
 * next page drive the following request. Tapping a bar opens that person's legwork list for the
 * same date, and header buttons pick a department, forward the statistics to a chat or open a map.
 */
package com.garsadex.pocket.legwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ChatTransformHelper;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.legwork.LegworkRanges;
import com.garsadex.pocket.legwork.LegworkMapHelper;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegWorkCCGroupLineVo;
import com.garsadex.pocket.legwork.vo.LegworkStatVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.vo.DepartChooseGroup;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.uin.common.CommonDepartChooseActivity;
import com.garsadex.pocket.uin.common.HistogramStatisticsActivity;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 外勤直方图统计
 */
public class LegwrkStatisticsActivity extends HistogramStatisticsActivity {
    /**
     * Any instant inside the day or month being counted; it defaults to the launch time.
     */
    private long date;
    /**
     * Department picked in the chooser; until one is picked it is null, and queries use department
     * id 0.
     */
    private DepartChooseGroup selectedDepart;
    /**
     * Departments offered by the chooser, with deleted ones removed; null until loadDepartments
     * succeeds.
     */
    private ArrayList<LegWorkCCGroupLineVo> departs;
    private long departSid;
    private long personSid;
    private boolean fromChat = false;
    /**
     * 2 selects the day range and day labels; every other value, including the default -1, selects
     * the month.
     */
    private int statType = -1;
    /**
     * Bars are scaled against this. It grows as later pages load and starts again from page 0.
     */
    private long maxCount;
    /**
     * Last successful response; its queryKey is sent with each request, and its nextPage is the
     * page onLoadMore asks for.
     */
    private LegworkStatVo lastStat;
    private String departName;
    private View mapIcon;

    @Override
    public void initViews() {
        super.initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        // The first page loads at once; the department list is fetched only when the activity was
        // not launched from chat.
        loadStatistics(0);
        if (!fromChat)
            loadDepartments();
        mapIcon = findViewById(R.id.map_icon);
        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
        // The icon's click handler is set before loadMapConfig, which may make the icon visible.
        loadMapConfig();
    }

    public void readIntent() {
        Intent intent = getIntent();
        date = intent.getLongExtra("date", System.currentTimeMillis());
        statType = intent.getIntExtra("type", -1);

        fromChat = intent.getBooleanExtra("is_from_chat", false);
        // Only chat launches carry a fixed department and person; the sids default to -1 when
        // missing.
        if (fromChat) {
            departName = intent.getStringExtra("depart_name");
            departSid = intent.getLongExtra("depart_sid", -1);
            personSid = intent.getLongExtra("person_sid", -1);
        }
    }

    /**
     * Inclusive bounds from LegworkRanges for the day or month holding date; the statistics
     * queries, the department list and the map all use this same window.
     */
    public long[] getRange() {
        return statType == 2 ?
                LegworkRanges.dayRange(date) :
                LegworkRanges.monthRange(date);
    }

    /**
     * Page 0 rebuilds the header title and subtitle and shows the loading view before querying,
     * while later pages only query. The title names the selected department unless none is picked
     * or its name equals the all-members string.
     */
    public void loadStatistics(final int page) {
        if (fromChat) {
            loadPersonStatistics(page);
            return;
        }
        if (page == 0) {
            HistogramStatisticsActivity.HeaderInfo info = new HistogramStatisticsActivity.HeaderInfo();
            String title = getString(R.string.legwrk_person);
            if (selectedDepart == null || getString(R.string.all_member).equals(selectedDepart.name)) {
                info.title = title;
            } else {
                info.title = title + "(" + selectedDepart.name + ")";
            }
            info.subtitle = getString(statType != 2 ? R.string.legwrk_statistics_month : R.string.legwrk_statistics_day);
            setHeaderInfo(info);
        }
        long[] t = getRange();
        long start = t[0];
        long end = t[1];

        if (page <= 0)
            showLoading("");

        List<Long> dids = new ArrayList<Long>();
        // The request always carries exactly one department id, which is 0 when none is selected.
        dids.add(selectedDepart == null ? 0 : selectedDepart.groupId);

        //legwrk请求接口
        LegWorkService.queryStatistics(
                lastStat == null ? null : lastStat.queryKey,
                start,
                end,
                dids,
                page,
                20,
                new RequestSingleCallbackImpl() {

                    // Both query paths hand the result to onStatisticsLoaded with the page they
                    // asked for, so paging state is handled in one place.
                    @Override
                    public void onSingleResult(ResultCallback.CallbackResult<?> callbackResult) {
                        onStatisticsLoaded(page, callbackResult);
                    }
                }
        );

        // Set again on every load, replacing the previous listener. Tapping a bar that has a
        // contact opens that contact's legwork list for the same date, passing true as the last
        // argument when the statistics are monthly.
        chart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CollectionUtils.isValidIndex(chart.getItems(), position)) {
                    HistogramStatisticsActivity.HistogramItem statisticsItem = chart.getItems().get(position);
                    if (statisticsItem.getContact() == null) {
                        return;
                    }
                    long contactSid = statisticsItem.getContact().serverId;
                    String contactName=statisticsItem.getContact().name;
                    //跳转到人员的外勤列表
                    IntentLauncher.LegworkNavigator.openLegworkPersonal(
                            LegwrkStatisticsActivity.this,
                            date,
                            contactName,
                            contactSid,
                            statType!=2);
                }
            }
        });
    }

    /**
     * Chat-launch version of loadStatistics: the header uses departName from the intent, and the
     * query is scoped to the intent's personSid and departSid instead of the chosen department.
     */
    public void loadPersonStatistics(final int page) {
        if (page <= 0) {
            HistogramStatisticsActivity.HeaderInfo info = new HistogramStatisticsActivity.HeaderInfo();
            String title = getString(R.string.legwrk_person);

            if (TextUtils.isEmpty(departName) || getString(R.string.all_member).equals(departName)) {
                info.title = title;
            } else {
                info.title = title + "(" + departName + ")";
            }
            int resId = statType != 2 ? R.string.legwrk_statistics_month : R.string.legwrk_statistics_day;
            info.subtitle = getString(resId);
            setHeaderInfo(info);
        }

        long[] t = getRange();
        long start = t[0];
        long end = t[1];

        if (page <= 0)
            showLoading("");
        //部门
        List<Long> departments = new ArrayList<Long>();
        departments.add(departSid);
        LegWorkService.queryPersonStatistics(
                lastStat == null ? null : lastStat.queryKey,
                start,
                end,
                personSid,
                departments,
                page,
                20,
                new RequestSingleCallbackImpl() {

                    @Override
                    public void onSingleResult(ResultCallback.CallbackResult<?> callbackResult) {
                        onStatisticsLoaded(page, callbackResult);
                    }
                }
        );

        // Same bar-tap handling as in loadStatistics.
        chart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CollectionUtils.isValidIndex(chart.getItems(), position)) {
                    HistogramStatisticsActivity.HistogramItem statisticsItem = chart.getItems().get(position);
                    if (statisticsItem.getContact() == null) {
                        return;
                    }
                    long contactSid = statisticsItem.getContact().serverId;
                    String contactName = statisticsItem.getContact().name;
                    //跳转到人员的外勤列表
                    IntentLauncher.LegworkNavigator.openLegworkPersonal(
                            LegwrkStatisticsActivity.this,
                            date,
                            contactName,
                            contactSid,
                            statType !=2);
                }
            }
        });
    }

    /**
     * Shared result handler for both query paths; results that arrive after the activity is
     * finishing or destroyed are dropped. On error the chart's error view appears, a tap on it
     * restarts from page 0, and lastStat and the items stay unchanged.
     */
    public void onStatisticsLoaded(int page, ResultCallback.CallbackResult<?> callbackResult) {
        if (isFinishing() || isActivityDestroyed()) {
            return;
        }
        dismissLoadingDialog();
        chart.getErrorView().setVisibility(View.GONE);
        if (callbackResult.isError) {
            //异常
            chart.getErrorView().setVisibility(View.VISIBLE);
            chart.getErrorView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LegwrkStatisticsActivity.this.loadStatistics(0);
                }
            });
        } else {
            HistogramStatisticsActivity.HeaderInfo statsInfo = chart.getHeaderInfo();
            LegworkStatVo stat = (LegworkStatVo) callbackResult.data;
            List<LegworkStatVo.StatItem> items = stat.items;
            List<HistogramStatisticsActivity.HistogramItem> histograms = buildItems(items);
            if (page == 0)
                maxCount = 0;
            // A null item list leaves maxCount unchanged and adds no bars.
            if (items != null)
                for (LegworkStatVo.StatItem item : items)
                    if (item.count > maxCount) maxCount = item.count;
            //设置key string
            String pattern;
            String suffix;
            // Header date text uses the month-year format string for daily statistics and the year
            // format otherwise.
            if (statType == 2) {
                pattern = getString(R.string.date_format_month_year);
            } else {
                pattern = getString(R.string.date_format_year);
            }
            statsInfo.dateText = DateUtils.format(date, pattern, DateUtils.getTimeZone());
            // Key text is the day of the month for daily statistics and the month number
            // otherwise; a date on 15 March gives "15" with the day unit, or "3" with the month
            // unit.
            if (statType == 2) {
                pattern = "d";
                suffix = getString(R.string.unit_ri);
            } else {
                pattern = "M";
                suffix = getString(R.string.unit_month);
            }
            statsInfo.keyText = DateUtils.format(date, pattern, DateUtils.getTimeZone());
            statsInfo.keyUnit = suffix;
            statsInfo.totalCount = stat.totalCount;
            statsInfo.personCount = stat.personCount;
            List<HistogramStatisticsActivity.HistogramItem> list = chart.getItems();
            // nextPage 0 marks the last page, so load-more is switched off; any other value
            // enables it.
            if (stat.nextPage == 0) {
                chart.setLoadMoreEnabled(false);
            } else {
                chart.setLoadMoreEnabled(true);
            }
            // Page 0 replaces the bars, while later pages close the load-more indicator and append
            // only people not already listed, as judged by PersonStatisticsItem.equals on
            // contacts.
            if (page == 0) {
                list.clear();
                list.addAll(histograms);
            } else {
                chart.finishLoadMore();
                for (HistogramStatisticsActivity.HistogramItem histogram : histograms) {
                    if (!list.contains(histogram))
                        list.add(histogram);
                }
            }
            // Sorting runs after every merge, so an appended page is merged into descending count
            // order rather than kept at the end.
            sortItems();
            setHeaderInfo(statsInfo);
            // lastStat changes only on success, so after a failed page the same nextPage is asked
            // for again.
            lastStat = stat;
        }
    }

    @Override
    public void onLoadMore() {
        if (chart.getHeaderInfo() != null && chart.getItems() != null) {
            loadStatistics(lastStat == null ? 0 : lastStat.nextPage);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;

            // Opens the department chooser with request code 72, which onActivityResult checks;
            // the current group id, or 0, marks the selection.
            case R.id.view_title_right:
                Intent intent = new Intent(this, CommonDepartChooseActivity.class);
                intent.putParcelableArrayListExtra("departs", departs);
                intent.putExtra("cur_gid", selectedDepart != null ? selectedDepart.groupId : 0);
                intent.putExtra("title_str", date);
                intent.putExtra("append_string", getString(R.string.business_outside));
                startActivityForResult(intent, 72);
                break;

            // Forwards these statistics to a chat as the current user. A chat launch reuses its
            // own department; otherwise the selected department is sent, with an empty name when
            // none is picked or its group is 0. The type string and message text follow the day or
            // month choice.
            case R.id.img_forward:
                Contact cont = MoaApplication.getInstance().getCurrentContact();
                if (cont != null) {
                    ImJsonParser.ImStatistics statistics = new ImJsonParser.ImStatistics();
                    statistics.personSid = cont.serverId;
                    statistics.date = date;
                    if (fromChat) {
                        statistics.departmentName = departName;
                        statistics.departmentSid = departSid;
                    } else {
                        if (selectedDepart == null || selectedDepart.groupId == 0) {
                            statistics.departmentName = "";
                        } else {
                            statistics.departmentName = selectedDepart.name;
                        }
                        statistics.departmentSid = selectedDepart != null ? selectedDepart.groupId : 0;
                    }
                    statistics.type =(statType == 2 ?
                                    "customervisitsDayStatistics"
                                    :
                                    "customervisitsMonthStatistics");
                    statistics.content = getString(R.string.legwrk_customer_statistics,
                            DateUtils.formatStatisticsDate(date, statType == 2));
                    ChatTransformHelper.forwardStatistics(this, statistics);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 72:
                    if (data != null) {
                        DepartChooseGroup group = data.getParcelableExtra("choose_depart");
                        // A different department becomes the selection and reloads from page 0;
                        // choosing the same one again does nothing.
                        if (!group.equals(selectedDepart)) {
                            selectedDepart = group;
                            loadStatistics(0);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Orders chart items by count, highest first, by negating the count difference cast to int;
     * counts 3 and 7 compare as 4, so 7 comes first.
     */
    public void sortItems() {
        Collections.sort(chart.getItems(), new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((HistogramStatisticsActivity.HistogramItem) lhs, (HistogramStatisticsActivity.HistogramItem) rhs);
            }

            public int compareItems(HistogramStatisticsActivity.HistogramItem lhs, HistogramStatisticsActivity.HistogramItem rhs) {
                return -(int) (lhs.getCount() - rhs.getCount());
            }
        });
    }

    /**
     * Fetches departments for the same range and drops deleted ones; the chooser button on the
     * right of the title bar is shown only when more than one department remains. Errors go to
     * ErrorHandler, and any exception it throws is ignored.
     */
    public void loadDepartments() {
        long[] t = getRange();
        LegWorkService.queryDepartments(t[0], t[1], new RequestSingleCallbackImpl() {

            @Override
            public void onSingleResult(ResultCallback.CallbackResult<?> result) {
                if (result.isError) {
                    try {
                        new ErrorHandler().showError(LegwrkStatisticsActivity.this, result.errorCode);
                    } catch (Exception e) {
                    }
                } else {
                    departs = (ArrayList<LegWorkCCGroupLineVo>) result.list;
                    if (departs == null) departs = new ArrayList<LegWorkCCGroupLineVo>();
                    Iterator<LegWorkCCGroupLineVo> da = departs.iterator();
                    while (da.hasNext()) {
                        if (da.next().deleted)
                            da.remove();
                    }
                    if (departs != null && departs.size() > 1) {
                        chart.getTitleBar().showRightItem(0);
                    } else {
                        chart.getTitleBar().hideRightItem(0);
                    }
                }
            }
        });
    }

    /**
     * Wraps each server item in a PersonStatisticsItem with a new Contact holding only the name,
     * thumb label and server id; a null list gives an empty result.
     */
    public List<HistogramStatisticsActivity.HistogramItem> buildItems(List<LegworkStatVo.StatItem> items) {
        List<HistogramStatisticsActivity.HistogramItem> ret = new ArrayList<HistogramStatisticsActivity.HistogramItem>();
        if (items != null)
            for (LegworkStatVo.StatItem item : items) {
                PersonStatisticsItem customerItem = new PersonStatisticsItem();
                customerItem.count = item.count;
                Contact cnt = new Contact();
                cnt.name = item.name;
                cnt.thumbLabel = item.thumbLabel;
                cnt.serverId = item.contactSid;
                customerItem.contact = cnt;
                ret.add(customerItem);
            }
        return ret;
    }

    /**
     * Histogram bar for one person; its height comes from the activity's maxCount, so it depends
     * on every page loaded so far.
     */
    public class PersonStatisticsItem extends HistogramStatisticsActivity.HistogramItem {
        public Contact contact;
        public long count;

        @Override
        public Contact getContact() {
            return contact;
        }

        @Override
        public long getRatio() {
            // Scales count to 0..80 with integer division, multiplying first to keep precision:
            // count 5 with maxCount 20 gives 800*5/20/10 = 20, the top count gives 80, and the
            // result is 0 while maxCount is 0.
            return maxCount != 0 ? (800 * count / maxCount / 10) : 0;
        }

        @Override
        public long getCount() {
            return count;
        }

        @Override
        public boolean equals(Object o) {
            // Two bars are equal when their contacts are equal, which the duplicate check during
            // paging relies on.
            if (o instanceof HistogramStatisticsActivity.HistogramItem) {
                return ((HistogramStatisticsActivity.HistogramItem) o).getContact().equals(getContact());
            } else {
                return super.equals(o);
            }
        }
    }

    public void loadMapConfig() {
        // Makes the map icon visible only when the legwork map configuration exists and is
        // enabled, posting that change to the UI thread; a failure changes nothing.
        StoreService.queryConfigure(ConfigureModule.LEGWORK_MAP, new ResultCallback2<ConfigureItem>() {
            @Override
            public void onSuccess(ConfigureItem configureItem, List<ConfigureItem> combo) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                if (configureItem != null && configureItem.enabled) {
                    LegwrkStatisticsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mapIcon.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int errCode) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
            }
        });
    }

    /**
     * Opens the map for the same day or month window as the statistics.
     */
    public void openMap() {
        long[] t = getRange();
        LegworkMapHelper.show(this, t[0], t[1]);
    }
}
