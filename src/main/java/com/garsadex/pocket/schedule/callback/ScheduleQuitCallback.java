/*
 * Wraps another callback so that a successful quit first marks the given schedules as quit in the
 * local database and then passes the same result on, while an error result is passed on untouched.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;

import java.sql.SQLException;
import java.util.List;

/**
 * 退出回调
 */
public class ScheduleQuitCallback implements ResultCallback {

    private ResultCallback callback;
    private List<Long> scheduleIds;

    public ScheduleQuitCallback(ResultCallback callback, List<Long> scheduleIds) {
        this.callback = callback;
        this.scheduleIds = scheduleIds;
    }

    @Override
    public <T> void onResult(ResultCallback.CallbackResult<T> result) {
        if (result.isError) {
            // 如果失败,直接回调
            callback.onResult(result);
        } else {
            // 本地更新日程退出状态为已退出
            if (scheduleIds != null) {
                try {
                    // Writes quit status 1 for every listed id; a database failure is only logged,
                    // so the local state may stay unchanged.
                    ScheduleDaoImpl.INSTANCE.updateQuitStatus(scheduleIds, 1);
                } catch (SQLException e) {
                    AppLogger.error("ScheduleQuitCallback", Log.getStackTraceString(e));
                }
            }
            // Runs even when the local update failed, so the caller still sees the server's
            // success.
            callback.onResult(result);
        }
    }
}
