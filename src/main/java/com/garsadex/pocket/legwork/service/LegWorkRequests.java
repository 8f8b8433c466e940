/*
 * Connects the server's permission lists with the local LegWorkPermissionService copy. Loads ask
 * the server first and then read back from the local table, so the callback's data comes from the
 * local table even when the server call failed. Saves go to the server first and touch the local
 * table only when the server accepted them. The asynchronous methods run on one single-thread
 * executor, so their tasks run one at a time in submission order, and they report through the
 * given callbacks from that worker thread.
 */
package com.garsadex.pocket.legwork.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 查看权限的读取与修改(管理员设置谁可以查看谁): 名单存于服务端(srv.action?method=loadPermissions/savePermissions),
 * 本地 LegWorkPermissionService 存其副本
 */
public class LegWorkRequests {

    /**
     * This executor is separate from LegWorkService's, so tasks here can run at the same time as
     * tasks there.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 某类数据上的全部查看权限, 以 List&lt;LegWorkPermission&gt; 回调(来源 NET)
     */
    public static void loadPermissions(final DataCallback callback, final PermissionType type, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DataCallback.DataResult<List<LegWorkPermission>> result = new DataCallback.DataResult<List<LegWorkPermission>>();
                result.source = DataCallback.ResultSource.NET;
                try {
                    // A failed sync leaves the local rows as they were, and the data reported is
                    // still the local list, marked as an error with the server's code.
                    ExpenseNetService.Result r = syncPermissions(type, null);
                    result.isError = !r.success;
                    result.errorCode = r.errorCode;
                    result.data = LegWorkPermissionService.INSTANCE.getPermissions(type);
                } catch (SQLException e) {
                    result.isError = true;
                    result.errorCode = CallbackUtils.CODE_SQL;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 从服务端取某类的权限(contactId 不为null时只取此人的), 替换本地的同类(此人的)记录; 取不到时本地不动.
     * 同步调用, 不可在主线程调用
     */
    public static ExpenseNetService.Result syncPermissions(PermissionType type, Long contactId) throws SQLException {
        JsonObject body = new JsonObject();
        body.addProperty("type", type.name());
        if (contactId != null) {
            body.addProperty("contactId", contactId);
        }
        ExpenseNetService.Result r = ExpenseNetService.call("loadPermissions", body);
        // On failure nothing local is changed, and the server result is returned as is.
        if (r.success) {
            LegWorkPermissionService service = LegWorkPermissionService.INSTANCE;
            // With contactId null, every local row of the type is removed; otherwise only that
            // contact's row is. For example, contactId 7 removes the row for 7 and keeps the
            // others before the server's entries are written.
            for (LegWorkPermission p : service.getPermissions(type)) {
                if (contactId == null || contactId == p.contactId) {
                    service.deletePermission(p.contactId, type);
                }
            }
            for (LegWorkPermission p : new Gson().fromJson(r.data, LegWorkPermission[].class)) {
                // The type is set from the request so that savePermission's delete and the stored
                // row both use the enum name.
                p.type = type.name();
                service.savePermission(p);
            }
        }
        return r;
    }

    /**
     * 增加、修改或删除一些人的查看权限: 增加和修改时整条替换, 删除时去掉这些人的权限
     */
    public static void savePermissions(final List<LegWorkPermission> permissions, final ContactOperationOptions operation,
                                       final PermissionType type, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject body = new JsonObject();
                    body.addProperty("type", type.name());
                    body.addProperty("operation", operation.name());
                    body.add("permissions", new Gson().toJsonTree(permissions));
                    ExpenseNetService.Result r = ExpenseNetService.call("savePermissions", body);
                    // On server failure the local table is left unchanged and no success is
                    // reported.
                    if (!r.success) {
                        CallbackUtils.errorCallback(callback, r.errorCode);
                        return;
                    }
                    for (LegWorkPermission p : permissions) {
                        // Sets the type on the caller's own objects, which are also what the
                        // success callback returns.
                        p.type = type.name();
                        // TYPE_DEL removes the contact's row; every other operation replaces the
                        // row whole.
                        if (operation == ContactOperationOptions.TYPE_DEL) {
                            LegWorkPermissionService.INSTANCE.deletePermission(p.contactId, type);
                        } else {
                            LegWorkPermissionService.INSTANCE.savePermission(p);
                        }
                    }
                    CallbackUtils.successCallback(callback, permissions);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 设定持有某类权限的人: contactIds 中没有记录的补上空权限, 不在其中的去掉
     */
    public static void updatePermission(final List<Long> contactIds, ContactOperationOptions operation,
                                        final PermissionType type, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Works only on the local table; no server call is made. Example: local
                    // holders 1 and 2, contactIds [2, 3]. The row for 1 is deleted, 2 keeps its
                    // lists, and 3 gets a new row with empty member and group lists.
                    LegWorkPermissionService service = LegWorkPermissionService.INSTANCE;
                    for (LegWorkPermission p : service.getPermissions(type)) {
                        if (!contactIds.contains(p.contactId)) {
                            service.deletePermission(p.contactId, type);
                        }
                    }
                    for (Long id : contactIds) {
                        if (service.getPermission(id, type) == null) {
                            LegWorkPermission p = new LegWorkPermission();
                            p.contactId = id;
                            p.type = type.name();
                            p.memberIds = new ArrayList<Long>();
                            p.groupIds = new ArrayList<Long>();
                            service.savePermission(p);
                        }
                    }
                    CallbackUtils.successCallback(callback, contactIds);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }
}
