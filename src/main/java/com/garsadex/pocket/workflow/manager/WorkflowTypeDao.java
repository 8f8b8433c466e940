/*
 * Keeps a local ORMLite table of workflow types split by a type column, and refreshes it from the
 * server. syncFromServer starts one background thread per type. Each thread sends a proxy request,
 * parses processList with parseTypes, replaces that type's rows in one batch with replaceType, and
 * may then broadcast whether the table changed. Readers query by type ordered by sortNo.
 */
package com.garsadex.pocket.workflow.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.http.WorkflowCallback;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 流程类型的本地表及与服务端的同步。
 * 类型 "manager"：管理员可管理的全部流程（loadAllProcessesForPhone）；
 * 类型 "apply"：当前用户可发起的流程（loadUserPermProcesses）。
 */
public class WorkflowTypeDao {
    private static final String TAG = "WorkflowTypeDao";
    public static final String TYPE_MANAGER = "manager";
    public static final String TYPE_APPLY = "apply";

    private static WorkflowTypeDao instance;

    public static synchronized WorkflowTypeDao getInstance() {
        if (instance == null) {
            instance = new WorkflowTypeDao();
        }
        return instance;
    }

    private Dao<WorkflowTypeEntity, Integer> dao() throws SQLException {
        return DaoProvider.getDao(WorkflowTypeEntity.class);
    }

    /**
     * Results come back in ascending sortNo, the order replaceType assigns from the server list.
     */
    public List<WorkflowTypeEntity> queryByType(String type) throws SQLException {
        return dao().queryBuilder().orderBy("sortNo", true).where().eq("type", type).query();
    }

    public List<WorkflowTypeEntity> queryWorkflowTypes(String processTypeId, String type) throws SQLException {
        return dao().queryBuilder().orderBy("sortNo", true).where().eq("processTypeId", processTypeId).and()
                .eq("type", type).query();
    }

    public int updateStatus(String type, int status) throws SQLException {
        UpdateBuilder<WorkflowTypeEntity, Integer> ub = dao().updateBuilder();
        ub.updateColumnValue("status", status);
        ub.where().eq("type", type);
        return ub.update();
    }

    public int deleteByType(String type) throws SQLException {
        DeleteBuilder<WorkflowTypeEntity, Integer> db = dao().deleteBuilder();
        db.where().eq("type", type);
        return db.delete();
    }

    /**
     * 用服务端返回的列表替换某一类型的本地数据
     * 
     * @return 是否写入成功
     */
    boolean replaceType(final String type, final List<WorkflowTypeEntity> list) throws SQLException {
        // Runs as one batch: the type's old rows are deleted before the new ones are inserted, and
        // rows of the other type are untouched. Any failure inside the batch is rethrown as
        // SQLException, so the method either returns true or throws.
        final Dao<WorkflowTypeEntity, Integer> dao = dao();
        try {
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    deleteByType(type);
                    int sortNo = 0;
                    for (WorkflowTypeEntity entity : list) {
                        entity.type = type;
                        // A sortNo of 0 counts as unset and is replaced by the entity's list
                        // position; for sortNo values 0, 5, 0 the stored values are 0, 5, 2. The
                        // counter advances for every entity, including ones that kept their own
                        // sortNo.
                        if (entity.sortNo == 0) {
                            entity.sortNo = sortNo;
                        }
                        if (entity.status == null) {
                            entity.status = 0;
                        }
                        sortNo++;
                        dao.create(entity);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new SQLException(e);
        }
        return true;
    }

    /**
     * 从服务端拉取两类流程类型并写入本地；每类完成后发送广播 action_pull_workflow_type_table，
     * extra_workflow_type_table_update 表示本地表是否已更新。
     * 
     * @param maxRecord 最多拉取的条数
     * @param notify 是否发送广播
     */
    public void syncFromServer(int maxRecord, final boolean notify) {
        // The two types are fetched on separate threads, so their writes and broadcasts may finish
        // in either order; with notify set, one call produces two broadcasts.
        fetch(WorkflowUrls.getAllProcessesUrl(), TYPE_MANAGER, maxRecord, notify);
        fetch(WorkflowUrls.getUserPermProcessesUrl(), TYPE_APPLY, maxRecord, notify);
    }

    private void fetch(final String url, final String type, final int maxRecord, final boolean notify) {
        // With no URL for this type, a not-updated result is broadcast at once and no thread
        // starts.
        if (TextUtils.isEmpty(url)) {
            sendResult(notify, false);
            return;
        }
        new Thread("WorkflowTypeDao." + type) {
            @Override
            public void run() {
                PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
                // The proxy takes the URL without its base part, with paging appended: firstRecord
                // is always 0 and maxRecord is the caller's limit.
                req.url_param = url.replace(JsonArrayHelper.getBaseUrl(), "") + "&firstRecord=0&maxRecord=" + maxRecord;
                WorkflowCallback callback = new WorkflowCallback();
                new ProxyRequestClient().send(req, callback);
                boolean updated = false;
                try {
                    // callback.result is read as soon as send returns; a null or unusable result
                    // leaves updated false, and parse or database errors are logged and also leave
                    // it false.
                    List<WorkflowTypeEntity> list = parseTypes(callback.result);
                    if (list != null) {
                        updated = replaceType(type, list);
                    }
                } catch (Exception e) {
                    AppLogger.error("[WorkflowTypeDao.fetch]" + type, e);
                }
                // When notify is set, a result is broadcast after every attempt, successful or
                // not.
                sendResult(notify, updated);
            }
        }.start();
    }

    /**
     * 解析 {"success":true,"data":{"processList":[...]}}；失败返回null
     */
    static List<WorkflowTypeEntity> parseTypes(String result) {
        // Returns null when the text is empty, success is missing or false, data is missing, or
        // processList is not an array; malformed JSON or a non-object root throws instead, which
        // fetch catches.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        JsonObject root = new JsonParser().parse(result).getAsJsonObject();
        if (!root.has("success") || !root.get("success").getAsBoolean() || !root.has("data")) {
            return null;
        }
        JsonElement list = root.getAsJsonObject("data").get("processList");
        if (list == null || !list.isJsonArray()) {
            return null;
        }
        return new Gson().fromJson(list, new TypeToken<List<WorkflowTypeEntity>>() {
        }.getType());
    }

    private void sendResult(boolean notify, boolean updated) {
        if (!notify) {
            return;
        }
        Intent intent = new Intent("action_pull_workflow_type_table");
        intent.putExtra("extra_workflow_type_table_update", updated);
        // Limits the broadcast to receivers in this application's package.
        intent.setPackage(MoaApplication.getInstance().getPackageName());
        MoaApplication.getInstance().sendBroadcast(intent);
    }
}
