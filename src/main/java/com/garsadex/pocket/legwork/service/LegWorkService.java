/*
 * Runs the field-work (外勤) features: check-in drafts and submitted records in the local LegWork
 * table, plus settings, statistics, lists, map queries and member additions through the server.
 * Every server exchange here goes through call(), which sends a Req on the calling thread and
 * returns a result whose data is an Rsp. The asynchronous methods run that call on one
 * single-thread executor, so their tasks run one at a time in submission order. A record starts as
 * a local DRAFT with serverId 0 (addLegWork) and becomes NORMAL with the server-assigned serverId
 * once create() succeeds; later reads, edits and deletes address it by serverId. Statistics and
 * department counts wrap their callback with onMainThread, the other asynchronous methods call
 * back on the worker thread, and getLegWorkDrafts calls back on the caller's thread.
 */
package com.garsadex.pocket.legwork.service;

import android.os.Handler;
import android.os.Looper;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.legwork.request.LegworkRequest;
import com.garsadex.pocket.map.CrmMarkerVo;
import com.amap.api.maps.model.LatLng;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.db.legwork.LegWorkDbHelper;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.legwork.vo.LegWorkCCGroupLineVo;
import com.garsadex.pocket.legwork.vo.LegWrkDetailVo;
import com.garsadex.pocket.legwork.vo.LegWrkVo;
import com.garsadex.pocket.legwork.vo.LegworkStatVo;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 外勤业务: 记录交给服务端(LEGWORK_*), 本地表 t_legwork 存自己的草稿与读过的记录; 统计与他人的外勤读服务端;
 * 定位方式与回访设置是企业的, 存于服务端. 结果在后台线程回调.
 */
public class LegWorkService {

    private static final String TAG = "LegWorkService";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Package-visible, and looked up from DaoProvider on each use.
     */
    static Dao<LegWork, Integer> dao() throws SQLException {
        return DaoProvider.getDao(LegWork.class);
    }

