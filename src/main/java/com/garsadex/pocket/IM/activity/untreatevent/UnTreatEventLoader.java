/*
 * Loads, off the main thread, the list of work items shown as untreated: legwork drafts,
 * attendance records, unfinished tasks, workflows, pending expenses and, when includeCompleted is
 * set, notifications. With includeCompleted, loadInBackground also reads completed events from
 * UnTreatEventCache and turns them into MsgItemVo. It then reconciles missions that appear in both
 * lists and deletes the reconciled missions from the cache. The returned list puts untreated items
 * first and completed ones after them. Loading also writes back: completed workflows are deleted
 * from the workflow database and stale completed events are pruned from the cache.
 */
package com.garsadex.pocket.IM.activity.untreatevent;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.IM.vo.CompleteEventVo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.expenses.dao.ExpenseDao;
import com.garsadex.pocket.expenses.service.ExpenseStats;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.vo.ExpenseLineVo;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.task.dao.TaskDaoImpl;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workattendance.dao.TwiceAttendDao;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 加载未处理事件的Loader
 */
public class UnTreatEventLoader extends AsyncTaskLoader<Object> {
    /**
     * Turns on notification items, completed workflows and the merge with cached completed events;
     * only the two-argument constructor can set it.
     */
    private boolean includeCompleted = false;

    /**
     * Created only by the two-argument constructor. loadNotifyItems uses it and is called only
     * when includeCompleted is true, which the one-argument constructor leaves false.
     */
    private NotifyService notifyService;

    public UnTreatEventLoader(Context context) {
        super(context);
    }

