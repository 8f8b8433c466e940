/*
 * Syncs the schedules tied to one related record and builds the lists shown for it. The server
 * reply is applied first: listed server ids are deleted locally, and valid and invalid schedule
 * infos are converted, flagged and saved together. The lists are then read back from the local
 * database. Each schedule gets its attachment string parsed into attachmentVo, and each list is
 * sorted. A new ScheduleLists result is then passed to nextCallback in place of the network
 * result. Database failures are logged and leave the affected list unset, without stopping the
 * callback.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.AttachmentVO;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.protobuf.PB_SdRelateSynReq;
import com.garsadex.pocket.protobuf.PB_SdRelateSynRsp;
import com.garsadex.pocket.schedule.LastScheduleTimeComparator;
import com.garsadex.pocket.schedule.NextScheduleTimeComparator;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.proto.ScheduleTransform;
import com.garsadex.pocket.schedule.vo.ScheduleLists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 获取关联于相关模块的日程回调
 */
public class ScheduleGetCallback extends DefaultCallback {
    public ResultCallback nextCallback;

    /**
     * This is the sync request that produced the reply; its id and module select the related
     * record in the local queries.
     */
    public PB_SdRelateSynReq request;

    /**
     * This value is also used as the page size of the invalid-schedule query.
     */
    public int relateModule;

    public Iterable<Long> ids;

    final String logTag = "ScheduleGetCallback";

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        if (result.isError) {
            nextCallback.onResult(result);
        } else {
            PB_SdRelateSynRsp res = (PB_SdRelateSynRsp) result.data;
            List<Long> delServerId = res.delete_sids;
            List<PB_SdInfo> pbDataValid = res.valid_sd_infos;
            List<PB_SdInfo> pbDataInvalid = res.invalid_sd_infos;
            if (delServerId != null && delServerId.size() > 0) {
                try {
                    ScheduleDaoImpl.INSTANCE.deleteByServerIds(delServerId);
                } catch (SQLException e) {
                    AppLogger.log(logTag, Log.getStackTraceString(e));
                }
            }

            List<Schedule> validSchedules = new ArrayList<Schedule>();
            if (pbDataValid != null && pbDataValid.size() > 0) {
                for (PB_SdInfo pbInfo : pbDataValid) {
                    if (pbInfo != null) {
                        Schedule data = ScheduleTransform.toSchedule(pbInfo);
                        // Validity comes from which reply list the info arrived in, not from any
                        // field of the info itself.
                        data.valid = true;
                        validSchedules.add(data);
                    }
                }
            }

            List<Schedule> invalidSchedules = new ArrayList<Schedule>();
            if (pbDataInvalid != null && !pbDataInvalid.isEmpty()) {
                for (PB_SdInfo pbInfo : pbDataInvalid) {
                    if (pbInfo != null) {
                        Schedule data = ScheduleTransform.toSchedule(pbInfo);
                        data.valid = false;
                        invalidSchedules.add(data);
                    }
                }
            }

            // Valid and invalid schedules are saved in one call, with the valid ones first.
            List<Schedule> allSchdules = new ArrayList<Schedule>(validSchedules);
            allSchdules.addAll(invalidSchedules);
            try {
                ScheduleDaoImpl.INSTANCE.saveAll(allSchdules);
            } catch (SQLException e) {
                AppLogger.log(logTag, Log.getStackTraceString(e));
            }

            ScheduleLists lists = new ScheduleLists();
            int pageSize = relateModule;
            long excludedServerId = 0L;
            // A positive invalid_last_schedule_time skips reading the related schedules, which
            // leaves lists.schedules null. That value is then passed as the exclusion argument of
            // the invalid-schedule query; otherwise the argument is 0.
            if (request.invalid_last_schedule_time > 0) {
                excludedServerId = request.invalid_last_schedule_time;
            } else {
                try {
                    lists.schedules = ScheduleDaoImpl.INSTANCE.listByRelateServerSorted(request.id, request.module);
                    if (lists.schedules != null && !lists.schedules.isEmpty()) {
                        for (Schedule s : lists.schedules) {
                            if (s != null) {
                                attachAttachments(s);
                            }
                        }
                    }
                } catch (SQLException e) {
                    AppLogger.log(logTag, Log.getStackTraceString(e));
                }
            }

            try {
                lists.otherSchedules = ScheduleDaoImpl.INSTANCE.listInvalidByAwokeTimeExcluding(request.id, request.module,
                        excludedServerId, pageSize, ids);
                if (lists.otherSchedules != null && !lists.otherSchedules.isEmpty()) {
                    for (Schedule s : lists.otherSchedules) {
                        if (s != null) {
                            attachAttachments(s);
                        }
                    }
                }
            } catch (SQLException e) {
                AppLogger.log(logTag, Log.getStackTraceString(e));
            }

            // Related schedules are ordered by next schedule time and the other list by last
            // schedule time. A list whose query failed or was skipped stays null and is not
            // sorted.
            if (lists.schedules != null) {
                Collections.sort(lists.schedules, new NextScheduleTimeComparator());
            }
            if (lists.otherSchedules != null) {
                Collections.sort(lists.otherSchedules, new LastScheduleTimeComparator());
            }

            // A new result is sent in place of the incoming one, so nextCallback gets a
            // ScheduleLists as data rather than the protobuf reply.
            CallbackResult<ScheduleLists> finalResult = new CallbackResult<ScheduleLists>();
            finalResult.isError = false;
            finalResult.data = lists;

            nextCallback.onResult(finalResult);
        }
    }

    /**
     * Parses the schedule's attachment string into attachmentVo. A null or empty string is only
     * logged, and a null parse result leaves any existing attachmentVo in place.
     */
    private void attachAttachments(Schedule s) {
        if (s.attachments == null || s.attachments.isEmpty()) {
            AppLogger.log(logTag, "attachments is null");
            return;
        }
        AttachmentVO vo = AttachmentVO.parse(s.attachments);
        if (vo != null) {
            s.attachmentVo = vo;
        }
    }
}
