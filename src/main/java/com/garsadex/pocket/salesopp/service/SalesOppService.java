/*
 * Keeps t_sales_opp in step with the server and answers list and save requests. Both public
 * methods queue their work on this class's own single-thread executor. fetch is package-private
 * and runs on the calling thread. A list is built by first fetching from the server into the local
 * table, then reading back the undeleted local rows filtered by follower. mine gives the current
 * user's opportunities; otherwise it gives colleagues' opportunities visible under
 * PERMISSION_SALES_CHANGE. A save goes to the server first and is written locally only after the
 * server accepts it.
 */
package com.garsadex.pocket.salesopp.service;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.salesopp.dao.SalesOppDao;
import com.garsadex.pocket.salesopp.dao.SalesOppDaoHelper;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.subscribe.model.CdaProtobufNet;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 销售机会: 我跟进的、抄送给我(我有查看权限)的, 新建与修改. 机会存在服务端, 列表前从那里取来存入本地. 列表(SalesOpp)在 result.list.
 */
public class SalesOppService {

    private static final String TAG = "SalesOppService";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static Dao<SalesOpp, Integer> dao() throws SQLException {
        return DaoProvider.getDao(SalesOpp.class);
    }

    /**
     * Linear scan of followers. A null list counts as not following.
     */
    private static boolean follows(SalesOpp opp, long pid) {
        if (opp.followers != null) {
            for (SalesOpp.Follower f : opp.followers) {
                if (f.pid == pid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从服务端取我跟进的(mine)或 permission 让我查看的同事(members)跟进的机会存入本地(本地有的换上服务端的字段, 阶段也是); 取不到时用本地的
     */
    static void fetch(boolean mine, LegWorkPermission permission, List<Long> members) throws SQLException {
        boolean all = permission != null && permission.viewsAll();
        // There is nothing to ask for when the list is not mine, the permission does not view all,
        // and there are no members. Thanks to short-circuiting, members is read only in that last
        // case.
        if (!mine && !all && members.isEmpty()) {
            return;
        }
        // Members are sent only when neither mine nor view-all applies; otherwise null is sent.
        ResultCallback.CallbackResult<?> r = CdaProtobufNet.getSalesOpps(mine, mine || all ? null : members);
        // On error the fetch just returns, and callers go on to read the rows already stored
        // locally.
        if (r.isError) {
            AppLogger.log(TAG, "fetch: " + r.errorCode);
            return;
        }
        for (Object o : r.list) {
            SalesOpp opp = (SalesOpp) o;
            // The customer name is copied from the embedded customer so that it can be shown
            // without a local customer row. A null customer gives a null name.
            opp.custName = opp.customer == null ? null : opp.customer.name;
            SalesOppDaoHelper.prepare(opp);
            // Each opportunity is written on its own, through a one-element list.
            SalesOppDao.getInstance().batchInsertOrUpdate(Collections.singletonList(opp));
        }
    }

    /**
     * mine 为 true 时是我跟进的机会, 否则是我有查看权限的同事跟进的机会; 都不含已删除的, 新的在前. 先从服务端取来
     */
    public static void loadSalesOpps(final boolean mine, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    if (!mine) {
                        // The permission is synced from the server before it is read. This happens
                        // only for the colleagues' list.
                        LegWorkRequests.syncPermissions(PermissionType.PERMISSION_SALES_CHANGE, me);
                    }
                    // For mine, permission stays null. members(permission) is still called, but
                    // fetch ignores its result when mine is true.
                    LegWorkPermission permission = mine ? null
                            : LegWorkPermissionService.INSTANCE.getPermission(me, PermissionType.PERMISSION_SALES_CHANGE);
                    List<Long> members = LegWorkPermissionService.INSTANCE.members(permission);
                    fetch(mine, permission, members);
                    boolean all = permission != null && permission.viewsAll();
                    List<SalesOpp> list = new ArrayList<SalesOpp>();
                    // The whole undeleted table is read, newest serverId first. unpack guarantees
                    // followers is non-null, which the loop below relies on.
                    for (SalesOpp opp : dao().queryBuilder().orderBy("server_id", false).where()
                            .eq("is_delete", IsDelete.NO).query()) {
                        opp.unpack();
                        if (mine) {
                            if (follows(opp, me)) {
                                list.add(opp);
                            }
                            continue;
                        }
                        // The colleagues' list skips opportunities the user follows personally.
                        // Without a permission it ends up empty.
                        if (permission == null || follows(opp, me)) {
                            continue;
                        }
                        // Example: followers with pids 7 and 9 and members [9] make the row
                        // visible. With view-all every remaining row is visible.
                        boolean visible = all;
                        for (SalesOpp.Follower f : opp.followers) {
                            visible |= members.contains(f.pid);
                        }
                        if (visible) {
                            list.add(opp);
                        }
                    }
                    ResultCallback.CallbackResult<SalesOpp> result = new ResultCallback.CallbackResult<SalesOpp>();
                    result.list = list;
                    // The result goes straight to onResult rather than through CallbackUtils.
                    callback.onResult(result);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 新建(serverId 为0)或修改销售机会; 名称为空时回调 INVALID_PARAM, 要修改的机会不存在时回调 RECORD_DELETED.
     * 新建的机会由当前用户跟进, 编号由服务端给出; 服务端没有收下新建或修改时回调其错误码. 成功时回调 serverId(Long).
     */
    public static void save(final SalesOpp opp, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Whitespace-only content is rejected as well as null or empty content.
                if (opp.content == null || opp.content.trim().length() == 0) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    opp.content = opp.content.trim();
                    // Any serverId of 0 or below means a new opportunity, and a negative value is
                    // reset to 0 before being sent.
                    if (opp.serverId <= 0) {
                        SalesOpp.Follower me = new SalesOpp.Follower();
                        me.pid = MoaApplication.getInstance().getCurrentUserId();
                        // Any followers the caller set on a new opportunity are dropped; the
                        // current user becomes the only follower.
                        opp.followers = new ArrayList<SalesOpp.Follower>(Collections.singletonList(me));
                        opp.serverId = 0;
                        // 编号由服务端给出(同事的机会也在那里); 服务端收下却没给编号时暂用本地的下一个
                        ResultCallback.CallbackResult<?> told = CdaProtobufNet.saveSalesOpp(opp);
                        if (told.isError) {
                            CallbackUtils.errorCallback(callback, told.errorCode);
                            return;
                        }
                        SalesOpp last = dao().queryBuilder().orderBy("server_id", false).queryForFirst();
                        // Example: if the server returns no data and the highest local serverId is
                        // 41, the new one gets 42; with an empty table it gets 1. A non-null data
                        // value is cast to Long.
                        opp.serverId = told.data != null ? (Long) told.data : (last == null ? 0 : last.serverId) + 1;
                    } else if (SalesOppDao.getInstance().queryByServerId(opp.serverId) == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.RECORD_DELETED);
                        return;
                    } else {
                        ResultCallback.CallbackResult<?> told = CdaProtobufNet.saveSalesOpp(opp);
                        if (told.isError) {
                            AppLogger.log(TAG, "save " + opp.serverId + ": " + told.errorCode);
                            CallbackUtils.errorCallback(callback, told.errorCode);
                            return;
                        }
                    }
                    // Prepare packs the followers and stage. The write then either updates the
                    // local row with this serverId or creates a new one.
                    SalesOppDaoHelper.prepare(opp);
                    SalesOppDao.getInstance().batchInsertOrUpdate(Collections.singletonList(opp));
                    CallbackUtils.successCallback(callback, Long.valueOf(opp.serverId));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }
}
