/*
 * Static helpers around the local sales-opportunity and sales-stage tables. queryCount,
 * restoreSalesOpp, loadSettings and saveSalesStages queue work on one shared single-thread
 * executor, so their jobs run one at a time in submission order. queryByServerId, loadSalesOpps
 * and getSalesStages read the database on the caller's thread, and they log failures instead of
 * throwing. In every shown path the local tables change only after the CdaProtobufNet call reports
 * success.
 */
package com.garsadex.pocket.salesopp.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.salesopp.dao.SalesOppDao;
import com.garsadex.pocket.salesopp.dao.SalesOppDaoHelper;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.pojo.SalesStage;
import com.garsadex.pocket.subscribe.model.CdaProtobufNet;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 销售机会: 计数、读取、恢复, 以及企业的销售阶段设置(t_sales_stage)
 */
public class SalesOppCounter {

    private static final String TAG = "SalesOppCounter";

    /**
     * This executor is separate from the one in SalesOppService. A fetch started by queryCount can
     * therefore run at the same time as SalesOppService jobs.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 某客户未删除的销售机会数, 以 Long 回调; 先从服务端取我跟进的机会
     */
    public static void queryCount(final long customerSid, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When mine is true, fetch never reads permission or members, so the nulls are
                    // harmless. A failed fetch is only logged, and the count then comes from
                    // whatever is already stored locally.
                    SalesOppService.fetch(true, null, null);
                    CallbackUtils.successCallback(callback, Long.valueOf(SalesOppDao.getInstance().countOfCustomer(customerSid)));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 本地的销售机会, 没有或出错时为null
     */
    public static SalesOpp queryByServerId(long serverId) {
        try {
            // The returned object is already unpacked by the DAO.
            return SalesOppDao.getInstance().queryByServerId(serverId);
        } catch (SQLException e) {
            AppLogger.log(TAG, "queryByServerId: " + e);
            return null;
        }
    }

    /**
     * 确认这些销售机会在本地; 返回本地有的
     */
    public static List<SalesOpp> loadSalesOpps(Collection<Long> serverIds, boolean force) {
        // Returns a fresh empty list without touching the database, so the IN query is never built
        // from an empty set.
        if (serverIds == null || serverIds.isEmpty()) {
            return new ArrayList<SalesOpp>();
        }
        try {
            return SalesOppDao.getInstance().queryByServerIds(serverIds);
        } catch (SQLException e) {
            AppLogger.log(TAG, "loadSalesOpps: " + e);
            return new ArrayList<SalesOpp>();
        }
    }

    /**
     * 在服务端恢复企业已删除的销售机会, 跟进人换成 followers; 本地有这条时一并恢复
     */
    public static void restoreSalesOpp(final long serverId, final List<Long> followers, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The server is asked first. On an error the callback gets its code and the local
                // row is left untouched.
                ResultCallback.CallbackResult<?> restored = CdaProtobufNet.restore(CdaProtobufNet.KIND_SALES_OPP, serverId, followers);
                if (restored.isError) {
                    CallbackUtils.errorCallback(callback, restored.errorCode);
                    return;
                }
                try {
                    SalesOpp opp = SalesOppDao.getInstance().queryByServerId(serverId);
                    // With no local copy, the restore still counts as a success and reports the
                    // same serverId.
                    if (opp == null) {
                        CallbackUtils.successCallback(callback, Long.valueOf(serverId));
                        return;
                    }
                    opp.isDelete = IsDelete.NO;
                    // The local followers are replaced entirely by the given pids, and a null list
                    // leaves none. Example: [3, 8] becomes two Follower objects with pid 3 and pid
                    // 8.
                    opp.followers = new ArrayList<SalesOpp.Follower>();
                    if (followers != null) {
                        for (Long pid : followers) {
                            SalesOpp.Follower f = new SalesOpp.Follower();
                            f.pid = pid;
                            opp.followers.add(f);
                        }
                    }
                    // Packing here puts the new followers into jsonFollowers. Without it the old
                    // JSON would be written back.
                    SalesOppDaoHelper.prepare(opp);
                    List<SalesOpp> list = new ArrayList<SalesOpp>();
                    list.add(opp);
                    SalesOppDao.getInstance().batchInsertOrUpdate(list);
                    CallbackUtils.successCallback(callback, Long.valueOf(serverId));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    static Dao<SalesStage, Integer> stageDao() throws SQLException {
        return DaoProvider.getDao(SalesStage.class);
    }

    /**
     * 企业的销售阶段(未排序), 出错时为null
     */
    public static List<SalesStage> getSalesStages() {
        try {
            return stageDao().queryForAll();
        } catch (SQLException e) {
            AppLogger.log(TAG, "getSalesStages: " + e);
            return null;
        }
    }

    /**
     * 从服务端读出销售设置(销售阶段), 换下本地的, 以阶段列表回调; 网络或服务端出错时回调错误
     */
    public static void loadSettings(final LoadCallback callback) {
        // onStart runs on the caller's thread, before the job is queued.
        callback.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<?> loaded = CdaProtobufNet.getSalesStages();
                if (loaded.isError) {
                    CallbackUtils.errorCallback(callback, loaded.errorCode);
                    return;
                }
                try {
                    @SuppressWarnings("unchecked")
                    List<SalesStage> stages = (List<SalesStage>) loaded.list;
                    // The same list objects are reported after the replace, so their ids are the
                    // newly generated local ones.
                    replaceStages(stages);
                    CallbackUtils.successCallback(callback, stages);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /** 本地的销售阶段整体换成这些 */
    private static void replaceStages(List<SalesStage> stages) throws SQLException {
        Dao<SalesStage, Integer> dao = stageDao();
        // A delete builder with no where clause removes every stage row before the new ones are
        // inserted.
        dao.deleteBuilder().delete();
        for (SalesStage s : stages) {
            // The id is reset to 0 so that ORMLite generates a new id instead of reusing a server
            // or old local value.
            s.id = 0;
            dao.create(s);
        }
    }

    /**
     * 在服务端整体替换销售阶段, 成功后本地的一并替换; 阶段名为空或赢单率不在0到100之间时回调 INVALID_PARAM, 不保存;
     * 网络或服务端出错时回调错误
     */
    public static void saveSalesStages(final List<SalesStage> stages, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A single bad stage, such as percent 120 or a name of only spaces, rejects the
                // whole list before any network call. An empty list passes the check and, once the
                // server accepts it, leaves the local table empty.
                for (SalesStage s : stages) {
                    if (s.name == null || s.name.trim().length() == 0 || s.percent < 0 || s.percent > 100) {
                        CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                        return;
                    }
                }
                ResultCallback.CallbackResult<?> saved = CdaProtobufNet.saveSalesStages(stages);
                if (saved.isError) {
                    CallbackUtils.errorCallback(callback, saved.errorCode);
                    return;
                }
                try {
                    replaceStages(stages);
                    CallbackUtils.successCallback(callback, stages);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }
}
