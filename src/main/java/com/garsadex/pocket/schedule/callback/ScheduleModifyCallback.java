/*
 * Finishes a schedule-modify request. On success it copies the new version and modification time
 * onto the schedule, derives the valid flag for relateModule 2 or 4 from the returned schedule
 * times, and saves the schedule under its existing server id. It then forwards the same result to
 * nextCallback. A failed save, or a local id of 0 or less, marks that result as an error, and
 * nextCallback is called once in either case.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdModifyRsp;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;

import java.sql.SQLException;

/**
 * 修改日程网络回调
 */
public class ScheduleModifyCallback extends DefaultCallback {
    public ResultCallback nextCallback;

    public Schedule schedule;

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        if (result.isError) {
            nextCallback.onResult(result);
        } else {
            PB_SdModifyRsp res = (PB_SdModifyRsp) result.data;
            schedule.version = res.version;
            schedule.updatedTime = res.modify_time;
            if (schedule.relateModule == 2 || schedule.relateModule == 4) {

                // A next time present means valid, and only a last time means invalid. With
                // neither, the flag keeps its earlier value and a log line is written.
                if (res.next_schedule_time != null) {
                    schedule.valid = true;
                } else if (res.last_schedule_time != null) {
                    schedule.valid = false;
                } else {
                    AppLogger.log("ScheduleModifyCallback",
                            "response.next_schedule_time == null  ||  response.last_schedule_time == null");
                }
            }
            try {
                long localId = ScheduleDaoImpl.INSTANCE.saveTask(schedule, schedule.serverId);
                if (localId <= 0L) {
                    result.isError = true;
                }
            } catch (SQLException e) {
                AppLogger.log("ScheduleModifyCallback", Log.getStackTraceString(e));
                result.isError = true;
            }
            nextCallback.onResult(result);
        }
    }
}
