/*
 * Lists the schedules the user released (type 1). Its create and edit handling also returns the
 * intent to the opener, tagged with which of the two happened. Header, list and footer backgrounds
 * follow the validity of the first and last items.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.schedule.vo.ScheduleVo;

public class StaffScheduleMineReleaseActivity extends StaffScheduleBaseListActivity{

    @Override
    public String getLogTag() {
        return "StaffScheduleMineReleaseActivity";
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.staff_schedule_mine_release_title);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.staff_schedule_mine_released_no_data);
    }

    @Override
    public int getScheduleType() {
        return 1;
    }

    @Override
    protected void handleCreateResult(Intent data) {
        super.handleCreateResult(data);
        // The tag tells the main list which handler to replay. Calling setResult again later
        // overwrites the previous result.
        data.putExtra("extra_from_create","from_create");
        setResult(RESULT_OK,data);
    }

    @Override
    protected void handleEditResult(Intent data) {
        super.handleEditResult(data);
        data.putExtra("extra_from_create", "from_detail");
        setResult(RESULT_OK,data);
    }
   
    @Override
    protected void updateTitleButtons() {
        // The header colour follows the first item and the list and footer colours follow the last
        // item. -1 is the colour int of opaque white. Example: [valid, invalid] gives a white
        // header and an invalid-coloured list and footer. An empty list leaves the header colour
        // unchanged.
        int count = getItemCount();
        if (count == 0) {
            setListBackgroundColor(-1);
            setFooterBackgroundColor(-1);
            setListBackgroundColor(-1);
        } else {
            if (getItemAt(0).valid) {
                setHeaderBackgroundColor(-1);
            } else {
                setHeaderBackgroundColor(getResources().getColor(R.color.staff_sc_invalide_item_bg_color));
            }
            if (getItemAt(count-1).valid) {
                setListBackgroundColor(-1);
                setFooterBackgroundColor(-1);
                setListBackgroundColor(-1);
            } else {
                int invalide_bg=getResources().getColor(R.color.staff_sc_invalide_item_bg_color);
                setListBackgroundColor(invalide_bg);
                setFooterBackgroundColor(invalide_bg);
                setListBackgroundColor(invalide_bg);
            }
        }

    }
}
