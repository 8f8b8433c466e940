/*
 * Applies a server delete reply to the local schedule table and then forwards the original result
 * to nextCallback. When the overall result is absent or non-negative, every id in ids is removed
 * locally. When it is negative, detail_results is read as one code per id, in the same order. Only
 * the ids that the server accepted or reports as already deleted are removed. Local delete
 * failures are only logged, and nextCallback still receives the original result.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdDeleteRsp;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除日程网络回调
 */
public class ScheduleDeleteCallback extends DefaultCallback {
    public ResultCallback nextCallback;

    /**
     * These are the server ids of the schedules sent for deletion, and their order must match the
     * order of the per-item codes in the reply.
     */
    public List<Long> ids;

    final String logTag = "ScheduleDeleteCallback";

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        if (result.isError) {
            nextCallback.onResult(result);
        } else {
            PB_SdDeleteRsp res = (PB_SdDeleteRsp) result.data;
            // A negative overall result means only some items may have failed, so each item's own
            // code decides whether its row is dropped.
            if (res.result != null && res.result.intValue() < 0) {
                List<Integer> codes = res.detail_results;
                if (codes == null) {
                    // Without per-item codes, no local row is removed and the result is passed on
                    // as it came.
                    nextCallback.onResult(result);
                } else {
                    StringBuilder sb = new StringBuilder("serverIds");
                    for (Integer id : codes) {
                        if (id != null) {
                            sb.append(id).append(",");
                        }
                    }
                    AppLogger.log(logTag, sb.toString());

                    List<Long> effectiveDeleteServerIds = new ArrayList<Long>();
                    int len = codes.size();
                    if (ids != null && ids.size() != len) {
                        AppLogger.log(logTag, "error: data size not equals");
                        return;
                    }
                    // Example: ids [11, 12, 13] with codes [0, ALREADY_DELETED, some other
                    // negative code] removes 11 and 12. It keeps 13 and logs its code.
                    for (int i = 0; i < len; i++) {
                        Integer resCode = codes.get(i);
                        if (resCode == null || resCode.intValue() >= 0) {
                            effectiveDeleteServerIds.add(ids.get(i));
                        } else {
                            int errorCode = resCode.intValue();
                            if (errorCode == ErrorCodes.ALREADY_DELETED) {
                                effectiveDeleteServerIds.add(ids.get(i));
                            } else {
                                AppLogger.log(logTag, "Unknow error res = " + resCode);
                            }
                        }
                    }

                    try {
                        ScheduleDaoImpl.INSTANCE.deleteByServerIds(effectiveDeleteServerIds);
                    } catch (SQLException e) {
                        AppLogger.log(logTag, Log.getStackTraceString(e));
                    }

                    nextCallback.onResult(result);
                }
            } else {
                try {
                    ScheduleDaoImpl.INSTANCE.deleteByServerIds(ids);
                } catch (SQLException e) {
                    AppLogger.log(logTag, Log.getStackTraceString(e));
                }
                nextCallback.onResult(result);
            }
        }
    }
}
