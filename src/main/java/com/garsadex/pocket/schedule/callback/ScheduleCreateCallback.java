/*
 * Finishes a schedule-create request once the server has answered. It copies the server-assigned
 * version, id and creation time into the pending schedule, saves the schedule locally, and hands
 * the outcome to nextCallback. Both public fields must be set before onResult runs. For schedules
 * with relateModule 2 or 4 it also takes the server's awoke and schedule times and derives the
 * valid flag from them. A failed save, or a local id of 0 or less, turns the same result into an
 * error before it is forwarded.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;

import java.sql.SQLException;

/**
 * 日程创建网络处理回调
 */
public class ScheduleCreateCallback extends DefaultCallback {
    public ResultCallback nextCallback;

    public Schedule schedule;

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        if (result.isError) {
            nextCallback.onResult(result);
        } else {
            PB_SdCreateRsp res = (PB_SdCreateRsp) result.data;
            schedule.version = res.version;
            schedule.serverId = res.id;

            schedule.createdTime = res.create_time;
            if (schedule.relateModule == 2 || schedule.relateModule == 4) {

                if (res.last_awoke_time != null) {
                    schedule.lastAwokeTime = res.last_awoke_time;
                }

                if (res.last_schedule_time != null) {
                    schedule.lastScheduleTime = res.last_schedule_time;
                }

                if (res.next_schedule_time != null) {
                    schedule.nextScheduleTime = res.next_schedule_time;
                }

                // The valid flag follows the schedule times: a next time means the schedule is
                // still upcoming (true), and only a last time means it has ended (false). When
                // both are null the flag keeps its earlier value and only a log line is written.
                if (res.next_schedule_time != null) {
                    schedule.valid = true;
                } else if (res.last_schedule_time != null) {
                    schedule.valid = false;
                } else {
                    AppLogger.log("ScheduleCreateCallback",
                            "response.next_schedule_time == null  &&  response.last_schedule_time == null");
                }
            }

            try {
                // The server id is passed along with the schedule, and a returned local id of 0 or
                // less is treated the same as a failed insert.
                long localId = ScheduleDaoImpl.INSTANCE.saveTask(schedule, schedule.serverId);
                if (localId <= 0L) {
                    result.isError = true;
                    nextCallback.onResult(result);
                } else {
                    nextCallback.onResult(result);
                }
            } catch (SQLException e) {
                AppLogger.log("ScheduleCreateCallback", Log.getStackTraceString(e));
                result.isError = true;
                nextCallback.onResult(result);
            }
        }
    }
}
