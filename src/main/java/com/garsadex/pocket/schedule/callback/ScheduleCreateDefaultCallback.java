/*
 * Handles a successful create reply by copying the version, id, creation time, quit status and
 * valid flag onto the pending schedule and recording the current user as its creator. It then
 * saves the schedule locally and forwards the result to nextCallback. Both public fields must be
 * set first. If the save throws, or returns a local id of 0 or less, the forwarded result is
 * marked as an error.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;

import java.sql.SQLException;

/**
 * 日程创建网络处理回调--更换能标准接口的回调类
 */
public class ScheduleCreateDefaultCallback extends DefaultCallback {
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
            if (schedule.relateModule == 1) {
                // Only relateModule 1 takes the schedule times, and a missing time is stored as 0
                // instead of keeping the earlier value.
                schedule.lastScheduleTime = (res.last_schedule_time != null ? res.last_schedule_time : 0);
                schedule.nextScheduleTime = (res.next_schedule_time != null ? res.next_schedule_time : 0);
            }

            if (res.quit_status != null) {
                schedule.quitStatus = res.quit_status;
            }
            // A null valid in the reply counts as false, so the flag is true only when the server
            // sends true.
            schedule.valid = ((res.valid != null && res.valid) ? true : false);
            // The creator is stored as the decimal text of the current user id; for example, user
            // 1007 becomes "1007".
            schedule.createdBy = "" + MoaApplication.getInstance().getCurrentUserId();
            try {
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