    /**
     * 服务器时间, 签到以此为准
     */
    public static void getServerTime(final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Queued on the executor like the other tasks, so the time is read only after
                // earlier queued requests finish.
                CallbackUtils.successCallback(callback, Long.valueOf(ServerClock.getServerTime()));
            }
        });
    }

    /**
     * 读出本企业的外勤定位方式(服务端, 默认一次定位)
     */
    public static void loadLocationMode(final LoadCallback callback) {
        // onStart runs on the caller's thread before the task is queued; the result follows from
        // the worker thread.
        callback.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the full settings response and passes on only its mode.
                ResultCallback.CallbackResult<Rsp> setting = call(ActionCodes.LEGWORK_SETTING, new Req());
                if (setting.isError) {
                    CallbackUtils.errorCallback(callback, setting.errorCode);
                } else {
                    CallbackUtils.successCallback(callback, setting.data.mode);
                }
            }
        });
    }

    /**
     * 保存本企业的外勤定位方式(管理员), 只接受0(一次)和1(两次)
     */
    public static void setLocationMode(final LocationMode mode, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Rejected before any request is sent: a null mode, or a locationTime other than 0
                // or 1, gives CODE_INVALID_PARAM. For example, 2 is refused.
                if (mode == null || (mode.locationTime != 0 && mode.locationTime != 1)) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                Req req = new Req();
                req.mode = mode;
                // Only mode is set in the request, so revisit stays at 0.
                saveSetting(req, mode, callback);
            }
        });
    }

    /** 存本企业的外勤设置(管理员), 服务端接受后回调 result */
    private static void saveSetting(Req req, Object result, ResultCallback callback) {
        // result is what the caller receives on success, not the server's reply: the saved mode or
        // the revisit status.
        ResultCallback.CallbackResult<Rsp> saved = call(ActionCodes.LEGWORK_SETTING_SAVE, req);
        if (saved.isError) {
            CallbackUtils.errorCallback(callback, saved.errorCode);
        } else {
            CallbackUtils.successCallback(callback, result);
        }
    }

    /**
     * 本企业的客户回访提醒设置(服务端): 0 未开通, 1 开启, 2 关闭; 读不到时为null. 不可在主线程调用
     */
    public static Integer getRevisitSetting() {
        ResultCallback.CallbackResult<Rsp> setting = call(ActionCodes.LEGWORK_SETTING, new Req());
        // Blocks the calling thread for the round trip; any error gives null, not an error code.
        return setting.isError ? null : Integer.valueOf(setting.data.revisit);
    }

    /**
     * 修改本企业的回访提醒设置(管理员; 1 开启, 2 关闭)
     */
    public static void updateRevisitSetting(final int status, final ResultCallback callback, boolean notify) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only 1 and 2 can be set; 0 is refused here.
                if (status != 1 && status != 2) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                Req req = new Req();
                req.revisit = status;
                saveSetting(req, Integer.valueOf(status), callback);
            }
        });
    }

    /**
     * 提交外勤: 交给服务端(由它分配记录ID), 再存为已发送的正式记录; 回调新的 serverId
     */
    public static void create(final LegWork legWork, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<LegWork, Integer> dao = dao();
                    // Cleared before sending, so the request carries serverId 0, and the number
                    // used afterwards is the one the server returns.
                    legWork.serverId = 0;
                    Req req = new Req();
                    req.item = legWork;
                    ResultCallback.CallbackResult<Rsp> saved = call(ActionCodes.LEGWORK_SAVE, req);
                    if (saved.isError) {
                        CallbackUtils.errorCallback(callback, saved.errorCode);
                        return;
                    }
                    legWork.serverId = saved.data.item.serverId;
                    legWork.dataType = LegWork.DataType.NORMAL;
                    legWork.sendStatus = SendStatus.SUCCESS;
                    legWork.pack();
                    // A draft saved by addLegWork already has a local id, so its row is updated in
                    // place and turns from DRAFT into NORMAL. A record never stored locally gets a
                    // new row.
                    if (legWork.id > 0 && dao.idExists(legWork.id)) {
                        dao.update(legWork);
                    } else {
                        dao.create(legWork);
                    }
                    CallbackUtils.successCallback(callback, Long.valueOf(legWork.serverId));
                } catch (SQLException e) {
                    // Only the SQL path is logged. Server errors return before any local write, so
                    // a draft stays as it was.
                    AppLogger.log(TAG, "create: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /** 外勤请求(JSON): 各动作用到其中几项 */
    public static class Req {
        /**
         * Each action fills only the fields it needs; the rest keep their defaults of 0 or null.
         */
        public LegWork item;
        public long serverId;
        public long customerId;
        public long personSid;
        public long departmentSid;
        public long start;
        public long end;
        public long lastId;
        public int page;
        public int count;
        public String queryKey;
        /** 要加入外勤的同行人员 */
        public List<Long> pids;
        /** 要保存的定位方式与回访提醒(0 为不改) */
        public LocationMode mode;
        public int revisit;
        /** 地图模式: 可视区域的两个角, 不为null时只取位置在其间的外勤 */
        public MapPosition areaStart;
        public MapPosition areaEnd;
    }

    /** 外勤应答(JSON) */
    public static class Rsp {
        /**
         * Which fields are filled depends on the action. Here item is read for save, add-members
         * and single-record list requests, items for list queries, stat for statistics, and mode
         * and revisit for settings.
         */
        public int result;
        public LegWork item;
        public List<LegWork> items;
        public List<ComRecord> talks;
        public LegworkStatVo stat;
        public LocationMode mode;
        public int revisit;
    }

    /**
     * 在调用线程上发送一个外勤请求, 等到应答; 成功时 data 为 Rsp
     */
    @SuppressWarnings("unchecked")
    static ResultCallback.CallbackResult<Rsp> call(int action, Req req) {
        // The one-element array lets the anonymous callback hand its result back to this method.
        final ResultCallback.CallbackResult<?>[] answer = new ResultCallback.CallbackResult<?>[1];
        // The module is derived from the action code. The answer is read right after send returns,
        // so this relies on JsonRequest.send calling the callback before it returns.
        JsonRequest.send(ActionCodes.moduleOf(action), action, req, Rsp.class, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                answer[0] = result;
            }
        }, null);
        return (ResultCallback.CallbackResult<Rsp>) answer[0];
    }

    /**
     * 修改已提交的外勤: 告知服务端, 再存入本地; 服务端已没有(或不是本人的)时回调 RECORD_DELETED
     */
    public static void modify(final LegWork legWork, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Req req = new Req();
                    req.item = legWork;
                    // A record without a serverId was never accepted by the server, so it is
                    // reported as RECORD_DELETED without any request.
                    ResultCallback.CallbackResult<Rsp> saved = legWork.serverId <= 0 ? null : call(ActionCodes.LEGWORK_SAVE, req);
                    if (saved == null || saved.isError) {
                        CallbackUtils.errorCallback(callback, saved == null ? ErrorCodes.RECORD_DELETED : saved.errorCode);
                        return;
                    }
                    legWork.sendStatus = SendStatus.SUCCESS;
                    // The local write happens only after the server accepted the change.
                    LegWorkDbHelper.save(legWork);
                    CallbackUtils.successCallback(callback, Long.valueOf(legWork.serverId));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 删除外勤的告知服务端(只删本人的), 返回错误码, 成功时为0; 服务端已没有时为 RECORD_DELETED
     */
    static int deleteOnServer(long serverId) {
        Req req = new Req();
        req.serverId = serverId;
        // A serverId of 0 or less returns RECORD_DELETED without a request; otherwise the server's
        // error code is returned as is.
        return serverId <= 0 ? ErrorCodes.RECORD_DELETED : call(ActionCodes.LEGWORK_DELETE, req).errorCode;
    }

    /**
     * 删除外勤记录: 服务端与本地的, 两处都没有时回调 RECORD_DELETED
     */
    public static void deleteLegWrk(final long serverId, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int error = deleteOnServer(serverId);
                    // RECORD_DELETED from the server still lets the local copy be removed; any
                    // other error stops before the table is touched.
                    if (error != 0 && error != ErrorCodes.RECORD_DELETED) {
                        CallbackUtils.errorCallback(callback, error);
                        return;
                    }
                    Dao<LegWork, Integer> dao = dao();
                    List<LegWork> rows = dao.queryBuilder().where().eq("server_id", serverId).query();
                    // A non-zero error here can only be RECORD_DELETED. It is reported only if no
                    // local row exists either, so removing a record the server had already dropped
                    // but that was still stored locally counts as success.
                    if (error != 0 && rows.isEmpty()) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.RECORD_DELETED);
                        return;
                    }
                    dao.delete(rows);
                    CallbackUtils.successCallback(callback, Long.valueOf(serverId));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 当前用户的外勤草稿(只签到、未提交), 按签到时间由近到远; 在调用线程上同步回调 LegworkVo 列表
     */
    public static void getLegWorkDrafts(final ResultCallback callback) {
        // Runs synchronously on the caller's thread, unlike the other list methods.
        try {
            long me = MoaApplication.getInstance().getCurrentUserId();
            // created_by is stored as text, so the current user's id is compared as a string.
            List<LegWork> drafts = dao().queryBuilder().orderBy("lwtime", false).where()
                    .eq("data_type", LegWork.DataType.DRAFT).and().eq("created_by", String.valueOf(me)).query();
            // The author is looked up once, since every draft here belongs to the current user.
            Contact self = ContactService.getContact(me);
            List<LegworkVo> vos = new ArrayList<LegworkVo>();
            for (LegWork lw : drafts) {
                lw.unpack();
                vos.add(LegworkVo.fromLegWork(lw, self));
            }
            CallbackUtils.successCallback(callback, vos);
        } catch (SQLException e) {
            CallbackUtils.sqlExceptionErrorCallback(callback);
        }
    }

    /** 文本形式的人员ID, 不是数字时为0 */
    public static long parseId(String text) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while null or "abc" gives 0.
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 抄送给我(我有查看权限)的同事的外勤, 由近到远; 没有查看权限时为空. 列表(LegworkVo)在 result.list
     */
    public static void queryViewableLegworks(final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    LegWorkPermission permission = LegWorkPermissionService.INSTANCE.getPermission(me, PermissionType.PERMISSION_LEG_WRK);
                    // Reads only the local permission; nothing is synced from the server here.
                    boolean all = permission != null && permission.viewsAll();
                    List<LegworkVo> vos = new ArrayList<LegworkVo>();
                    if (permission != null) {
                        // Only locally stored NORMAL records are considered, newest first by
                        // lwtime.
                        for (LegWork lw : dao().queryBuilder().orderBy("lwtime", false).where()
                                .eq("data_type", LegWork.DataType.NORMAL).query()) {
                            long creator = parseId(lw.createdBy);
                            // A record is kept when it is not the user's own and either viewsAll()
                            // is true or memberIds holds its creator; group IDs are not consulted.
                            // For example, with memberIds [5] and viewsAll false, records by 5
                            // pass and records by 6 are skipped.
                            if (creator == me || !(all || (permission.memberIds != null && permission.memberIds.contains(creator)))) {
                                continue;
                            }
                            lw.unpack();
                            vos.add(LegworkVo.fromLegWork(lw, ContactService.getContact(creator)));
                        }
                    }
                    // The list goes straight into result.list with isError left at its default,
                    // instead of through successCallback.
                    ResultCallback.CallbackResult<LegworkVo> result = new ResultCallback.CallbackResult<LegworkVo>();
                    result.list = vos;
                    callback.onResult(result);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 统计页在回调里直接改界面: 部门与统计的结果在主线程送出 (客户的列表行等同样)
     */
    public static ResultCallback onMainThread(final ResultCallback callback) {
        // Each result, success or error, is posted to the main looper, so the wrapped callback
        // does not run on the worker thread.
        return new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }

    /**
     * 时间段内各部门我可查看的外勤数(服务端统计): 第一项为全体成员(部门ID为0), 之后是各部门(由上到下); 列表(LegWorkCCGroupLineVo)在 result.list
     */
    public static void queryDepartments(final long start, final long end, final ResultCallback uiCallback) {
        // Wrapped before queuing, so the error callbacks below also reach the UI on the main
        // thread.
        final ResultCallback callback = onMainThread(uiCallback);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResultCallback.CallbackResult<LegWorkCCGroupLineVo> result = new ResultCallback.CallbackResult<LegWorkCCGroupLineVo>();
                    List<LegWorkCCGroupLineVo> list = new ArrayList<LegWorkCCGroupLineVo>();
                    // The all-members entry comes first and is counted the same way as the
                    // departments.
                    LegWorkCCGroupLineVo all = new LegWorkCCGroupLineVo();
                    all.name = MoaApplication.getInstance().getString(R.string.all_member);
                    list.add(all);
                    // Departments come from the local group tree, depth first.
                    addDepartments(0L, list);
                    // One statistics request is sent per entry. The first failure ends the task
                    // with that error code, and no partial counts are delivered.
                    for (LegWorkCCGroupLineVo vo : list) {
                        Req req = new Req();
                        req.start = start;
                        req.end = end;
                        req.departmentSid = vo.groupId;
                        ResultCallback.CallbackResult<Rsp> counted = call(ActionCodes.LEGWORK_STATISTICS, req);
                        if (counted.isError) {
                            CallbackUtils.errorCallback(callback, counted.errorCode);
                            return;
                        }
                        vo.count = counted.data.stat.totalCount;
                    }
                    result.list = list;
                    callback.onResult(result);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /** 本地组织结构中 parent 之下的各部门, 每个部门之后是它的下级 */
    private static void addDepartments(long parent, List<LegWorkCCGroupLineVo> out) throws SQLException {
        // Pre-order walk: each group is added before its children, so a tree of A with child A1,
        // then B, gives A, A1, B. Deleted groups are kept but marked.
        for (Group g : GroupManager.dao.getChildGroups(parent)) {
            LegWorkCCGroupLineVo vo = new LegWorkCCGroupLineVo();
            vo.groupId = g.serverId;
            vo.name = g.name;
            vo.deleted = g.isDelete == IsDelete.YES;
            out.add(vo);
            addDepartments(g.serverId, out);
        }
    }

    /**
     * 当前用户对外勤记录的权限: 客户管理员为1, 其他为0
     */
    public static int getUserRight() {
        // Only the CRM management privilege is checked.
        return PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM) ? 1 : 0;
    }

    /**
     * 外勤统计(按部门筛选, departments 的第一项为0时不筛选), 以 LegworkStatVo 回调
     */
    public static void queryStatistics(final String queryKey, final long start, final long end, final List<Long> departments,
                                       final int page, final int count, final ResultCallback uiCallback) {
        // personSid 0 means the statistics are not limited to one person.
        queryPersonStatistics(queryKey, start, end, 0, departments, page, count, uiCallback);
    }

    /**
     * 某人(personSid 大于0时)或某部门(含下级)我可查看的外勤的统计(服务端), 以 LegworkStatVo 回调
     */
    public static void queryPersonStatistics(final String queryKey, final long start, final long end, final long personSid,
                                             final List<Long> departments, final int page, final int count,
                                             final ResultCallback uiCallback) {
        final ResultCallback callback = onMainThread(uiCallback);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Req req = new Req();
                req.queryKey = queryKey;
                req.start = start;
                req.end = end;
                req.personSid = personSid;
                // Only the first department is sent; a null or empty list sends 0.
                req.departmentSid = departments == null || departments.isEmpty() ? 0 : departments.get(0);
                req.page = page;
                req.count = count;
                ResultCallback.CallbackResult<Rsp> counted = call(ActionCodes.LEGWORK_STATISTICS, req);
                if (counted.isError) {
                    CallbackUtils.errorCallback(callback, counted.errorCode);
                    return;
                }
                // Names and thumb labels from local contacts overwrite the item's own; items whose
                // contact is not stored locally keep what the server sent.
                for (LegworkStatVo.StatItem item : counted.data.stat.items) {
                    Contact c = ContactService.getContact(item.contactSid);
                    if (c != null) {
                        item.name = c.name;
                        item.thumbLabel = c.thumbLabel;
                    }
                }
                CallbackUtils.successCallback(callback, counted.data.stat);
            }
        });
    }

    /**
     * 某人在时间段内我可查看的外勤(服务端), 由近到远; lastId 不为0时取该条之后的. 列表(LegworkVo)在 result.list
     */
    public static void queryPersonalLegworks(final long contactSid, final long start, final long end, final int limit,
                                             final long lastId, boolean refresh, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Req req = new Req();
                req.personSid = contactSid;
                req.start = start;
                req.end = end;
                req.count = limit;
                req.lastId = lastId;
                // Reads the server list only; nothing is written locally.
                ResultCallback.CallbackResult<Rsp> listed = call(ActionCodes.LEGWORK_LIST, req);
                if (listed.isError) {
                    CallbackUtils.errorCallback(callback, listed.errorCode);
                    return;
                }
                // Every item gets the same contact, the one whose records were requested.
                Contact contact = ContactService.getContact(contactSid);
                List<LegworkVo> vos = new ArrayList<LegworkVo>();
                for (LegWork lw : listed.data.items) {
                    vos.add(LegworkVo.fromLegWork(lw, contact));
                }
                ResultCallback.CallbackResult<LegworkVo> result = new ResultCallback.CallbackResult<LegworkVo>();
                result.list = vos;
                callback.onResult(result);
            }
        });
    }

    /**
     * 按本地记录ID读外勤(草稿或正式记录), 没有时为null
     */
    public static LegWork getLegWork(int id) throws SQLException {
        // Matches the local primary key, so drafts with serverId 0 can be found here.
        LegWork lw = dao().queryForId(id);
        if (lw != null) {
            lw.unpack();
        }
        return lw;
    }

    /**
     * 按 serverId 读已提交的外勤, 没有时为null
     */
    public static LegWork getLegWorkBySid(long serverId) throws SQLException {
        // Returns only the first match.
        LegWork lw = dao().queryBuilder().where().eq("server_id", serverId).queryForFirst();
        if (lw != null) {
            lw.unpack();
        }
        return lw;
    }

    /**
     * 给已有的外勤(serverId)加上同行签到的人员(服务端; 他们从此可查看它), 已在其中的不重复加; 外勤不存在时回调
     * RECORD_DELETED, 成功时结果的 data 为加后的人数
     */
    public static void addMembers(final long serverId, final List<Long> pids, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Req req = new Req();
                    req.serverId = serverId;
                    req.pids = pids;
                    // As in modify, a missing serverId means RECORD_DELETED without a request.
                    ResultCallback.CallbackResult<Rsp> added = serverId <= 0 ? null : call(ActionCodes.LEGWORK_ADD_MEMBERS, req);
                    if (added == null || added.isError) {
                        CallbackUtils.errorCallback(callback, added == null ? ErrorCodes.RECORD_DELETED : added.errorCode);
                        return;
                    }
                    // The server's updated record is saved locally, and the count returned is the
                    // size of its member list.
                    LegWorkDbHelper.save(added.data.item);
                    CallbackUtils.successCallback(callback, Integer.valueOf(added.data.item.members.size()));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 地图模式: 时间段内位置落在请求的两个角之间、我可查看的外勤 (服务端; contactId 为 -1 时不限人员), 结果的 data 为
     * 标记列表 (List&lt;CrmMarkerVo&gt;)
     */
    public static void queryMapLegworks(final LegworkRequest request, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Req req = new Req();
                // A contactId of 0 or less, such as -1, is sent as 0.
                req.personSid = request.contactId > 0 ? request.contactId : 0;
                req.start = request.startTime;
                // An endTime of 0 or less means no upper bound.
                req.end = request.endTime > 0 ? request.endTime : Long.MAX_VALUE;
                // Missing corner coordinates become 0.
                req.areaStart = new MapPosition(value(request.start.lat), value(request.start.lon), null);
                req.areaEnd = new MapPosition(value(request.end.lat), value(request.end.lon), null);
                // No page limit: all matching records are requested at once.
                req.count = Integer.MAX_VALUE;
                ResultCallback.CallbackResult<Rsp> listed = call(ActionCodes.LEGWORK_LIST, req);
                if (listed.isError) {
                    CallbackUtils.errorCallback(callback, listed.errorCode);
                    return;
                }
                try {
                    List<CrmMarkerVo> markers = new ArrayList<CrmMarkerVo>();
                    for (LegWork lw : listed.data.items) {
                        CrmMarkerVo vo = new CrmMarkerVo();
                        vo.latLng = new LatLng(lw.mapPosition.lat, lw.mapPosition.lon);
                        vo.legworkId = lw.serverId;
                        vo.time = lw.lwtime;
                        vo.contact = ContactService.getContact(parseId(lw.createdBy));
                        // The local customer's name wins; without one, the name stored on the
                        // record is used.
                        Customer customer = CustomerDaoImpl.dao.queryByServerId(lw.customerId);
                        vo.customerName = customer == null ? lw.customerName : customer.name;
                        // Without a local customer, a marker is flagged deleted only when the
                        // record has a customerId above 0 and no stored name; for example,
                        // customerId 12 with customerName null gives true. With a local customer,
                        // its isDelete flag decides.
                        vo.customerDeleted = customer == null ? lw.customerId > 0 && lw.customerName == null : customer.isDelete == IsDelete.YES;
                        markers.add(vo);
                    }
                    CallbackUtils.successCallback(callback, markers);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    private static double value(Double d) {
        return d == null ? 0 : d;
    }

    /**
     * 外勤详情(LegWrkDetailVo): 先送本地存的(LOCALE, 没有时 data 为null), 再送服务端的(NET, 存入本地);
     * 服务端已没有时删去本地的并回调 RECORD_DELETED, 无权查看时回调服务端的错误码
     */
    public static void getLegWrkDetail(final long serverId, final DataCallback callback, final boolean cacheOnly) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // One callback is made per ResultSource value, in the enum's declaration order.
                // Only the NET pass calls the server, and the local row is read again on each
                // pass.
                for (DataCallback.ResultSource source : DataCallback.ResultSource.values()) {
                    DataCallback.DataResult<LegWrkDetailVo> result = new DataCallback.DataResult<LegWrkDetailVo>();
                    result.source = source;
                    result.cacheOnly = cacheOnly;
                    try {
                        // A serverId of 0 or less skips the local lookup.
                        LegWork lw = serverId > 0 ? getLegWorkBySid(serverId) : null;
                        if (source == DataCallback.ResultSource.NET) {
                            Req req = new Req();
                            req.serverId = serverId;
                            ResultCallback.CallbackResult<Rsp> fetched = call(ActionCodes.LEGWORK_LIST, req);
                            // A server RECORD_DELETED also removes the local copy, so later LOCALE
                            // reads find nothing.
                            if (fetched.errorCode == ErrorCodes.RECORD_DELETED && lw != null) {
                                dao().delete(lw);
                            }
                            // Any server error clears lw, so the NET result carries no data even
                            // when a local copy exists.
                            lw = fetched.isError ? null : fetched.data.item;
                            result.isError = fetched.isError;
                            result.errorCode = fetched.errorCode;
                            if (lw != null) {
                                LegWorkDbHelper.save(lw);
                            }
                        }
                        if (lw != null) {
                            LegWrkDetailVo detail = new LegWrkDetailVo();
                            detail.legWrk = LegWrkVo.fromLegWork(lw);
                            result.data = detail;
                        }
                    } catch (SQLException e) {
                        // An SQL error is reported for that pass only; the loop goes on to the
                        // next source.
                        result.isError = true;
                        result.errorCode = CallbackUtils.CODE_SQL;
                    }
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 签到: 存为本人的外勤草稿(待签退后提交). 没有位置时回调 INVALID_PARAM; 成功时回调本地记录ID.
     */
    public static void addLegWork(final LegWork legWork, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A check-in without a position is refused before anything is stored.
                if (legWork == null || legWork.mapPosition == null) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    // Always stored as a local DRAFT with serverId 0; nothing is sent to the
                    // server until create().
                    legWork.dataType = LegWork.DataType.DRAFT;
                    legWork.serverId = 0;
                    legWork.pack();
                    dao().create(legWork);
                    // ORMLite fills in the generated id during create; that id is the key later
                    // used to find the draft.
                    CallbackUtils.successCallback(callback, Integer.valueOf(legWork.id));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }
}
