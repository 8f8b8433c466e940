/*
 * Shows per-person statistics for one period as a list under a header that holds the date, a
 * highlighted total and a member-list label, with an optional department picker in the title bar.
 * Person rows arrive through NewlyHistogramLoader in pages of 20 and go into personLines, which
 * the adapter shares, so createHeaderView and createAdapter must run before onCreate and
 * setImageFetcher use the views and adapter. Department groups are fetched on a single-thread
 * executor and the picker is wired up back on the UI thread. A department returned from the picker
 * resets the rows and reloads, and tapping a person opens NewlyListActivity with cdaData narrowed
 * to that person.
 */
package com.garsadex.pocket.subscribe.delegate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.vo.DepartChooseGroup;
import com.garsadex.pocket.subscribe.BaseSubscribeDelegate;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.NewlyListActivity;
import com.garsadex.pocket.subscribe.adapter.PersonStatisticsAdapter;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.loader.NewlyHistogramLoader;
import com.garsadex.pocket.subscribe.model.CdaService;
import com.garsadex.pocket.subscribe.vo.GroupStatisticsLineVo;
import com.garsadex.pocket.subscribe.vo.PersonStatisticsLineVo;
import com.garsadex.pocket.subscribe.vo.PersonStatisticsPageVo;
import com.garsadex.pocket.uin.common.CommonDepartChooseActivity;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewlyHistogramDelegate extends BaseSubscribeDelegate {

    /**
     * Created in onCreate, so loadGroupStatistics (also reached through reloadData) needs onCreate
     * to have run first.
     */
    protected ExecutorService executor;

    /**
     * Shared with the loader through createArgs and passed on by onItemClick; filter and screenIds
     * on it are overwritten here.
     */
    protected CdaIntentData cdaData;

    /**
     * A value of 0 or less means no department is chosen; it starts from the "chooseDepart" extra
     * and is replaced by the picker result.
     */
    protected long chooseDepartId;
    protected String chooseName;
    /**
     * Read once from the "pid" extra and handed to every NewlyHistogramLoader.
     */
    protected long pid;

    private TextView yearMonthText;
    private TextView dayText;
    private ImageView forwardImage;
    private TextView subText;
    private TextView contentText;

    private PersonStatisticsAdapter personAdapter;
    /**
     * The same list object is given to PersonStatisticsAdapter, so it is only cleared or appended
     * in place and then shown through activity.refreshList().
     */
    private List<PersonStatisticsLineVo> personLines;

    private ImageLoader imageFetcher;

    private TextView statisticsText;

    private View headerView;

    /**
     * Missing long extras default to 0, so without "chooseDepart" no department filter is applied;
     * chooseName is null when its extra is absent.
     */
    public NewlyHistogramDelegate(BaseListLoaderActivity activity, CdaIntentData data) {
        super(activity);
        this.cdaData = data;

        personLines = new ArrayList<PersonStatisticsLineVo>();

        Intent intent = activity.getIntent();
        chooseDepartId = intent.getLongExtra("chooseDepart", 0);
        chooseName = intent.getStringExtra("chooseName");
        pid = intent.getLongExtra("pid", 0);
    }

    public void reloadData() {
        if (!cdaData.hideDepartChoose) {
            loadGroupStatistics();
        }
        loadPersons(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before loadGroupStatistics below, which reads executor.
        executor = Executors.newSingleThreadExecutor();

        // reloadData applies the same check before calling loadGroupStatistics.
        if (!cdaData.hideDepartChoose) {
            loadGroupStatistics();
        }

        loadPersons(false);

        // Writes to yearMonthText and dayText, which only exist once createHeaderView has run.
        updateDateHeader();

        // The department name is appended only when the screen was opened with a department.
        if (chooseDepartId > 0) {
            statisticsText.setText(R.string.member_list);
            statisticsText.append("(" + chooseName + ")");
        }
    }

    public void setImageFetcher(ImageLoader imageFetcher) {
        this.imageFetcher = imageFetcher;
        // personAdapter is set in createAdapter, so that must be called first.
        personAdapter.setImageFetcher(imageFetcher);
    }

    /**
     * timeType 1 and 3 format beginTime with resource patterns, 2 shows the period from
     * DateUtils.formatPeriod; any other value leaves both texts as they were.
     */
    public void updateDateHeader() {
        // 设置头部时间显示
        switch (cdaData.timeType) {
            case 1:
                yearMonthText.setText(DateUtils.format(cdaData.beginTime, activity.getString(R.string.year_month)));
                dayText.setText(DateUtils.format(cdaData.beginTime, activity.getString(R.string.date_format_day)));
                break;
            case 2:
                yearMonthText.setText(DateUtils.format(cdaData.beginTime, activity.getString(R.string.year_month)));
                dayText.setText(DateUtils.formatPeriod(cdaData.beginTime, 2));
                break;
            case 3:
                yearMonthText.setText(DateUtils.format(cdaData.beginTime, activity.getString(R.string.date_format_year)));
                dayText.setText(DateUtils.format(cdaData.beginTime, activity.getString(R.string.date_format_month)));
                break;
        }
    }

    public void loadGroupStatistics() {
        // Once the executor is shut down the fetch is skipped silently.
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The service call runs on the executor thread; only the title-bar work below
                    // is posted to the UI thread.
                    ResultCallback.CallbackResult<GroupStatisticsLineVo> res = CdaService
                            .getGroupStatisticsLine(cdaData.dataType, cdaData.beginTime, cdaData.endTime);
                    if (!res.isError) {
                        final List<GroupStatisticsLineVo> groups = res.list;
                        // 过滤空的或已删除的部门
                        Iterator<GroupStatisticsLineVo> i = groups.iterator();
                        while (i.hasNext()) {
                            GroupStatisticsLineVo vo = i.next();
                            if (vo.group == null || vo.group.isDelete == IsDelete.YES) {
                                i.remove();
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The picker appears only when at least two departments survive
                                // the filter; with one left, right item 1 is hidden.
                                if (groups == null || groups.size() < 2) {
                                    activity.getTitleBar().hideRightItem(1);
                                    return;
                                }
                                activity.getTitleBar().showRightItem(1);
                                activity.getTitleBar().setRightTextResource(1, R.string.depart_choose);
                                activity.getTitleBar().getRightItem(1).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, CommonDepartChooseActivity.class);
                                        // The picker receives the filtered groups and the current
                                        // id; request code 51 is the one onActivityResult handles.
                                        intent.putParcelableArrayListExtra("departs", DepartChooseGroup.Converter.fromStatistics(groups));
                                        intent.putExtra("cur_gid", chooseDepartId);
                                        intent.putExtra("append_string", activity.getString(R.string.newly));
                                        activity.startActivityForResult(intent, 51);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    public void updateCountText(Integer count) {
        // A null total is shown as 0.
        if (count == null) {
            count = 0;
        }
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // dataType picks the text: 1 and 3 hide subText, 2 and 4 label it; any other value leaves
        // the text empty and the span step finds nothing.
        switch (cdaData.dataType) {
            case 1:
                subText.setVisibility(View.INVISIBLE);
                spannable.append(activity.getString(R.string.newly_customer_number, count + ""));
                break;
            case 2:
                subText.setText(R.string.customer);
                spannable.append(activity.getString(R.string.newly_record_number, count + ""));
                break;
            case 3:
                subText.setVisibility(View.INVISIBLE);
                spannable.append(activity.getString(R.string.newly_sales_number, count + ""));
                break;
            case 4:
                subText.setText(R.string.sales_opportunity);
                spannable.append(activity.getString(R.string.newly_record_number, count + ""));
                break;
        }

        // The first occurrence of the count's digits is styled, for example count 12 in "12 new"
        // gives index 0 and a span over characters 0 to 2, drawn 25dp high and white.
        int index = spannable.toString().indexOf(count + "");
        if (index != -1) {
            spannable.setSpan(new AbsoluteSizeSpan(DensityUtils.dpToPx(
                            activity.getResources(), 25)),
                    index, index + ("" + count).length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE),
                    index, index + (count + "").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentText.setText(spannable);
    }

    public void loadPersons(boolean isRefresh) {
        // Paging is re-enabled on every load; onLoadFinished turns it off when a page comes back
        // empty.
        activity.getListController().setHasMore(true);
        // A first load (isRefresh false) shows progress, resets list state and clears the tip; a
        // pull-to-refresh keeps the current state.
        if (!isRefresh) {
            ProgressUtils.showProgress(activity, 0);
            activity.getListController().resetState();
            activity.getListController().getTipView().setText("");
        }

        // filter is rebuilt on every load so an earlier department choice does not linger. It
        // stays empty when no department is chosen (chooseDepartId <= 0).
        cdaData.filter = new ArrayList<Long>();
        if (chooseDepartId > 0) {
            cdaData.filter.add(chooseDepartId);
        }

        // Always starts at offset 0 with a page size of 20; restartLoader replaces any running
        // request with these arguments.
        Bundle bundle = BaseLoader.createArgs(0, isRefresh, 20,
                cdaData);
        activity.getSupportLoaderManager().restartLoader(0, bundle, activity);
    }

    @Override
    public void loadMore() {
        // The next page starts at the number of rows already held, e.g. 40 rows give start 40 with
        // size 20; nothing is requested while the list is empty.
        if (CollectionUtils.isNotEmpty(personLines)) {
            Bundle bundle = BaseLoader.createArgs(
                    personLines.size(), false, 20, cdaData);
            activity.getSupportLoaderManager().restartLoader(0, bundle, activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 51:
                    if (data != null) {
                        DepartChooseGroup chooseDepartGroup = data.getParcelableExtra("choose_depart");
                        // Choosing the same department again does nothing, so no reload happens.
                        if (chooseDepartGroup.groupId != chooseDepartId) {
                            chooseDepartId = chooseDepartGroup.groupId;
                            chooseName = chooseDepartGroup.name;
                            // Choosing id 0 leaves the plain label without a name.
                            statisticsText.setText(R.string.member_list);
                            if (chooseDepartId > 0) {
                                statisticsText.append("(" + chooseName + ")");
                            }
                            // Rows are cleared and the list redrawn before the new load, so old
                            // rows are gone while it runs.
                            personLines.clear();
                            activity.refreshList();
                            loadPersons(false);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        loadPersons(true);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        // Without args no loader is created; the request comes from the "params" parcelable that
        // createArgs builds.
        if (args != null) {
            LoaderRequest req = args.getParcelable("params");
            loader = new NewlyHistogramLoader(activity, req, pid);
        }

        return loader;
    }

    public View createHeaderView(LayoutInflater inflater, ViewGroup root) {


        headerView = inflater.inflate(
                R.layout.header_subscribe_histogram, root, false);
        // These lookups fill the fields that onCreate, updateDateHeader and updateCountText use
        // later.
        statisticsText = (TextView) headerView.findViewById(R.id.header_statistics);
        statisticsText.setText(R.string.member_list);

        yearMonthText = (TextView) headerView.findViewById(R.id.txt_time_year_month);
        dayText = (TextView) headerView.findViewById(R.id.txt_time_day2);
        headerView.findViewById(R.id.txt_time_day).setVisibility(View.GONE);
        subText = (TextView) headerView.findViewById(R.id.txt_sub);
        contentText = (TextView) headerView.findViewById(R.id.txt_content);
        forwardImage = (ImageView) headerView.findViewById(R.id.img_forward);
        // The forward arrow stays hidden; its click goes to onForwardClick, which does nothing in
        // this class.
        forwardImage.setVisibility(View.GONE);
        forwardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForwardClick();
            }
        });


        return headerView;
    }

    public void onForwardClick() {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null result is ignored entirely, so the refresh indicator and progress stay as they
        // were.
        if (data != null) {
            activity.getListController().finishRefresh();
            ProgressUtils.dismissProgress();

            NewlyHistogramLoader l = (NewlyHistogramLoader) loader;
            if (l.request != null && data instanceof LoadResult) {
                LoadResult lr = (LoadResult) data;
                if (lr.isError) {
                    // On error the tip asks for a retry and the activity reports the result.
                    activity.getListController().getTipView().setText(R.string.touch_the_screen_to_retry);
                    activity.showLoadResult(loader, lr);
                } else {
                    activity.getListController().hideTip();
                    PersonStatisticsPageVo pageVo = (PersonStatisticsPageVo) lr.data;
                    List<PersonStatisticsLineVo> lineVos = pageVo.lines;
                    // The header total comes from the page object, not from the number of rows
                    // received.
                    updateCountText(pageVo.total);

                    if (lineVos == null) {
                        lineVos = new ArrayList<PersonStatisticsLineVo>();
                    }

                    // An empty page (including a null lines list) ends paging.
                    if (!CollectionUtils.isNotEmpty(lineVos)) {
                        activity.getListController().setHasMore(false); // 是否还有更多数据
                    }
                    // A page from offset 0 replaces the rows; later pages are appended.
                    if (l.request.start == 0) {
                        personLines.clear();
                    }
                    personLines.addAll(lineVos);

                    activity.refreshList();
                }
            }
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (CollectionUtils.isValidPosition(position, (ListView) parent)) {
            // The list position counts header rows, so with one header a tap at position 3 reads
            // personLines index 2.
            int realPosition = position - activity.getListController().getHeaderCount();
            PersonStatisticsLineVo vo = personLines.get(realPosition);

            Intent intent = new Intent(activity, NewlyListActivity.class);
            // data is the same object as cdaData, not a copy, so the screenIds and filter set
            // here stay on cdaData afterwards.
            CdaIntentData data = cdaData;
            List<Long> persons = new ArrayList<Long>();
            persons.add(vo.personId);
            data.screenIds = persons;
            data.filter = new ArrayList<Long>();
            if (chooseDepartId > 0) {
                data.filter.add(chooseDepartId);

            }
            // The name is empty when the line has no contact.
            data.personName = vo.contact != null ? vo.contact.name : "";
            intent.putExtra("data", data);
            activity.startActivity(intent);
        }
    }

    public BaseAdapter createAdapter() {
        // personLines is passed itself, not a copy.
        personAdapter = new PersonStatisticsAdapter(activity, personLines,
                cdaData.dataType);
        return personAdapter;
    }
}
