/*
 * Static helpers that open the schedule screens through explicit Intents. Each helper puts ids or
 * repeat settings under fixed extra keys that the target activities must read under the same
 * names. Each then starts the screen either plainly or for a result with the caller's request
 * code, and that result comes back to the calling activity's onActivityResult.
 */
package com.garsadex.pocket.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.garsadex.pocket.schedule.activity.CustmScheduleEditActivity;
import com.garsadex.pocket.schedule.activity.CustmScheduleMainListActivity;
import com.garsadex.pocket.schedule.activity.CustmScheduleNewActivity;
import com.garsadex.pocket.schedule.activity.ScheduleCreateActivity;
import com.garsadex.pocket.schedule.activity.ScheduleCreateForImActivity;
import com.garsadex.pocket.schedule.activity.ScheduleEditActivity;
import com.garsadex.pocket.schedule.activity.ScheduleSelectRepeatTypeActivity;
import com.garsadex.pocket.schedule.activity.StaffScheduleDetailsActivity;
import com.garsadex.pocket.schedule.activity.StaffScheduleMainListActivity;
import com.garsadex.pocket.schedule.activity.StaffScheduleMineReleaseActivity;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;

import java.util.ArrayList;

/**
 * 日程模块 navigator
 *
 */
public class ScheduleNavigator {

    /**
     * The customer id travels under extra_custm_sid.
     */
    public static void openCustmNewSchedule(Activity context, long custmId) {
        Intent intent = new Intent(context, CustmScheduleNewActivity.class);
        intent.putExtra("extra_custm_sid", custmId);
        context.startActivity(intent);
    }

    /**
     * The schedule id travels under extra_schedule_sid, the same key that
     * openScheduleEditForResult uses.
     */
    public static void openCustmEditSchedule(Activity context, long scheduleId) {
        Intent intent = new Intent(context, CustmScheduleEditActivity.class);
        intent.putExtra("extra_schedule_sid", scheduleId);
        context.startActivity(intent);
    }

    /**
     * The customer id here uses key_cus_id, not extra_custm_sid, so the list screen must read that
     * key.
     */
    public static void openCustmMainList(Activity context, long custmId) {
        Intent intent = new Intent(context, CustmScheduleMainListActivity.class);
        intent.putExtra("key_cus_id", custmId);
        context.startActivity(intent);
    }

    /**
     * 转到查看详细列表
     *
     * @param context
     * @param server_id     要查看的id
     * @param requestCode   请求码
     */
    public static void openStaffDetailsForResult(Activity context, long server_id, int requestCode) {
        // The id travels under CUS_ID, the same key that openStaffDetailsFromActivity uses, so the
        // details screen reads one key for both entry paths.
        Intent intent = new Intent(context, StaffScheduleDetailsActivity.class);
        intent.putExtra("CUS_ID", server_id);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开日程详情页面
     *
     * @param context
     * @param serverId    需要查看的id
     * @param fromClass   来源activity类
     */
    public static void openStaffDetailsFromActivity(Activity context, long serverId, Class fromClass, int flag){
        // fromClass is stored as a Serializable extra, since Class implements Serializable, which
        // lets the details screen know its source; flag is ORed into the intent flags, and 0 adds
        // none.
        Intent intent = new Intent(context, StaffScheduleDetailsActivity.class);
        intent.putExtra("CUS_ID", serverId);
        intent.putExtra("extra_from_activity", fromClass);
        intent.addFlags(flag);
        context.startActivity(intent);
    }

    /**
     * 转到我发起中列表
     *
     * @param requestCode   请求码
     */
    public static void openStaffMineReleaseForResult(Activity context, int requestCode) {
        // No extras are sent; the screen's result arrives with requestCode.
        Intent intent = new Intent(context, StaffScheduleMineReleaseActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 转到日程列表
     *
     * @param context
     */
    public static void openStaffMainList(Activity context) {
        // Started without a request code, so this screen returns no result to the caller.
        Intent intent = new Intent(context, StaffScheduleMainListActivity.class);
        context.startActivity(intent);
    }

    public static void openScheduleCreateForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, ScheduleCreateActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * chatId is stored as extra_gid and customerId as extra_pid, in the reverse of the parameter
     * order.
     */
    public static void openScheduleCreateForIm(Activity context, long chatId, long customerId, int requestCode){
        Intent intent = new Intent(context, ScheduleCreateForImActivity.class);
        intent.putExtra("extra_pid", customerId);
        intent.putExtra("extra_gid", chatId);
        context.startActivityForResult(intent, requestCode);
    }

    public static void openRepeatTypeSelector(
            Activity context,
            RepeatTypeVo repeatTypeVo,
            int repeat_frequency,
            ArrayList<Integer> repeat_days,
            long scheduleTime,
            int requestCode){

        Intent intent = new Intent(context, ScheduleSelectRepeatTypeActivity.class);

        // The cast selects the Parcelable overload of putExtra, so RepeatTypeVo must implement
        // Parcelable or a ClassCastException is thrown here.
        intent.putExtra("extra_default_repeat_type", (Parcelable) repeatTypeVo);
        intent.putExtra("extra_frequency", repeat_frequency);
        // The repeat days go in as an integer ArrayList, and the selector reads them together with
        // the frequency and the schedule time.
        intent.putIntegerArrayListExtra("extra_repeat_days", repeat_days);
        intent.putExtra("extra_schedule_time", scheduleTime);

        context.startActivityForResult(intent, requestCode);
    }

    public static void openRepeatTypeSelectorFromFragment(
            Fragment fragment,
            RepeatTypeVo repeatTypeVo,
            int repeat_frequency,
            ArrayList<Integer> repeat_days,
            long scheduleTime,
            int requestCode){

        // A detached fragment yields a null activity and this call then fails. Because the result
        // is started from the activity, it arrives in the activity's onActivityResult and not the
        // fragment's.
        Activity context = fragment.getActivity();
        Intent intent = new Intent(context, ScheduleSelectRepeatTypeActivity.class);
        intent.putExtra("extra_default_repeat_type", (Parcelable) repeatTypeVo);
        intent.putExtra("extra_frequency", repeat_frequency);
        intent.putIntegerArrayListExtra("extra_repeat_days", repeat_days);
        intent.putExtra("extra_schedule_time", scheduleTime);

        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses the same extra key as openCustmEditSchedule, but opens the staff edit screen and waits
     * for its result.
     */
    public static void openScheduleEditForResult(Activity context, long scheduleId, int requestCode){
        Intent intent = new Intent(context, ScheduleEditActivity.class);
        intent.putExtra("extra_schedule_sid", scheduleId);
        context.startActivityForResult(intent, requestCode);
    }
}
