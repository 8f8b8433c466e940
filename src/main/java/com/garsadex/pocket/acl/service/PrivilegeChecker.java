/*
 * Checks and maintains the module management privileges kept in the local t_acl table. Every read
 * goes through queryMemberIdsOrThrow, which returns a module's positive contact ids sorted and
 * without repeats; hasPrivilege also lets the enterprise admin through. syncMembers posts a
 * queryAcl request through the workflow proxy and rewrites the module's local rows to match the
 * reply, and syncPrivilege and loadPrivilegeMembers run it before they read. addPrivilegeMembers
 * posts addAcl and only reports the outcome. post reads the reply as soon as
 * ProxyRequestClient.send returns, so it only sees a reply whose callback ran by then.
 */
package com.garsadex.pocket.acl.service;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.dao.AclDao;
import com.garsadex.pocket.acl.net.AclItem;
import com.garsadex.pocket.acl.net.AclResponse;
import com.garsadex.pocket.acl.pojo.ACL;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.vo.ContactGroupInfo;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 模块管理权限检查, 数据来自本地 t_acl 表(与 AclDao 同表)
 */
public class PrivilegeChecker {

    private static final String TAG = "PrivilegeChecker";

    /**
     * 当前用户是否有该模块的管理权限: t_acl 中有当前用户的记录, 或当前用户是企业管理员.
     * 同步读库, 调用方在后台线程调用.
     */
    public static boolean hasPrivilege(PrivilegeType type) {
        // A null type counts as no privilege instead of throwing.
        if (type == null) {
            return false;
        }
        // A database error yields an empty list here, so a failed read falls through to the admin
        // check.
        if (queryMemberIds(type.moduleId).contains(MoaApplication.getInstance().getCurrentUserId())) {
            return true;
        }
        // Admin status comes from the current contact; if there is no current contact, there is no
        // privilege.
        Contact self = MoaApplication.getInstance().getCurrentContact();
        return self != null && self.pidType == PidType.ADMIN;
    }

    /**
     * 持有该模块管理权限的第一个联系人, 没有时返回null
     */
    public static Contact getPrivilegeManager(PrivilegeType type) {
        // The ids are ascending, so "first" means the lowest id that ContactService resolves to a
        // contact; ids without a contact are skipped.
        List<Long> ids = queryMemberIds(type.moduleId);
        for (Long id : ids) {
            Contact contact = ContactService.getContact(id);
            if (contact != null) {
                return contact;
            }
        }
        return null;
    }

