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
import com.garsadex.pocket.salesopp.dao.SalesOppDao;
import com.garsadex.pocket.salesopp.dao.SalesOppDaoHelper;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 销售机会的本地读写: 我跟进的、抄送给我(我有查看权限)的, 新建与修改. 列表(SalesOpp)在 result.list.
 */
public class SalesOppService {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static Dao<SalesOpp, Integer> dao() throws SQLException {
        return DaoProvider.getDao(SalesOpp.class);
    }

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
     * mine 为 true 时是我跟进的机会, 否则是我有查看权限的同事跟进的机会; 都不含已删除的, 新的在前
     */
    public static void loadSalesOpps(final boolean mine, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    LegWorkPermission permission = mine ? null
                            : LegWorkPermissionService.INSTANCE.getPermission(me, PermissionType.PERMISSION_SALES_CHANGE);
                    boolean all = permission != null && permission.viewsAll();
                    List<SalesOpp> list = new ArrayList<SalesOpp>();
                    for (SalesOpp opp : dao().queryBuilder().orderBy("server_id", false).where()
                            .eq("is_delete", IsDelete.NO).query()) {
                        opp.unpack();
                        if (mine) {
                            if (follows(opp, me)) {
                                list.add(opp);
                            }
                            continue;
                        }
                        if (permission == null || follows(opp, me)) {
                            continue;
                        }
                        boolean visible = all;
                        for (SalesOpp.Follower f : opp.followers) {
                            visible |= permission.memberIds != null && permission.memberIds.contains(f.pid);
                        }
                        if (visible) {
                            list.add(opp);
                        }
                    }
                    ResultCallback.CallbackResult<SalesOpp> result = new ResultCallback.CallbackResult<SalesOpp>();
                    result.list = list;
                    callback.onResult(result);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 新建(serverId 为0)或修改销售机会; 名称为空时回调 INVALID_PARAM, 要修改的机会不存在时回调 RECORD_DELETED.
     * 新建的机会由当前用户跟进. 成功时回调 serverId(Long).
     */
    public static void save(final SalesOpp opp, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (opp.content == null || opp.content.trim().length() == 0) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    opp.content = opp.content.trim();
                    if (opp.serverId <= 0) {
                        SalesOpp last = dao().queryBuilder().orderBy("server_id", false).queryForFirst();
                        opp.serverId = (last == null ? 0 : last.serverId) + 1;
                        SalesOpp.Follower me = new SalesOpp.Follower();
                        me.pid = MoaApplication.getInstance().getCurrentUserId();
                        opp.followers = new ArrayList<SalesOpp.Follower>(Collections.singletonList(me));
                    } else if (SalesOppDao.getInstance().queryByServerId(opp.serverId) == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.RECORD_DELETED);
                        return;
                    }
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