    public UnTreatEventLoader(Context context, boolean includeCompleted) {
        super(context);
        this.includeCompleted = includeCompleted;
        notifyService = new NotifyService();
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh load on every start, so no earlier result is reused.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        AppLogger.info("UnTreatEventLoader", "开始加载未处理工作数据：" + includeCompleted);
        List<MsgItemVo> result = new ArrayList<MsgItemVo>();

        // Reconciliation below removes entries from this list, so result is cleared and refilled
        // afterwards rather than keeping this first copy.
        List<MsgItemVo> uncompletedMsgs = loadUntreatedItems();
        result.addAll(uncompletedMsgs);

        if (includeCompleted) {

            List<MsgItemVo> completedEvents = loadCompletedItems();
            // Each untreated mission is compared with completed missions of the same sid, and one
            // side is dropped. The sids of reconciled missions are collected so that all their
            // cached mission events can be deleted after the loop. That deletion rewrites the
            // cache even when no sid was collected.
            Iterator<MsgItemVo> iter = uncompletedMsgs.iterator();
            //更新了缓存的id列表
            Set<Long> updateMsgIds = new HashSet<Long>();
            try {
                while (iter.hasNext()) {
                    MsgItemVo msgVo = iter.next();
                    // Only missions are reconciled; every other type passes through untouched.
                    if (msgVo.type == MsgItemVo.MsgType.MISSION) {
                        Iterator<MsgItemVo> completedIter = completedEvents.iterator();
                        while (completedIter.hasNext()) {
                            MsgItemVo vo = completedIter.next();
                            if (vo.type == MsgItemVo.MsgType.MISSION && msgVo.sid == vo.sid) {
                                //如果有重复的任务且未处理的没有完成id，将未处理的记录移除掉
                                if (msgVo.finishId == 0) {
                                    // An untreated mission with finishId 0 always yields to a
                                    // completed copy with the same sid.
                                    iter.remove();
                                    break;
                                }
                                //如果未处理中的完成id大于已完成的，那么丢弃已完成的数据
                                if (msgVo.finishId > vo.finishId) {
                                    // A higher untreated finishId wins; for example, untreated 5
                                    // against completed 3 drops the completed copy. Removing
                                    // through the list instead of completedIter works only because
                                    // break follows before the iterator is used again.
                                    completedEvents.remove(vo);
                                    updateMsgIds.add(vo.sid);
                                    updateMsgIds.add(msgVo.sid);
                                    break;
                                } else {
                                    //如果未处理已经更新过了。直接把已完成的删除掉
                                    if (msgVo.version > vo.version) {
                                        // With an equal or lower finishId, a higher untreated
                                        // version drops the completed copy; for example, both at
                                        // finishId 3 with versions 2 and 1. The scan continues, so
                                        // further completed copies with the same sid are checked
                                        // too.
                                        completedIter.remove();
                                        updateMsgIds.add(vo.sid);
                                        updateMsgIds.add(msgVo.sid);
                                        continue;
                                    }
                                    // Otherwise the completed copy wins and the untreated mission
                                    // is dropped.
                                    iter.remove();

                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception stops reconciliation midway; removals made so far stay, and the
                // cache update and result building still run.
                e.printStackTrace();
            }
            //同时更新缓存
            UnTreatEventCache.removeMissionEvents(getContext(), updateMsgIds);
            // Rebuilt from the reconciled lists: untreated items first, then completed ones.
            result.clear();
            result.addAll(uncompletedMsgs);
            result.addAll(completedEvents);
        }

        return result;
    }

    public List<MsgItemVo> loadWorkflowItems() {
        //流程
        List<MsgItemVo> workflowItems = new ArrayList<MsgItemVo>();
        // Untreated entities that also appear in the completed list, matched by WorkflowEntity
        // equals, are deleted by uniqueId and taskType and left out. Each entity has its own try,
        // so one failure does not stop the rest.
        List<WorkflowEntity> uncompleteEntitys = WorkflowDbHelper.getInstance().queryUntreated();
        List<WorkflowEntity> doneWorkflows = WorkflowDbHelper.getInstance().queryCompleted();
        for (WorkflowEntity entity : uncompleteEntitys) {
            try {
                if (!doneWorkflows.contains(entity)) {
                    workflowItems.add(MsgItemVo.fromWorkflow(entity, false));
                } else {
                    //如果已经完成的，删除数据库
                    WorkflowDbHelper.getInstance().delete(entity.uniqueId, entity.taskType);
                    AppLogger.info("UnTreatEventLoader", "UnTreatEventLoader repeat:" + entity.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (includeCompleted) {
            for (int i = 0; i < doneWorkflows.size(); i++) {
                MsgItemVo vo = MsgItemVo.fromWorkflow(doneWorkflows.get(i), true);
                // completed is set explicitly in addition to the true flag passed to fromWorkflow.
                vo.completed = true;
                workflowItems.add(vo);
            }
        }
        return workflowItems;
    }

    /**
     * 加载外勤草稿
     */
    public List<MsgItemVo> loadLegWorkDrafts() {
        List<MsgItemVo> legWorkItems = new ArrayList<MsgItemVo>();
        // visits is read right after getLegWorkDrafts returns, so drafts are included only if the
        // callback has already run by then. An error result leaves the list empty.
        final List<LegworkVo> visits = new ArrayList<LegworkVo>();
        //获取所有的草稿
        LegWorkService.getLegWorkDrafts(new ResultCallback() {
            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
                if (callbackResult.isError) {
                    Log.e("UnTreatEventLoader", "getLegWorkDrafts error:" + callbackResult.isError);
                } else {
                    List<T> list = (List<T>) callbackResult.data;
                    if (CollectionUtils.isNotEmpty(list)) {
                        visits.addAll((List<LegworkVo>) list);
                    }
                }
            }
        });
        for (LegworkVo vo : visits) {
            MsgItemVo msgItemVo = MsgItemVo.fromLegwork(vo);
            // Drafts for which fromLegwork returns null are skipped.
            if (msgItemVo != null) {
                legWorkItems.add(msgItemVo);
            }
        }
        return legWorkItems;
    }

    /**
     * 获取考勤
     */
    public List<MsgItemVo> loadAttendanceItems() {
        List<MsgItemVo> attendaceItems = new ArrayList<MsgItemVo>();

        WaUnNormalData amToWork = AttendanceRecordUtils.getAmToWork();
        WaUnNormalData amToWorkLoc = AttendanceRecordUtils.getAmToWorkLoc();
        WaUnNormalData pmToOff = AttendanceRecordUtils.getPmToOff();
        WaUnNormalData pmToOffLoc = AttendanceRecordUtils.getPmToOffLoc();

        // Each half-day adds at most one item, and the record from the non-Loc getter takes
        // precedence over the Loc one. The second argument tells fromAttendance which of the two
        // was used, and the third whether it is the morning. The afternoon to-work record is
        // converted separately by fromAttendanceRecord, so up to three items result.
        if (amToWork != null) {
            attendaceItems.add(MsgItemVo.fromAttendance(amToWork, true, true));
        } else if (amToWorkLoc != null) {
            attendaceItems.add(MsgItemVo.fromAttendance(amToWorkLoc, false, true));
        }

        if (pmToOff != null) {
            attendaceItems.add(MsgItemVo.fromAttendance(pmToOff, true, false));
        } else if (pmToOffLoc != null) {
            attendaceItems.add(MsgItemVo.fromAttendance(pmToOffLoc, false, false));
        }

        WaUnNormalData pmToWork = AttendanceRecordUtils.getPmToWork();
        if (pmToWork != null) {
            attendaceItems.add(MsgItemVo.fromAttendanceRecord(pmToWork));
        }
        return attendaceItems;
    }

    public List<MsgItemVo> loadTaskItems() {
        List<MsgItemVo> taskItems = new ArrayList<MsgItemVo>();

        List<Task> tasks = new TaskDaoImpl().queryUnfinishedMainTasks();
        // A null DAO result counts as no tasks, and tasks for which fromTask returns null are
        // skipped.
        if (tasks == null) {
            tasks = new ArrayList<Task>();
        }
        for (Task task : tasks) {
            MsgItemVo vo = MsgItemVo.fromTask(task);
            if (vo != null) {
                taskItems.add(vo);
            }
        }

        return taskItems;
    }

    public List<MsgItemVo> loadNotifyItems() {
        final List<MsgItemVo> notifyItems = new ArrayList<MsgItemVo>();

        // As with legwork drafts, items appear only if the callback has run before
        // queryNotifyItems returns. An error result leaves the list empty, and converted items are
        // added without a null check.
        notifyService.queryNotifyItems(-1L, -1, new ResultCallback() {
            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
                if (!callbackResult.isError) {
                    List<NotifyItem> list = (List<NotifyItem>) callbackResult.data;
                    for (NotifyItem item : list) {
                        MsgItemVo vo = MsgItemVo.fromNotifyItem(item);
                        //未处理中的消息
                        notifyItems.add(vo);
                    }
                }
            }
        }, false);


        return notifyItems;
    }

    public List<MsgItemVo> loadExpenseItems() {
        List<MsgItemVo> expenseItems = new ArrayList<MsgItemVo>();

        // Null lines count as no pending expenses.
        List<ExpenseLineVo> expenseLines = ExpenseStats.queryPendingExpenses().lines;
        if (expenseLines == null) {
            expenseLines = new ArrayList<ExpenseLineVo>();
        }

        for (ExpenseLineVo vo : expenseLines) {
            expenseItems.add(MsgItemVo.fromExpenseLine(vo));
        }
        return expenseItems;
    }


    /**
     * Sources are appended in a fixed order: legwork drafts, attendance, tasks, workflows,
     * expenses, then notifications. Any null result is replaced by an empty list. With
     * includeCompleted, the workflow part already carries completed workflows as well.
     */
    public List<MsgItemVo> loadUntreatedItems() {
        List<MsgItemVo> result = new ArrayList<MsgItemVo>();

        AppLogger.info("UnTreatEventLoader", "加载未处理数据:" + includeCompleted);
        //1. 未签退或者未签到的客户拜访
        List<MsgItemVo> legworkDraft = loadLegWorkDrafts();
        if (legworkDraft == null) {
            legworkDraft = new ArrayList<MsgItemVo>();
        }
        result.addAll(legworkDraft);
        AppLogger.info("UnTreatEventLoader", "加载未处理客户拜访数据:" + legworkDraft);

        //2. 未签退或未签到的考勤
        List<MsgItemVo> attendItems = loadAttendanceItems();
        if (attendItems == null) {
            attendItems = new ArrayList<MsgItemVo>();
        }
        result.addAll(attendItems);
        AppLogger.info("UnTreatEventLoader", "加载未处理考勤数据:" + attendItems);

        //3. 未处理的任务
        List<MsgItemVo> taskItems = loadTaskItems();
        if (taskItems == null) {
            taskItems = new ArrayList<MsgItemVo>();
        }
        result.addAll(taskItems);
        AppLogger.info("UnTreatEventLoader", "加载未处理任务数据:" + taskItems);

        //4. 未处理流程
        List<MsgItemVo> workflowpendingItems = loadWorkflowItems();
        if (workflowpendingItems == null) {
            workflowpendingItems = new ArrayList<MsgItemVo>();
        }
        result.addAll(workflowpendingItems);
        AppLogger.info("UnTreatEventLoader", "加载未处理流程数据:" + workflowpendingItems.size());

        //5. 未处理报销数据
        List<MsgItemVo> expenseItems = loadExpenseItems();
        if (expenseItems == null) {
            expenseItems = new ArrayList<MsgItemVo>();
        }
        result.addAll(expenseItems);
        AppLogger.info("UnTreatEventLoader", "加载未处理报销数据:" + expenseItems);

        if (includeCompleted) {
            //最后是通知的数据(取所有的通知)
            List<MsgItemVo> notifyItems = loadNotifyItems();
            if (notifyItems == null) {
                notifyItems = new ArrayList<MsgItemVo>();
            }
            result.addAll(notifyItems);
            AppLogger.info("UnTreatEventLoader", "加载未处理通知数据：" + notifyItems);
        }

        return result;
    }

    /**
     * 从缓存中读取已经完成的数据
     */
    public List<MsgItemVo> loadCompletedItems() {

        // Builds display items from the cached completed events and prunes entries whose source
        // record is gone, rewriting the cache on every call.
        List<MsgItemVo> result = new ArrayList<MsgItemVo>();

        AppLogger.info("UnTreatEventLoader", "加载已完成数据:" + includeCompleted);

        List<CompleteEventVo> events = UnTreatEventCache.loadCompleteEvents(getContext());
        AppLogger.info("UnTreatEventLoader", "从缓存读取已完成数据:" + events);
        //需要从缓存中删除的数据
        List<CompleteEventVo> canremove = new ArrayList<CompleteEventVo>();
        try {
            //转换为完整的数据
            for (CompleteEventVo vo : events) {
                switch (vo.msgType) {
                    case NOTIFY: {
                        //我们直接取本地的数据
                        NotifyDao dao = new NotifyDao();
                        // A notification that is missing, invalid or marked deleted is queued for
                        // removal from the cache instead of being shown.
                        Notification notification = dao.queryBySid(vo.sid);
                        if (notification == null
                                || !notification.isValid()
                                || notification.isDelete != IsDelete.NO) {
                            //可能用户删除了或者出错了...
                            canremove.add(vo);
                            continue;
                        }
                        MsgItemVo msg = MsgItemVo.fromNotification(notification);
                        msg.completed = true;
                        msg.time = vo.completeTime;
                        // Duplicates are found with MsgItemVo equals. A later cache entry replaces
                        // the earlier item in place and carries the later entry's completeTime.
                        if (!result.contains(msg)) {
                            result.add(msg);
                        } else {
                            //如果发现重复，那么替换为最新的
                            result.set(result.indexOf(msg), msg);
                        }
                        break;
                    }
                    case WA:
                        // Attendance stays only while isAttendanceDone finds its record; otherwise
                        // the entry is removed from the cache.
                        if (isAttendanceDone(vo)) {
                            MsgItemVo msg = new MsgItemVo();
                            msg.time = vo.completeTime;
                            msg.content = vo.content;
                            msg.completed = true;
                            msg.type = MsgItemVo.MsgType.WA;
                            msg.sid = vo.sid;
                            result.add(msg);
                        } else {
                            canremove.add(vo);
                        }
                        break;
                    case LEGWRK:
                        // Legwork entries carry only sid and type, with no time or content.
                        MsgItemVo msg = new MsgItemVo();
                        msg.completed = true;
                        msg.type = MsgItemVo.MsgType.LEGWRK;
                        msg.sid = vo.sid;
                        result.add(msg);
                        break;
                    case MISSION:
                        MsgItemVo mission = new MsgItemVo();
                        mission.completed = true;
                        mission.type = MsgItemVo.MsgType.MISSION;
                        mission.content = vo.content;
                        mission.time = vo.completeTime;
                        mission.sid = vo.sid;
                        // finishId is copied so that loadInBackground can compare it with the
                        // untreated copy of the mission.
                        mission.finishId = vo.finishId;
                        result.add(mission);
                        break;
                    case EXPENSES:
                        MsgItemVo exMsg = new MsgItemVo();
                        exMsg.completed = true;
                        exMsg.type = MsgItemVo.MsgType.EXPENSES;
                        exMsg.time = vo.completeTime;
                        exMsg.uniqueId = vo.uniquId;

                        // A null expense throws when createdBy is read and lands in the catch.
                        // That case, an unparsable createdBy, or an unknown contact skips the
                        // item. None of them adds to canremove, so the entry stays in the cache.
                        Expense expense = ExpenseDao.getInstance().queryByUniqueId(vo.uniquId);
                        try {
                            long uid = Long.parseLong(expense.createdBy);
                            Contact contact = ContactService.getContact(uid);
                            if (contact == null) {
                                AppLogger.info("UnTreatEventLoader", "转换报销数据报错.联系人为空:" + uid);
                                continue;
                            }

                            exMsg.content = getContext().getString(R.string.need_handle_expenses, contact.name);
                        } catch (Exception e) {
                            AppLogger.info("UnTreatEventLoader", "转换报销数据报错." + Log.getStackTraceString(e));
                            continue;
                        }

                        result.add(exMsg);
                        break;
                    default:
                        break;
                }
            }

            // Only NOTIFY and WA entries are ever pruned. The remaining list is written back even
            // if nothing changed.
            events.removeAll(canremove);

            UnTreatEventCache.saveCompleteEvents(getContext(), events);

            AppLogger.info("UnTreatEventLoader", "转换已完成数据:" + result);
        } catch (SQLException e) {
            // If a SQLException escapes the loop, the cache is not rewritten and the items built
            // so far are returned.
            e.printStackTrace();
        }

        return result;
    }

    public boolean isAttendanceDone(CompleteEventVo vo) {
        TwiceAttendItem result = null;
        try {
            result = new TwiceAttendDao().queryByServerId(vo.sid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True only when a record with this server id is found. A DAO exception counts as not
        // done, which makes loadCompletedItems drop the cached event.
        if (result != null && result.serverId == vo.sid) {
            return true;
        }
        return false;
    }
}
