/*
 * Shows the current user's own legworks, with buttons for sign-in and visit statistics. A
 * permission-management button is added too, but only when BasePermissionActivity.manageButton
 * returns one. The list is reloaded on every onResume, so records added or changed on other
 * screens appear on return. Rows are built on the UI thread, with visits kept in step with the
 * adapter. Sign-in first loads the location mode and then opens the location screen with it, and a
 * tapped row opens that record's detail.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.activity.BasePermissionActivity;
import com.garsadex.pocket.acl.activity.LegWrkPermissionActivity;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的外勤: 已提交的拜访由近到远; 签到按企业的定位方式进入一次或两次定位
 */
public class LegWrkMainListActivity extends Activity implements AdapterView.OnItemClickListener {

    private final List<LegworkVo> visits = new ArrayList<LegworkVo>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.personal_legwrk);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button signIn = new Button(this);
        signIn.setText(R.string.new_leg_location);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        Button statistics = new Button(this);
        statistics.setText(R.string.legwrk_visit_statistics);
        statistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the statistics screen anchored at the current time; the true flag is
                // passed through as given.
                IntentLauncher.LegworkNavigator.openLegworkStatistics(LegWrkMainListActivity.this, System.currentTimeMillis(), true);
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.addView(signIn);
        root.addView(statistics);
        // manageButton can return null, and in that case no management button is added.
        Button manage = BasePermissionActivity.manageButton(this, LegWrkPermissionActivity.class,
                LegWorkPermission.PermissionType.PERMISSION_LEG_WRK, R.string.leg_wrk_manager_title);
        if (manage != null) {
            root.addView(manage);
        }
        // Height 0 with weight 1 makes the list take whatever space is left below the buttons.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long me = MoaApplication.getInstance().getCurrentUserId();
        // Requests the whole time range, from 0 to Long.MAX_VALUE, with an Integer.MAX_VALUE
        // count, so neither a time window nor a page size limits the result; the remaining
        // arguments are passed as given.
        LegWorkService.queryPersonalLegworks(me, 0, Long.MAX_VALUE, Integer.MAX_VALUE, 0, false, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result arriving after the activity starts finishing is dropped; on
                        // error the rows from the previous load stay.
                        if (isFinishing() || result.isError) {
                            return;
                        }
                        // visits and the adapter are refilled together, so a row position maps to
                        // its record in onItemClick.
                        visits.clear();
                        adapter.clear();
                        for (Object o : result.list) {
                            LegworkVo vo = (LegworkVo) o;
                            visits.add(vo);
                            // Row text is the time as yyyy-MM-dd HH:mm in DateUtils' time zone,
                            // followed by two spaces and the content only when there is content.
                            adapter.add(DateUtils.format(vo.lwtime, "yyyy-MM-dd HH:mm", DateUtils.getTimeZone())
                                    + (vo.content == null ? "" : "  " + vo.content));
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /** 一次定位直接新建, 两次定位先进签到页 */
    private void signIn() {
        LegWorkService.loadLocationMode(new LoadCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error becomes a null mode, and the location screen is still opened
                        // with that null.
                        LocationMode mode = result.isError ? null : (LocationMode) result.data;
                        IntentLauncher.LegworkNavigator.openLegworkLocation(LegWrkMainListActivity.this, mode, 0);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes 0 as the contact id for the user's own records.
        IntentLauncher.LegworkNavigator.openLegworkDetail(this, visits.get(position).serverId, 0);
    }
}
