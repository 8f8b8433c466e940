/*
 * Lists one person's attendance sign records of a single anomaly kind, such as late arrival,
 * outside sign, missed sign, early leave or unbound device. Each row shows the author, a time
 * label, the location, an optional tag, up to three photos and the reason text. Rows come from the
 * "wrk_extra_data_list" or "wrk_extra" intent lists, or from a person report detail request built
 * from the server id, person id and the month report's start and end time. onCreate reads the
 * extras, and initViews builds the title and image loaders. After that, loadRecords or showRecords
 * hands the rows to ReasonAdapter, which sorts them by signIndex and binds them. The adapter reads
 * selectIndex, which the time-choice screen changes, to switch between time-difference labels and
 * plain sign times. Taps open person detail, a map (fetching a standard position first when none
 * is stored) or an image viewer.
 */
package com.garsadex.pocket.workattendance.activity.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.protobuf.PB_WaPersonReportDetailType;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceRecordActivity;
import com.garsadex.pocket.workattendance.activity.WorkattendanceChooseShowTime;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.net.PersonReportTypeData;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.WaGetStdPosition;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 原因列表窗口
 */
public class ReportReasonList extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Log tag, used when an avatar click finds no server id in its tag.
     */
    private final String TAG = ReportReasonList.class.getSimpleName();
    // 选择显示时间的索引
    private int selectIndex = 0;
    /**
     * Passed unchanged to loadPersonReportDetail; read from the extra named by
     * WorkAttendanceRecordActivity.extraDeleted.
     */
    private boolean fromRecord = false;
    private boolean isPersonReport = false;
    /**
     * When true, bindStatus prefixes each time label with a morning or afternoon word worked out
     * from halfDay and the neighbouring rows.
     */
    private boolean isHistory = false;

    // 标题栏
    private TitleBar titleBar;
    /**
     * Pull-to-refresh, pull-load and scroll-load are all disabled in initViews, so this view only
     * hosts listView.
     */
    private PullListView pullListView;
    private CusListView listView;
    /**
     * Retry prompt: showRecords(false) shows it, and tapping it hides it and calls loadRecords
     * again.
     */
    private TextView tryLoadView;
    private ReasonAdapter adapter;

    // 联系人图片加载器
    private ImageLoader contactImageFetcher;
    // 图片加载器
    private ImageLoader pictureFetcher;
    // 异常类型
    private int workAttendanceType;
    /**
     * Stays -1 when the "serverid" extra is missing; sent as the first argument of the report
     * detail request.
     */
    private long serverId;
    private long personId;
    /**
     * Its ordinal indexes R.array.out_side to build the title for outside types 2 and 6.
     */
    private OutsideType outSideType;
    // 月报传过来的原因对象
    private PersonReportTypeData monthReportData;
    // 异常list
    private List<WorkAttendanceSumSignResponse> sumSignList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: extras are read, then initViews may finish the activity, and only
        // after that are rows loaded or shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_outside_list);
        fromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
        isPersonReport = getIntent().getBooleanExtra("extra_is_person_report", false);
        isHistory = getIntent().getBooleanExtra("extra_history", false);
        // Optional ready-made rows. This list takes priority over the "wrk_extra" list that
        // initViews reads.
        ArrayList<WorkAttendanceSumSignResponse> list = getIntent().getParcelableArrayListExtra("wrk_extra_data_list");
        initViews();
        // 数据错误时已关闭窗口
        if (isFinishing()) {
            return;
        }
        // With no "wrk_extra_data_list", loadRecords either shows the "wrk_extra" rows or fetches
        // from the server.
        if (list == null) {
            loadRecords();
        } else {
            // A non-empty list replaces whatever initViews stored. An empty list keeps the
            // "wrk_extra" rows, if any, and those are shown below.
            if (list != null && list.size() > 0) {
                sumSignList = new ArrayList<>();
                sumSignList.addAll(list);
            }
            showRecords(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes photo decoding that onPause suspended.
        pictureFetcher.setPauseWork(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suspends photo loading while the activity is not in the foreground; onResume restarts
        // it.
        pictureFetcher.setPauseWork(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 初始化界面
    private void initViews() {
        // Back button on the left and time-switch button on the right. In the switch below, only
        // the late (1) and early-leave (5) cases call showRightItem(0).
        titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_deviation, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.time_switch);
        pullListView = (PullListView) findViewById(R.id.pull);
        listView = (CusListView) pullListView.getRefreshableView();
        tryLoadView = (TextView) findViewById(R.id.try_load);
        adapter = new ReasonAdapter(this);
        listView.setAdapter(adapter);
        pullListView.setPullLoadEnabled(false);
        pullListView.setPullRefreshEnabled(false);
        pullListView.setScrollLoadEnabled(false);
        // Loader for contact avatars; it is never paused.
        contactImageFetcher = new ImageLoaderBuilder(this).build();
        contactImageFetcher.setPauseWork(false);
        tryLoadView.setOnClickListener(this);

        // Photo loader bound to this activity. It shows default_image while loading, without a
        // fade-in.
        ImageLoaderBuilder pictureBuilder = new ImageLoaderBuilder(this, true);
        pictureBuilder.bindActivity(this);
        pictureFetcher = pictureBuilder.build();
        pictureFetcher.setLoadingImage(R.drawable.default_image);
        pictureFetcher.setImageFadeIn(false);

        // Server id of the person report request, -1 when absent; the same extra is read again a
        // few lines below.
        serverId = getIntent().getLongExtra("serverid", -1L);
        personId = getIntent().getLongExtra("pid", 0L);
        workAttendanceType = getIntent().getIntExtra("extra_workattendance_data", 0);
        serverId = getIntent().getLongExtra("serverid", -1L);
        String outSideString = "";
        // 数量
        int num = getIntent().getIntExtra("wrk_num", 0);
        // The count only becomes a "(n)" title suffix when positive; for example, num 4 gives
        // "(4)" and num 0 gives no suffix.
        if (num > 0) {
            outSideString = "(" + num + ")";
        }
        //外勤类型
        outSideType = AttendanceTimeUtils.parseOutsideType(getIntent().getStringExtra("out_side"));
        titleBar.showLeftItem(0);
        // Picks the title from the anomaly type code; codes not listed keep the default
        // attendance_deviation title.
        switch (workAttendanceType) {
            case 1:
                // 上班迟到
                titleBar.setCenterLabel(getString(R.string.late_for_onwork_num, "" + num));
                titleBar.showRightItem(0);
                break;
            case 2:
            case 6:
                // 外勤
                titleBar.setCenterLabel(getResources().getStringArray(R.array.out_side)[outSideType.ordinal()]
                        + outSideString);
                break;

            case 3:
            case 7:
                // 上班/下班未签到
                titleBar.setCenterLabel(getResources().getStringArray(R.array.sign_statue)[workAttendanceType]
                        + outSideString);
                break;
            case 5:
                // 下班早退
                titleBar.setCenterLabel(getString(R.string.late_for_offwork_num, "" + num));
                titleBar.showRightItem(0);
                break;
            case 9:
            case 10:
                // 未绑定
                titleBar.setCenterLabel(getResources().getString(R.string.sign_unbound) + outSideString);
                break;
            default:
                break;
        }
        // Month report whose startTime and endTime bound the detail request in loadRecords.
        monthReportData = getIntent().getParcelableExtra("month_report");
        // Ready rows from "wrk_extra"; when present, loadRecords shows them without any network
        // call.
        sumSignList = getIntent().getParcelableArrayListExtra("wrk_extra");


        // Either source is enough: a month report lets loadRecords fetch rows, and a ready
        // list is shown directly. Finishing here makes onCreate return before any loading.
        if (monthReportData == null && sumSignList == null) {
            showToastRes(R.string.data_error);
            finish();
        }

    }

    /**
     * Entry point for filling the list, called from onCreate and from the retry prompt. It fetches
     * only when no rows are held yet.
     */
    public void loadRecords() {
        if (sumSignList == null) {
            // This loading dialog is dismissed inside the callback on both success and error.
            showLoading(R.string.load_now);
            PB_WaPersonReportDetailType signType = null;
            // Maps the screen's type code to the report detail type. Codes 0 and 4 both mean
            // normal, and an unlisted code sends a null type.
            switch (workAttendanceType) {
                case 0:
                case 4: // 正常
                    signType = PB_WaPersonReportDetailType.WA_REPORT_NORMAL;
                    break;
                case 1: // 上班迟到
                    signType = PB_WaPersonReportDetailType.WA_REPORT_LATE;
                    break;
                case 2:
                case 6: // 外勤
                    signType = PB_WaPersonReportDetailType.WA_REPORT_OUT;
                    break;
                case 3: // 上班未签
                    signType = PB_WaPersonReportDetailType.WA_REPORT_BEGIN_NOT_SIGN;
                    break;
                case 5: // 下班早退
                    signType = PB_WaPersonReportDetailType.WA_REPORT_EARLY;
                    break;
                case 7: // 下班未签
                    signType = PB_WaPersonReportDetailType.WA_REPORT_END_NOT_SIGN;
                    break;
                case 8: // 加班
                    signType = PB_WaPersonReportDetailType.WA_REPORT_EXTRA;
                    break;
                case 9:
                case 10: // 未绑定
                    signType = PB_WaPersonReportDetailType.WA_REPORT_BOUND_INVALID;
                    break;
                default:
                    break;
            }


            // The request is keyed by server id, person id and the month report's time range; the
            // result arrives through the callback below.
            AttendanceRecordUtils.loadPersonReportDetail(serverId, personId, monthReportData.startTime, signType,
                    monthReportData.endTime, fromRecord, new ResultCallback() {

                        @Override
                        public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                            // Drops results that arrive after the activity started closing, so no
                            // dialog or list is touched on a dead window.
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }
                            // The callback may run off the main thread, so all view work is posted
                            // to the UI thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dismissLoadingDialog();
                                    // A failed request shows the retry prompt and leaves any
                                    // previously shown rows in place.
                                    if (result.isError) {
                                        showRecords(false);
                                    } else {
                                        // The raw list is copied without element checks, so every
                                        // element must be a WorkAttendanceSumSignResponse or
                                        // binding will fail on the cast.
                                        List datas = result.list;
                                        // An empty result leaves sumSignList null.
                                        // showRecords(true) then changes nothing, and a later call
                                        // to loadRecords fetches again.
                                        if (datas != null && datas.size() > 0) {
                                            sumSignList = new ArrayList<WorkAttendanceSumSignResponse>();
                                            sumSignList.addAll(datas);
                                        }
                                        showRecords(true);
                                    }
                                }
                            });
                        }
                    });
        } else {
            // Rows already held are shown without a request.
            showRecords(true);
        }

    }

    /**
     * Success with at least one row hands the rows to the adapter, which copies and sorts them.
     * Success with no rows changes nothing on screen. Failure shows an enabled retry prompt.
     */
    private void showRecords(boolean isSuccess) {
        if (isSuccess) {
            if (sumSignList != null && sumSignList.size() > 0) {
                tryLoadView.setVisibility(View.GONE);
                adapter.setData(sumSignList);
                listView.setVisibility(View.VISIBLE);
                tryLoadView.setVisibility(View.GONE);
            }
        } else {
            tryLoadView.setVisibility(View.VISIBLE);
            tryLoadView.setEnabled(true);
            tryLoadView.setText(R.string.touch_the_screen_to_retry);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the title bar buttons and the retry prompt, all of which use this activity as
        // their click listener.
        switch (v.getId()) {
            // 返回
            case R.id.view_title_left:
                finish();
                break;
            // 切换时间显示
            case R.id.view_title_right:
                // The chooser needs a sample record, so it cannot open before at least one row is
                // bound.
                if (adapter == null || adapter.getData().size() == 0) {
                    showToastRes(R.string.data_load_unfinish);
                    return;
                }
                // 选择时间必须保证有一个时间
                Intent intent = new Intent(this, WorkattendanceChooseShowTime.class);
                intent.putExtra("select_index", selectIndex);
                // The first sorted row is sent as the sample, which relies on
                // WorkAttendanceSumSignResponse being Parcelable.
                intent.putExtra("data", (Parcelable) adapter.getData().get(0));
                // Request code 0. onActivityResult does not check the request code and reacts only
                // to a "select_index" extra.
                startActivityForResult(intent, 0);
                break;
            // 尝试加载
            case R.id.try_load:
                // Hides the prompt before reloading; a second failure shows it again through
                // showRecords(false).
                tryLoadView.setVisibility(View.GONE);
                loadRecords();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 更改时间选择索引
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("select_index")) {
            // The new index changes which label branch bindStatus takes, and notifyDataSetChanged
            // rebinds the visible rows with it.
            selectIndex = data.getIntExtra("select_index", 0);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds its own sorted copy of the rows, so later changes to sumSignList do not reach the list
     * until setData is called again.
     */
    private class ReasonAdapter extends BaseAdapter {
        private List<WorkAttendanceSumSignResponse> items = new ArrayList<WorkAttendanceSumSignResponse>();
        private LayoutInflater inflater;

        public ReasonAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the contents instead of keeping the caller's list. A null argument empties the
         * adapter, and the result is sorted before the refresh.
         */
        public void setData(List<WorkAttendanceSumSignResponse> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            // Orders by ascending signIndex with null rows last. Collections.sort is stable, so
            // rows with equal signIndex keep their incoming order, which the half-day lookahead in
            // bindStatus reads.
            Collections.sort(items, new SignTimeComparator());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public List<WorkAttendanceSumSignResponse> getData() {
            return items;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across setData calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view-holder reuse: the layout is inflated once per recycled view, and the
            // holder is stored in the view's tag.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the root layout parameters from the XML are not
                // applied.
                convertView = inflater.inflate(R.layout.view_outside_item, null);
                holder.picturesContainer = convertView.findViewById(R.id.fl_pictures_container);

                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_author_head);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_author_name);
                holder.deptView = (TextView) convertView.findViewById(R.id.tv_author_dept);

                holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
                holder.pictureView1 = (ImageView) convertView.findViewById(R.id.picture_1);
                holder.pictureView2 = (ImageView) convertView.findViewById(R.id.picture_2);
                holder.pictureView3 = (ImageView) convertView.findViewById(R.id.picture_3);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_text_content);
                holder.timeView = (TextView) convertView.findViewById(R.id.reason_time_tv);
                holder.tagView = (TextView) convertView.findViewById(R.id.tv_tag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both binders fully reset every field they touch, because a recycled view still
            // carries the previous row's values.
            bindAuthor(holder, items.get(position));
            bindStatus(holder, items.get(position), position);
            return convertView;
        }

        /**
         * With a contact, it loads the avatar from the thumb label and sets name, department and
         * an avatar tag holding the contact's server id. Without a contact, it clears all three
         * and tags -1L.
         */
        private void bindAuthor(ViewHolder holder, WorkAttendanceSumSignResponse signInfo) {
            if (holder == null || signInfo == null) {
                return;
            }
            if (signInfo.contact != null) {
                contactImageFetcher = new ImageLoaderBuilder(ReportReasonList.this).build();
                contactImageFetcher.setPauseWork(false);
                PictureInfo info = PictureInfo.newContactSmall(signInfo.contact.getThumbLabel());
                contactImageFetcher.loadImage(info, signInfo.contact.name, holder.avatarView);
                holder.nameView.setText(signInfo.contact.name);
                holder.deptView.setText(AttendanceTimeUtils.getDepartmentText(signInfo.contact));
                // setAuthorClick reads this tag back at click time and casts it to Long.
                holder.avatarView.setTag(signInfo.contact.serverId);
            } else {
                holder.deptView.setText("");
                holder.nameView.setText("");
                holder.avatarView.setImageDrawable(null);
                // 置空
                holder.avatarView.setTag(-1L);
            }
            setAuthorClick(holder.avatarView);
        }

        /**
         * Builds the time label, hides the optional parts, sets the tag badge on unbound screens,
         * then binds location, photos and reason.
         */
        private void bindStatus(ViewHolder holder, final WorkAttendanceSumSignResponse sign, int position) {
            // 状态
            if (holder == null || sign == null) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            // 历史记录显示上/下午
            if (isHistory) {
                // A halfDay of 0 is labelled morning only when the next row, or the one after it,
                // falls on the same month and day with halfDay 1. For example, rows A (day 5,
                // halfDay 0) and B (day 5, halfDay 1) give A "morning" and B "afternoon". The year
                // is not compared, and the deprecated Date getters use the local time zone.
                if (sign.halfDay == 0) {
                    if (position + 1 < items.size()) {
                        WorkAttendanceSumSignResponse b = items.get(position + 1);
                        Date de = new Date(sign.stdTime);
                        Date en = new Date(b.stdTime);
                        if (b.halfDay == 1 && de.getMonth() == en.getMonth()
                                && de.getDate() == en.getDate()) {
                            builder.append(getString(R.string.morning));
                        } else if (b.halfDay == 0 && de.getMonth() == en.getMonth()
                                && de.getDate() == en.getDate()) {
                            if (position + 2 < items.size()) {
                                WorkAttendanceSumSignResponse c = items.get(position + 2);
                                Date wn = new Date(c.stdTime);
                                if (c.halfDay == 1 && de.getMonth() == wn.getMonth()
                                        && de.getDate() == wn.getDate()) {
                                    builder.append(getString(R.string.morning));
                                }
                            }
                        }
                    }
                } else {
                    builder.append(getString(R.string.afternoon));
                }

            }
            // workType 0 is an on-work sign, 1 is an off-work sign, and 9 and 10 get a plain label
            // without a sign label. Any other value leaves only the half-day prefix, if one was
            // added.
            switch (sign.workType) {
                case 0: // 上班签到
                    // The late form needs a type other than outside (2), a known standard time, a
                    // sign after it and a non-zero selectIndex. Its duration is signTime minus the
                    // normalized standard time.
                    if (workAttendanceType != 2 && sign.stdTime != 0 && sign.signTime > sign.stdTime && selectIndex != 0) {
                        //sign.stdTime的时分秒可能存在的情况需要处理一下
                        builder.append(AttendanceTimeUtils.getSignLabel(sign.signIndex));
                        builder.append("(");
                        builder.append(getString(R.string.sign_late));//迟到
                        builder.append(AttendanceTimeUtils.formatDuration((sign.signTime - AttendanceTimeUtils.normalizeTime(sign.stdTime)), ReportReasonList.this));//差值
                        builder.append(")");
                    } else {
                        builder.append(getString(R.string.sign_on_workattendance));
                        builder.append(" ");
                        builder.append(AttendanceTimeUtils.getSignLabel(sign.signIndex));
                        builder.append(" ");
                        builder.append(DateUtils.formatTime(sign.signTime));
                    }
                    break;
                case 1: // 下班签到
                    // Mirror of the late case: the sign must come before the standard time. Here
                    // the sign time is the normalized operand that is subtracted from stdTime.
                    if (workAttendanceType != 2 && sign.stdTime != 0 && sign.signTime < sign.stdTime && selectIndex != 0) {
                        builder.append(AttendanceTimeUtils.getSignLabel(sign.signIndex));
                        builder.append("(");
                        builder.append(getString(R.string.leave_early));
                        builder.append(AttendanceTimeUtils.formatDuration(sign.stdTime - (AttendanceTimeUtils.normalizeTime(sign.signTime)), ReportReasonList.this));
                        builder.append(")");
                    } else {
                        builder.append(getString(R.string.sign_off_workattendance));
                        builder.append(" ");
                        builder.append(AttendanceTimeUtils.getSignLabel(sign.signIndex));
                        builder.append(" ");
                        builder.append(DateUtils.formatTime(sign.signTime));
                    }
                    break;
                case 9:
                    builder.append(getString(R.string.sign_on_workattendance));
                    builder.append(" ");
                    builder.append(DateUtils.formatTime(sign.signTime));
                    break;
                case 10:
                    builder.append(getString(R.string.sign_off_workattendance));
                    builder.append(" ");
                    builder.append(DateUtils.formatTime(sign.signTime));
                    break;
                default:
                    break;
            }
            // The label is written in full each bind, so no text from a recycled row survives.
            holder.timeView.setText(builder.toString());


            // Hides every optional part first; the steps below show only what this row has, which
            // keeps recycled views from showing stale photos or reasons.
            holder.locationView.setVisibility(View.GONE);
            holder.pictureView1.setVisibility(View.GONE);
            holder.pictureView2.setVisibility(View.GONE);
            holder.pictureView3.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.GONE);

            holder.picturesContainer.setVisibility(View.GONE);

            // The tag badge is used only on the unbound screens (9 and 10).
            if (workAttendanceType != 9 && workAttendanceType != 10) {
                holder.tagView.setVisibility(View.GONE);
            } else {
                holder.tagView.setVisibility(View.VISIBLE);
                // Out-of-range signs get an "out of range" badge whose tag is "lat,lng,address". A
                // missing address is looked up asynchronously, and the result only updates
                // sign.address, so it appears on a later bind.
                if (sign.rangeType != null && sign.rangeType == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {
                    holder.tagView.setText("   " + getString(R.string.out_of_range) + "   ");
                    holder.tagView.setBackgroundResource(R.drawable.v2_wrkatt_tag_bg1);
                    holder.tagView.setTextColor(getResources().getColor(R.color.workflow_666666));

                    String address = sign.address;
                    // The literal string "null" is treated like a missing address.
                    if (TextUtils.isEmpty(address) || address.equals("null")) {
                        address = " ";
                        new AddressResolver(sign.latitude, sign.longitude).resolveAddress(ReportReasonList.this, new AddressResolver.AddressListener() {
                            @Override
                            public void onResolved(String address) {
                                sign.address = address;
                            }
                        });
                    }
                    String tagName = sign.latitude + "," + sign.longitude + "," + address;
                    holder.tagView.setTag(tagName);
                } else if (sign.timeType != null && sign.timeType == PB_WaSignTimeType.WA_TIME_ON) {
                    holder.tagView.setText("   " + getString(R.string.sign_on_time) + "   ");
                    holder.tagView.setOnClickListener(null);
                    holder.tagView.setBackgroundResource(R.drawable.v2_wrkatt_tag_bg1);
                    holder.tagView.setTextColor(getResources().getColor(R.color.workflow_666666));
                } else {
                    // In the remaining cases the badge shows late duration for on-work signs
                    // (workType 0) and early-leave duration for every other work type.
                    if (sign.workType == 0) {
                        String time = AttendanceTimeUtils.formatDuration(sign.signTime - AttendanceTimeUtils.normalizeTime(sign.stdTime), ReportReasonList.this);
                        holder.tagView.setText("   " + getString(R.string.sign_late) + time + "   ");
                    } else {
                        String time = AttendanceTimeUtils.formatDuration(sign.stdTime - AttendanceTimeUtils.normalizeTime(sign.signTime), ReportReasonList.this);
                        holder.tagView.setText("   " + getString(R.string.leave_early) + time + "   ");
                    }
                    holder.tagView.setOnClickListener(null);
                    holder.tagView.setBackgroundResource(R.drawable.v2_wrkatt_tag_bg1);
                    holder.tagView.setTextColor(getResources().getColor(R.color.workflow_666666));
                }
            }
            // Location is bound for every row, not just out-of-range ones.
            bindLocation(holder.locationView, sign);

            // pictureHashes is rebuilt from pictureJsons on each bind, so rebinding does not grow
            // it, and entries whose key is already present are skipped.
            if (sign.pictureJsons != null && sign.pictureJsons.size() > 0) {

                if (sign.pictureHashes != null) {
                    sign.pictureHashes.clear();
                } else {
                    sign.pictureHashes = new ArrayList<String>();
                }
                final Gson gson = new Gson();
                TransTypeJsonParser.TransTypePicture picture;
                ImJsonParser.ImPictureOrFile pictureOrFile;
                // Each newly added photo calls bindPictures with the list so far, so the k-th
                // distinct photo loads into slot k. For example, two photos make the first call
                // (size 1) load into pictureView1 and the second call (size 2) load into
                // pictureView2. A fourth photo is loaded into no slot.
                for (String json : sign.pictureJsons) {
                    if (json != null) {
                        // Gson throws on malformed JSON, and a JSON null literal yields null,
                        // which the next check skips.
                        picture = gson.fromJson(json, TransTypeJsonParser.TransTypePicture.class);
                        if (picture != null) {
                            pictureOrFile = new ImJsonParser.ImPictureOrFile();
                            pictureOrFile.height = picture.height;
                            pictureOrFile.width = picture.width;
                            pictureOrFile.size = picture.size;
                            pictureOrFile.fileKey = picture.fileKey;
                            // Deduplication and the viewer's hash list both rely on
                            // ImPictureOrFile.toString built from height, width, size and fileKey.
                            if (!sign.pictureHashes.contains(pictureOrFile.toString())) {
                                sign.pictureHashes.add(pictureOrFile.toString());
                                bindPictures(sign.pictureHashes, holder, picture);
                            }
                        }
                    }
                }
            }
            // The reason is shown whenever it is non-null, including an empty string.
            if (sign.reason != null) {
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(sign.reason);
            }
        }

        /**
         * Shows the stored address, or a single space while a lookup runs. The tag is set to
         * "lat,lng,address" and the tap handler is wired. A null sign leaves the view as
         * bindStatus hid it.
         */
        private void bindLocation(final TextView view, final WorkAttendanceSumSignResponse sign) {
            if (sign == null) {
                return;
            }
            view.setVisibility(View.VISIBLE);
            String address = sign.address;
            if (TextUtils.isEmpty(address) || address.equals("null")) {
                address = " ";
                new AddressResolver(sign.latitude, sign.longitude).resolveAddress(ReportReasonList.this, new AddressResolver.AddressListener() {
                    @Override
                    public void onResolved(String address) {
                        // The view may have been recycled before the lookup returns. Text is
                        // written only if the tag still equals this row's unresolved form, for
                        // example "30.5,114.3, " when lat is 30.5 and lng is 114.3.
                        if ((sign.latitude + "," + sign.longitude + ", ").equals(view.getTag())) {
                            view.setText(address);
                        }
                        // Stored on the record so later binds skip the lookup.
                        sign.address = address;
                    }
                });

            }
            view.setText(address);
            view.setTag(sign.latitude + "," + sign.longitude + "," + address);
            // Passes the position id, sign index, stored standard location and candidate positions
            // the tap handler needs.
            setLocationClick(sign.positionId, sign.signIndex, view, sign.stdLocation, sign.positions);
        }

        /**
         * For a list of size n, it shows the first min(n, 3) slots and loads the given picture
         * only into slot n. Every shown slot gets a viewer click at its own index. An empty or
         * null list shows a failure toast and hides the container; bindStatus calls this only
         * after adding an entry, so that branch is not reached from there.
         */
        public void bindPictures(final ArrayList<String> pictures, ViewHolder holder, TransTypeJsonParser.TransTypePicture transPicture) {
            if (holder == null) {
                return;
            }
            if (pictures != null && pictures.size() != 0) {
                holder.picturesContainer.setVisibility(View.VISIBLE);
                if (1 <= pictures.size()) {
                    holder.pictureView1.setVisibility(View.VISIBLE);
                    if (pictures.size() == 1) {
                        loadPicture(transPicture, holder.pictureView1);
                    }
                    openPictureViewer(holder.pictureView1, pictures, 0);
                }
                if (2 <= pictures.size()) {
                    holder.pictureView2.setVisibility(View.VISIBLE);
                    if (pictures.size() == 2) {
                        loadPicture(transPicture, holder.pictureView2);
                    }
                    openPictureViewer(holder.pictureView2, pictures, 1);
                }
                if (3 <= pictures.size()) {
                    holder.pictureView3.setVisibility(View.VISIBLE);
                    if (pictures.size() == 3) {
                        loadPicture(transPicture, holder.pictureView3);
                    }
                    openPictureViewer(holder.pictureView3, pictures, 2);
                }
            } else {
                Toast.makeText(ReportReasonList.this, R.string.pic_load_fail, Toast.LENGTH_SHORT).show();
                holder.picturesContainer.setVisibility(View.GONE);
            }
        }

        /**
         * The picture is serialized to JSON, wrapped as a small-image PictureInfo, and serialized
         * again; that string is the key pictureFetcher loads.
         */
        private void loadPicture(TransTypeJsonParser.TransTypePicture picture, ImageView imageView) {
            if (picture == null || imageView == null) {
                return;
            }
            final Gson gson = new Gson();
            PictureInfo pictureInfo = PictureInfo.newImageSmall(gson.toJson(picture), true);
            pictureFetcher.loadImage(gson.toJson(pictureInfo), imageView);
        }

        /**
         * The server id is read from the tag when clicked rather than when bound, so a recycled
         * avatar opens the contact it shows now.
         */
        private void setAuthorClick(final ImageView authorHead) {
            authorHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long serverId = (Long) v.getTag();
                    if (serverId == null) {
                        AppLogger.log(TAG, "serverId is null");
                        return;
                    }
                    IntentLauncher.startPersonDetail(ReportReasonList.this, serverId);
                }
            });
        }

        /**
         * id is the sign's positionId and state its signIndex; both are used only for the standard
         * position request. A stored standard location opens the map at once; otherwise the
         * standard position is fetched first.
         */
        private void setLocationClick(final long id, final int state, final TextView view, final String locationInfo, final List<WaPosition> address) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sign location string that bindLocation set, in "lat,lng,address" form.
                    final String tag = (String) v.getTag();
                    // 不用请求标准位置，直接打开地图
                    if (!TextUtils.isEmpty(locationInfo)) {
                        openMap(tag, locationInfo, address);
                        return;
                    }
                    // 请求标准位置
                    showLoading("");
                    // On success with a non-null result, a "lat,lng,address" string is built from
                    // the standard position and the map opens with the returned positions. A null
                    // result or an error only dismisses the loading dialog.
                    AttendanceApi.getStdPosition(id, state, new StoreCallback<WaGetStdPosition>() {
                        @Override
                        public void onSuccess(final WaGetStdPosition position) {
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoadingDialog();
                                    if (position != null) {
                                        String data = position.stdPosition.latitude + "," + position.stdPosition.longitude + ","
                                                + position.stdPosition.address;
                                        openMap(tag, data, position.positions);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoadingDialog();
                                }
                            });
                        }
                    });
                }
            });
        }

        /**
         * Does nothing when the sign location tag is empty. Types 1 and 2 map to SIGN_ON and 5 and
         * 6 to SIGN_OFF; any other type passes a null map sign type.
         */
        private void openMap(String tag, String locationInfo, List<WaPosition> address) {
            if (!TextUtils.isEmpty(tag)) {
                MapActivity.MapSignType type = null;
                switch (workAttendanceType) {
                    case 1:
                    case 2:
                        // 上班地点签到
                        type = MapActivity.MapSignType.SIGN_ON;
                        break;
                    case 5:
                    case 6:
                        // 下班地点签到
                        type = MapActivity.MapSignType.SIGN_OFF;
                        break;
                    default:
                        break;
                }
                IntentLauncher.CommonNavigator
                        .openWorkflowLocation(ReportReasonList.this, type, locationInfo, (ArrayList<WaPosition>) address, tag);

            }
        }

        /**
         * Opens the viewer at this slot's index over the whole hash list, with delete hidden and
         * save shown. Request code 15 also reaches onActivityResult, which acts only if a
         * "select_index" extra comes back.
         */
        private void openPictureViewer(ImageView imageView, final ArrayList<String> pictures, final int position) {
            if (imageView != null) {
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(ReportReasonList.this, ImageShowActivity.class);
                        intent.putExtra("select_pos", position);
                        intent.putStringArrayListExtra("hashcode", pictures);
                        intent.putExtra("delete_btn_visible", false);
                        intent.putExtra("save_btn_visible", true);
                        startActivityForResult(intent, 15);
                        AndroidUtils.applyEnterAnimation(ReportReasonList.this);
                    }
                });
            }
        }

        /**
         * Orders rows by ascending signIndex with nulls last; for example, signIndex 2 against 1
         * returns 1, so the row with signIndex 1 comes first. Equal indexes return 0.
         */
        private class SignTimeComparator implements Comparator {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSignTime((WorkAttendanceSumSignResponse) lhs,
                        (WorkAttendanceSumSignResponse) rhs);
            }

            public int compareSignTime(WorkAttendanceSumSignResponse lhs, WorkAttendanceSumSignResponse rhs) {
                int result = 0;
                if (lhs == null && rhs == null) {
                    return result;
                }
                if (lhs == null && rhs != null) {
                    return 1;
                }
                if (lhs != null && rhs == null) {
                    return -1;
                }
                if (lhs.signIndex > rhs.signIndex) {
                    return 1;
                }
                if (lhs.signIndex < rhs.signIndex) {
                    return -1;
                }
                return result;
            }
        }


    }

    /**
     * Per-row view references, created once per inflated row and kept in the row view's tag.
     */
    private class ViewHolder {
        // 头像
        ImageView avatarView;
        // 名字
        TextView nameView;
        // 部门
        TextView deptView;
        // 地点
        TextView locationView;
        // 3张图片
        ImageView pictureView1, pictureView2, pictureView3;
        // 文本描述
        TextView contentView;
        // 时间
        TextView timeView;
        // 标记
        TextView tagView;
        // 图片的container
        View picturesContainer;
    }

}
