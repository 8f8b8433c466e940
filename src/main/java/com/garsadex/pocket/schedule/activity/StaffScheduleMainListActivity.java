/*
 * Main schedule list, showing the received schedules (type 2) under two header views. The first
 * header opens the user's released schedules for request 10401. That screen tags its result, so
 * creations and edits made there are replayed into this list's handling.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.uin.widget.LeftFreeTextImageNormalForm;
import com.garsadex.pocket.uin.widget.ListSeparator;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;

public class StaffScheduleMainListActivity extends StaffScheduleBaseListActivity {

    @Override
    public String getLogTag() {
        return "StaffScheduleMainListActivity";
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.staff_schedule_title);
    }

    @Override
    protected void findViews() {
        super.findViews();
        // Header entry that opens the user's released-schedule list, with both dividers hidden.
        TextImageNormalForm myMineRelease=new LeftFreeTextImageNormalForm(this);
        myMineRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleNavigator.openStaffMineReleaseForResult(StaffScheduleMainListActivity.this, 10401);
            }
        });
        myMineRelease.showTopDivider(false);
        myMineRelease.showBottomDivider(false);
        myMineRelease.setName(R.string.staff_sc_title_mine_release);
        // Section title placed above the received schedules, added as a second header after the
        // entry.
        ListSeparator mineReciveTitle=new ListSeparator(this);
        mineReciveTitle.setText(R.string.staff_sc_title_mine_recive);
        addHeaderView(myMineRelease);
        addHeaderView(mineReciveTitle);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.staff_schedule_no_data);
    }

    @Override
    public int getScheduleType() {
        // Type 2 selects the received schedules; the released list uses 1.
        return 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10401:
                    // The tag is set by the released-schedule screen: from_create replays a
                    // creation, from_detail replays an edit, and any other value is ignored.
                    String from = data.getStringExtra("extra_from_create");
                    if ("from_create".equals(from)) {
                        super.handleCreateResult(data);
                    } else if ("from_detail".equals(from)) {
                        super.handleEditResult(data);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