    /**
     * 在后台线程向服务端取持有该权限的成员(存入 t_acl), 读出这些联系人, 以 ContactGroupInfo 回调
     */
    public static void loadPrivilegeMembers(final PrivilegeType type, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContactGroupInfo info = new ContactGroupInfo();
                    info.contacts = new ArrayList<Contact>();
                    // The sync runs before the read, so a successful server reply is reflected in
                    // the callback. If the request fails or the reply is unusable, syncMembers
                    // returns early and the local rows are used as they are.
                    syncMembers(type.moduleId);
                    // Ids that ContactService cannot resolve are dropped, so the contact list can
                    // be shorter than the id list.
                    for (Long id : queryMemberIdsOrThrow(type.moduleId)) {
                        Contact contact = ContactService.getContact(id);
                        if (contact != null) {
                            info.contacts.add(contact);
                        }
                    }
                    CallbackUtils.successCallback(callback, info);
                } catch (SQLException e) {
                    AppLogger.log(TAG, "db error: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        }).start();
    }

    /**
     * 先向服务端取持有者(存入 t_acl), 再同 hasPrivilege; 在后台线程调用
     */
    public static boolean syncPrivilege(PrivilegeType type) {
        // A database error during the sync is only logged, and the check then runs against
        // whatever local rows remain.
        try {
            syncMembers(type.moduleId);
        } catch (SQLException e) {
            AppLogger.log(TAG, "db error: " + e);
        }
        return hasPrivilege(type);
    }

    /**
     * 在后台线程请服务端让这些成员持有该权限(只有管理员可以); 失败时回调服务端的错误码
     */
    public static void addPrivilegeMembers(final PrivilegeType type, final List<Long> ids, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the body by concatenation, with Gson serializing the ids as an array. For
                // example, type 3 with ids [5,9] gives {"aclType":3,"memberIds":[5,9]}.
                JsonObject root = post(WorkflowUrls.appendSessionParams("acl.action?method=addAcl"),
                        "{\"aclType\":" + type.moduleId + ",\"memberIds\":" + new Gson().toJson(ids) + "}");
                // A null root covers both a failed request and an unparsable reply, and both are
                // reported as a network error.
                if (root == null) {
                    CallbackUtils.netExceptionErrorCallback(callback);
                } else if (root.has("result")) {
                    CallbackUtils.errorCallback(callback, root.get("result").getAsInt());
                } else {
                    CallbackUtils.successCallback(callback, null);
                }
            }
        }).start();
    }

    /** 发给 acl.action, 返回应答的 JSON; 请求失败或应答不是 JSON 时返回 null */
    private static JsonObject post(String urlParam, String body) {
        // url_param carries the action and session query, and post_body carries the JSON text.
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        req.url_param = urlParam;
        req.post_body = body;
        // A one-element array lets the anonymous callback hand the reply text back through a final
        // reference.
        final String[] text = new String[1];
        new ProxyRequestClient().send(req, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (!result.isError) {
                    // On error the slot stays null, which post turns into a null result.
                    text[0] = (String) result.data;
                }
            }
        });
        try {
            // A parse failure or non-object JSON throws a RuntimeException subclass, which is
            // caught below.
            return text[0] == null ? null : JsonParser.parseString(text[0]).getAsJsonObject();
        } catch (RuntimeException e) {
            AppLogger.log(TAG, "bad acl answer: " + e);
            return null;
        }
    }

    /**
     * 服务端给出的持有者写入 t_acl(多的删去, 少的补上); 服务端不管该模块或请求失败时保留本地记录
     */
    private static void syncMembers(long moduleId) throws SQLException {
        JsonObject root = post(WorkflowUrls.appendSessionParams("acl.action?method=queryAcl"), "{\"aclType\":" + moduleId + "}");
        AclResponse response;
        try {
            // Anything other than an explicit success of true leaves the local rows untouched; a
            // non-boolean success value throws and is caught below.
            if (root == null || !root.has("success") || !root.get("success").getAsBoolean()) {
                return;
            }
            response = new Gson().fromJson(root.get("data"), AclResponse.class);
        } catch (RuntimeException e) {
            AppLogger.log(TAG, "bad acl answer: " + e);
            return;
        }
        // A null response or a null items list iterates over nothing, so no rows change.
        for (AclItem item : response == null || response.items == null ? new ArrayList<AclItem>() : response.items) {
            // Only the item for the requested module is applied; other modules, or an item without
            // a member list, leave the local rows alone.
            if (item.aclType != moduleId || item.memberIds == null) {
                continue;
            }
            // Deletes the local holders that are missing from the server list, then calls
            // addIfAbsent for each server id. For example, local [1,4,7] and server [4,9] delete 1
            // and 7, then addIfAbsent runs for 4 and 9.
            for (Long id : queryMemberIdsOrThrow(moduleId)) {
                if (!item.memberIds.contains(id)) {
                    AclDao.getInstance().deleteByConAndModel(id, (int) moduleId);
                }
            }
            for (Long id : item.memberIds) {
                AclDao.getInstance().addIfAbsent(new ACL(id, moduleId));
            }
        }
    }

    /**
     * 持有某模块权限的联系人ID, 出错时返回空列表
     */
    static List<Long> queryMemberIds(long moduleId) {
        // Swallowing the exception lets hasPrivilege and getPrivilegeManager treat a database
        // error as "nobody holds it".
        try {
            return queryMemberIdsOrThrow(moduleId);
        } catch (SQLException e) {
            AppLogger.log(TAG, "db error: " + e);
            return new ArrayList<Long>();
        }
    }

    /**
     * Reads every row for the module ordered by f_con_ser_id ascending, so the returned list is
     * sorted.
     */
    static List<Long> queryMemberIdsOrThrow(long moduleId) throws SQLException {
        List<Long> ids = new ArrayList<Long>();
        Dao<ACL, Integer> dao = DaoProvider.getDao(ACL.class);
        List<ACL> rows = dao.queryBuilder().orderBy("f_con_ser_id", true).where().eq("model_id", moduleId).query();
        for (ACL acl : rows) {
            // Skips zero or negative ids and repeats; for example, rows 0, 3, 3, 8 give [3, 8].
            if (acl.conSId > 0 && !ids.contains(acl.conSId)) {
                ids.add(acl.conSId);
            }
        }
        return ids;
    }
}
