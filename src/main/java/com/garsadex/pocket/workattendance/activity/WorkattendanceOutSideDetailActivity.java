/*
 * Shows how many people signed in while out, split into field personnel, business travel and
 * other, and opens the reason list for a chosen category. onCreate reads the launch extras, sets
 * the title and hides the content, then loadOutsideStats fetches the counts through
 * AttendanceRecordUtils. refreshViews handles each result on the UI thread and shows either the
 * counts or a retry label, depending on whether stats is set. A click on a category passes the
 * same extras, plus that category and its count, on to WorkattendanceReasonList.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.net.OutsideStats;
import com.garsadex.pocket.workattendance.pojo.WaPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * 外出签到的分类界面
 * 
 */
public class WorkattendanceOutSideDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = WorkattendanceOutSideDetailActivity.class.getSimpleName();

    private View rootView;
    private TitleBar titleBar;

    private TextImageNormalForm personnelForm;
    private TextImageNormalForm travelForm;
    private TextImageNormalForm otherForm;
    private TextView tryLoadView;

    /**
     * 状态信息　
     */
    private OutsideStats stats;

    /**
     * Holds the gid extra only when it is positive; sent with the stats request.
     */
    private List<Long> groupIds = new ArrayList<Long>();
    /**
     * 加载的类型，默认为0
     */
    private int workAttendanceData = 0;
    /**
     * Both serverId and date are -1 when their extras are absent; they go to the stats request and
     * on to the reason list.
     */
    private long serverId;
    private long date;
    private String originalAddress;
    /**
     * Read with default 0 in onCreate and forwarded as-is to the reason list. initViews reads the
     * same extra again, with default -1, into a local used for groupIds.
     */
    private long gid;
    private boolean fromRecord = false;
    private int wrkIndex;
    private boolean isTwice;
    /**
     * Count placed in the title for data types 2 and 6 only.
     */
    private int wrkNum;
    private ArrayList<WaPosition> moreAddressList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workattendance_outside_detail);
        // fromRecord is passed to the stats request, so it has to be read before loadOutsideStats
        // runs below.
        fromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
        gid = getIntent().getLongExtra("gid", 0);
        initViews();
        loadOutsideStats();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadOutsideStats() {
        showLoading(R.string.load_now);
        AttendanceRecordUtils.loadOutsideStats(serverId, date, groupIds, workAttendanceData, wrkIndex, fromRecord,
                new ResultCallback() {
                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        // Drops the result if the activity is finishing or destroyed, so no view
                        // is touched after that.
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }
                        AndroidUtils.runOnUiThread(WorkattendanceOutSideDetailActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                // On error, stats keeps its earlier value. The retry label appears
                                // only if no load has succeeded yet; otherwise the older counts
                                // stay on screen.
                                if (result.isError) {
                                    refreshViews();
                                } else {
                                    stats = (OutsideStats) result.data;
                                    refreshViews();
                                }
                            }
                        });
                    }
                });
    }

    private void initViews() {
        workAttendanceData = getIntent().getIntExtra("extra_workattendance_data", 0);
        serverId = getIntent().getLongExtra("serverid", -1);
        date = getIntent().getLongExtra("date", -1);
        originalAddress = getIntent().getStringExtra("original_address");
        wrkIndex = getIntent().getIntExtra("wrk_index", 0);
        moreAddressList = getIntent().getParcelableArrayListExtra("more_address_list");
        titleBar = TitleBar.createTitleWithListener(WorkattendanceOutSideDetailActivity.this, R.string.work_attendance_detail, this,
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        long gid = getIntent().getLongExtra("gid", -1);
        if (gid > 0) {
            groupIds.add(gid);
        }

        isTwice = getIntent().getBooleanExtra("is_twice", false);
        wrkNum = getIntent().getIntExtra("wrk_num", 0);
        // With is_twice, the title gets a morning prefix for work index 0 and an afternoon prefix
        // for any other index; without it there is no prefix.
        String dayPart = "";
        if (isTwice) {
            dayPart = getString(wrkIndex == 0 ? R.string.morning : R.string.afternoon);
        }

        // Only data types 2 and 6 replace the title with a sign-out count label; any other type
        // keeps the detail title set above.
        if (workAttendanceData == 2) {
            titleBar.setCenterLabel(dayPart + getString(R.string.morning_signout_num, wrkNum));
        } else if (workAttendanceData == 6) {
            titleBar.setCenterLabel(dayPart + getString(R.string.noon_signout_num, wrkNum));
        }
        AppLogger.log(TAG, "mType:" + workAttendanceData);
        rootView = findViewById(R.id.root_view);
        // Content stays hidden until refreshViews finds stats set.
        rootView.setVisibility(View.GONE);

        tryLoadView = (TextView) findViewById(R.id.try_load);
        personnelForm = (TextImageNormalForm) findViewById(R.id.outside_personnnel);
        travelForm = (TextImageNormalForm) findViewById(R.id.outside_travel);
        otherForm = (TextImageNormalForm) findViewById(R.id.outside_other);

        tryLoadView.setOnClickListener(this);
        personnelForm.setOnClickListener(this);
        travelForm.setOnClickListener(this);
        otherForm.setOnClickListener(this);
    }

    private void refreshViews() {
        if (stats == null) {
            tryLoadView.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.GONE);
        } else {
            tryLoadView.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);
            int personNum = stats.personnelCount;
            // Each category follows the same rule: a count of 0 dims its arrow and disables its
            // form. The form shows the count followed by the people label; for example, 4 gives
            // "4" and then the label.
            setArrowAlpha(personNum, R.id.outside_personnnel_arrow);
            personnelForm.setEnabled(personNum > 0);
            personnelForm.setValue(personNum + getString(R.string.people));

            int travelNum = stats.travelCount;
            setArrowAlpha(travelNum, R.id.outside_travel_arrow);
            travelForm.setEnabled(travelNum > 0);
            travelForm.setValue(travelNum + getString(R.string.people));

            int otherNum = stats.otherCount;
            setArrowAlpha(otherNum, R.id.outside_other_arrow);
            otherForm.setEnabled(otherNum > 0);
            otherForm.setValue(otherNum + getString(R.string.people));
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.view_title_left:
                this.finish();
                break;
            // Retry label: reruns the stats request and shows the loading dialog again.
            case R.id.try_load:// 加载状态
                loadOutsideStats();
                break;

            case R.id.outside_personnnel:
                // Each category passes its own count, which the next screen receives as wrk_num.
                openReasonList(OutsideType.FIELD_PERSONNEL, stats.personnelCount);
                break;
            case R.id.outside_travel:
                openReasonList(OutsideType.BUSINESS_TRAVEL, stats.travelCount);
                break;
            case R.id.outside_other:
                openReasonList(OutsideType.OTHER, stats.otherCount);
                break;
            default:
                break;
        }
    }

    private void openReasonList(OutsideType type, int num) {
        Intent intent = new Intent(this, WorkattendanceReasonList.class);
        intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
        intent.putExtra("extra_workattendance_data", workAttendanceData);
        // The category is sent as its enum name, for example FIELD_PERSONNEL.
        intent.putExtra("out_side", type.name());
        intent.putExtra("serverid", serverId);
        intent.putExtra("date", date);
        intent.putExtra("wrk_index", wrkIndex);
        intent.putExtra("original_address", originalAddress);
        intent.putExtra("wrk_num", num);
        intent.putExtra("is_twice", isTwice);
        intent.putExtra("gid", gid);
        intent.putParcelableArrayListExtra("more_address_list", moreAddressList);
        startActivity(intent);
    }

    private void setArrowAlpha(int num, int resId) {
        View v = findViewById(resId);
        if (v != null) {
            try {
                // View.setAlpha requires API level 11 (Honeycomb), but this check requires a level
                // above it. On Honeycomb and below, the arrow therefore keeps its current alpha,
                // and any exception is swallowed the same way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    v.setAlpha(num > 0 ? 1 : 0.5f);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
