/*
 * Answers an acl-type query on a new background thread by reading the holders from the local t_acl
 * table through PrivilegeChecker. The result is wrapped as a single-item AclResponse and delivered
 * through CallbackUtils; a database error becomes the SQL error callback. hasPendingApply returns
 * a constant false.
 */
package com.garsadex.pocket.acl.service;

import com.garsadex.pocket.acl.net.AclItem;
import com.garsadex.pocket.acl.net.AclResponse;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 按权限类型(模块ID, 如短信群发 27)查询持有权限的成员
 */
public class AclChecker {

    /**
     * 回调 AclResponse, items 中只有所查询类型的一项
     */
    public void queryAcl(final int aclType, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AclItem item = new AclItem();
                    item.aclType = aclType;
                    // Reads local rows only, with no server sync, so the result reflects whatever
                    // t_acl last held. The ids come back sorted ascending and without repeats.
                    item.memberIds = PrivilegeChecker.queryMemberIdsOrThrow(aclType);
                    AclResponse response = new AclResponse();
                    response.items = new ArrayList<AclItem>();
                    response.items.add(item);
                    CallbackUtils.successCallback(callback, response);
                } catch (SQLException e) {
                    AppLogger.log("AclChecker", "db error: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        }).start();
    }

    /**
     * 是否有尚未处理的权限申请. 本机不保存申请记录(申请以审批单提交, 调用方另查审批单), 故总为false.
     */
    public boolean hasPendingApply() {
        return false;
    }
}
