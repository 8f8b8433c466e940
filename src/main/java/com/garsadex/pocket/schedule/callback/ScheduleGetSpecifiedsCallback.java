/*
 * Handles a reply to a fetch of specific schedules by server id and returns display objects for
 * them. Returned infos are saved, and ids whose per-item state is 1 are deleted locally. The
 * schedules are then reread from the database using the ids and module 1, so the answer reflects
 * the stored rows. For a non-empty result it collects member contact and group ids, loads those
 * contacts and groups, and fills each schedule's excluded contact or group for the current user.
 * It then converts everything into ScheduleVo objects in the list of a new result. Any database
 * failure reports an SQL error and stops.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_RstCheckPidsDepartmentResult;
import com.garsadex.pocket.protobuf.PB_SdGetRsp;
import com.garsadex.pocket.roster.RosterGroupService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.proto.ScheduleTransform;
import com.garsadex.pocket.schedule.proto.ScheduleTransform.TransformListener;
import com.garsadex.pocket.schedule.service.RepeatResult;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.ScheduleVo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 批量获取日程回调
 */
public class ScheduleGetSpecifiedsCallback implements ResultCallback {
    private ResultCallback nextCallback;

    /**
     * These are the requested server ids; position i must match position i of detail_result in the
     * reply.
     */
    private List<Long> ids;

    public ScheduleGetSpecifiedsCallback(ResultCallback nextCallback, List<Long> ids) {
        this.nextCallback = nextCallback;
        this.ids = ids;
    }

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        if (result.isError) {
            nextCallback.onResult(result);
        } else {
            PB_SdGetRsp rsp = (PB_SdGetRsp) result.data;
            // 有效的行程信息(网络)
            List<Schedule> validSchedules = null;
            if (rsp.sd_infos != null) {
                // No listener is passed, so nothing is changed on each schedule after conversion
                // and before it is saved.
                validSchedules = ScheduleTransform.toScheduleList(rsp.sd_infos, (TransformListener) null);
                try {
                    ScheduleDaoImpl.INSTANCE.saveAll(validSchedules);
                } catch (SQLException e) {
                    AppLogger.log("ScheduleGetSpecifiedsCallback", Log.getStackTraceString(e));
                    CallbackUtils.sqlExceptionErrorCallback(nextCallback);
                    return;
                }
            }
            // 处理失效的行程信息
            if (rsp.detail_result != null) {
                List<Long> delServerIds = null;
                for (int i = 0; i < rsp.detail_result.size(); i++) {
                    Integer state = rsp.detail_result.get(i);
                    // State 1 marks the requested id at the same index for local deletion; for
                    // example, ids [7, 8, 9] with states [0, 1, 1] deletes 8 and 9.
                    if (state != null && state.intValue() == 1) {
                        if (delServerIds == null) {
                            delServerIds = new ArrayList<Long>(ids.size());
                        }
                        delServerIds.add(ids.get(i));
                    }
                }
                if (delServerIds != null && !delServerIds.isEmpty()) {
                    try {
                        ScheduleDaoImpl.INSTANCE.deleteByServerIds(delServerIds);
                    } catch (SQLException e) {
                        AppLogger.log("ScheduleGetSpecifiedsCallback", Log.getStackTraceString(e));
                        CallbackUtils.sqlExceptionErrorCallback(nextCallback);
                        return;
                    }
                }
            }
            // 最终返回的行程
            List<Schedule> fianlSchedules = null;
            try {
                // The returned list comes from the database rather than from the reply, selected
                // by the requested ids and module value 1.
                fianlSchedules = ScheduleDaoImpl.INSTANCE.listByServerIdsAndModule(ids, 1);
            } catch (SQLException e) {
                AppLogger.log("ScheduleGetSpecifiedsCallback", Log.getStackTraceString(e));
                CallbackUtils.sqlExceptionErrorCallback(nextCallback);
                return;
            }
            List vos = null;
            if (fianlSchedules != null && fianlSchedules.size() > 0) {
                HashSet<Long> contactIds = new HashSet<Long>();
                HashSet<Long> groupIds = new HashSet<Long>();
                ScheduleService.collectAllMemberIds(fianlSchedules, contactIds, groupIds);
                // 加载必要的显示字段
                final List<Contact> contacts = new ArrayList<Contact>();
                final List<Group> groups = new ArrayList<Group>();
                // The loaded contacts and groups are copied into the lists that toVoList reads. An
                // error from the load is passed straight on to nextCallback.
                ScheduleService.loadContactsAndGroups(contactIds, groupIds, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            nextCallback.onResult(result);
                        } else {
                            RepeatResult rst = (RepeatResult) result.data;
                            if (rst.contacts != null) {
                                contacts.addAll(rst.contacts);
                            }
                            if (rst.groups != null) {
                                groups.addAll(rst.groups);
                            }
                        }
                    }
                });

                // 处理远亲
                long pid = MoaApplication.getInstance().getCurrentUserId();
                // Each schedule gets its excluded contact or group worked out for the current user
                // before the VO conversion.
                for (Schedule s : fianlSchedules) {
                    fillFarGroupId(s, pid);
                }
                vos = ScheduleVo.toVoList(fianlSchedules, contacts.isEmpty() ? null : contacts, groups.isEmpty() ? null
                        : groups);
            }
            // vos stays null when no schedules were read, so nextCallback then receives a result
            // with a null list.
            CallbackResult rst = new CallbackResult();
            rst.list = vos;
            nextCallback.onResult(rst);
        }
    }

    /**
     * 填充远亲属性
     */
    private void fillFarGroupId(Schedule s, long pid) {
        // If the current user is a direct contact of the schedule, that user id becomes
        // excludedContactId. Otherwise, when the schedule has groups, the roster service is asked
        // which of those groups holds the user, and the reported far_gid becomes excludedGroupId.
        if (s.contactIds != null && s.contactIds.contains(pid)) {
            s.excludedContactId = pid;
        } else if (s.groupIds != null && !s.groupIds.isEmpty()) {
            List<Long> pids = new ArrayList<Long>();
            pids.add(pid);
            RosterGroupService rosterGroupService = new RosterGroupService();
            rosterGroupService.checkDepartment(new ArrayList<Long>(s.groupIds), pids, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    if (result.isError) {
                        return;
                    }
                    List<T> matchResult = result.list;
                    if (matchResult != null && matchResult.size() > 0) {
                        PB_RstCheckPidsDepartmentResult pbRst = (PB_RstCheckPidsDepartmentResult) matchResult.get(0);
                        // Only the first match is used, and only when it is for the current user
                        // and carries a far group id. An error result is ignored, which leaves
                        // excludedGroupId unset.
                        if (pbRst.pid == MoaApplication.getInstance().getCurrentUserId() && pbRst.far_gid != null) {
                            long groupId = pbRst.far_gid;
                            s.excludedGroupId = groupId;
                        }
                    }
                }
            }, false);
        }
    }

}
