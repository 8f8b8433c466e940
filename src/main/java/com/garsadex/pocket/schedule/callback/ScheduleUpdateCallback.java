/*
 * Handles the server's reply to a schedule change by copying the returned version, times, quit
 * status and validity onto the schedule held by this callback, saving it locally and then handing
 * the result to the wrapped callback. The caller must set the public fields before the reply
 * arrives, and errors pass straight through.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdModifyRsp;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;

import java.sql.SQLException;

/**
 * 行程修改回调
 */
public class ScheduleUpdateCallback extends DefaultCallback {
    /**
     * Must be non-null before onResult runs, as both branches call it.
     */
    public ResultCallback callback;
    public Schedule schedule;
    public long scheduleId;

    @Override
    public <T> void onResult(ResultCallback.CallbackResult<T> result) {

        if (result.isError) {
            callback.onResult(result);
        } else {
            // Assumes every successful result carries this response type.
            PB_SdModifyRsp rsp = (PB_SdModifyRsp) result.data;
            try {
                Schedule schedule = this.schedule;
                schedule.version = rsp.version;
                schedule.updatedTime = rsp.modify_time;
                // Only schedules with relateModule 1 take the last and next times, and a null
                // field keeps the stored value.
                if (schedule.relateModule == 1) {
                    if (rsp.last_schedule_time != null) {
                        schedule.lastScheduleTime = rsp.last_schedule_time;
                    }

                    if (rsp.next_schedule_time != null) {
                        schedule.nextScheduleTime = rsp.next_schedule_time;
                    }
                }
                if (rsp.quit_status != null)
                    schedule.quitStatus = rsp.quit_status;
                // A missing flag counts as invalid: null or false both give false.
                schedule.valid = (rsp.valid != null && rsp.valid) ? true : false;
                // Saved under the schedule's serverId.
                ScheduleDaoImpl.INSTANCE.saveTask(schedule, schedule.serverId);
                callback.onResult(result);
            } catch (SQLException e) {
                AppLogger.error("ScheduleModifyCallback", Log.getStackTraceString(e));
                // The caller then gets an error result instead of the success.
                CallbackUtils.sqlExceptionErrorCallback(callback);
            }

        }

    }

}
