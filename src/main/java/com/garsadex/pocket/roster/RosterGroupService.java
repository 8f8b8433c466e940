/*
 * Decides which of a set of departments contains a member, using local roster tables. For each of
 * the member's organization links, check climbs the department tree by parent id. It stops at a
 * listed department, a missing department, a non-positive parent, or one already visited.
 * checkDepartment runs this for a list of members and reports through the callback, on a new
 * thread or inline. checkParentDepartment does it for one member and returns null on a database
 * error.
 */
package com.garsadex.pocket.roster;

import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_RstCheckPidsDepartmentResult;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 部门归属: 成员是否在某些部门(含其下级部门)中, 按本地通讯录判断
 */
public class RosterGroupService {

    private static final String TAG = "RosterGroupService";

    /**
     * 对每个成员给出一项结果: far_gid 为 groupIds 中包含他(直接或经下级部门)的部门, 都不包含时为 null。
     * 结果在 list 中; async 为 true 且在主线程上调用时异步进行, 否则完成后才返回
     */
    public void checkDepartment(final List<Long> groupIds, final List<Long> pids, final ResultCallback callback, boolean async) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<PB_RstCheckPidsDepartmentResult> result =
                        new ResultCallback.CallbackResult<PB_RstCheckPidsDepartmentResult>();
                result.list = new ArrayList<PB_RstCheckPidsDepartmentResult>();
                try {
                    for (Long pid : pids) {
                        result.list.add(check(groupIds, pid));
                    }
                } catch (SQLException e) {
                    AppLogger.error(TAG, e);
                    result.isError = true;
                    result.errorCode = -1;
                }
                // In async mode this runs on the worker thread, not the main thread. After a SQL
                // error the list keeps the results gathered before it.
                callback.onResult(result);
            }
        };
        // Only a main-thread caller asking for async gets a new thread; any other caller runs
        // inline, so checkDepartment returns after the callback.
        if (async && Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(work, "roster-dept-check").start();
        } else {
            work.run();
        }
    }

    /**
     * 一个成员在 groupIds 中的哪个部门(直接或经下级部门); 出错时返回 null
     */
    public PB_RstCheckPidsDepartmentResult checkParentDepartment(List<Long> groupIds, long pid) {
        try {
            return check(groupIds, pid);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    private static PB_RstCheckPidsDepartmentResult check(List<Long> groupIds, long pid) throws SQLException {
        PB_RstCheckPidsDepartmentResult r = new PB_RstCheckPidsDepartmentResult();
        r.pid = pid;
        Dao<ContactGroup, Integer> dao = DaoProvider.getDao(ContactGroup.class);
        // Only Related_Organ links count; other contact-group link types are ignored.
        List<ContactGroup> relations = dao.queryBuilder().where().eq("contact_server_id", pid)
                .and().eq("type", ContactRelatedType.Related_Organ).query();
        for (ContactGroup cg : relations) {
            // A fresh visited set per starting department ends the climb if parent links loop.
            // E.g. 5→8→5: the second 5 fails seen.add.
            Set<Long> seen = new HashSet<Long>();
            long gid = cg.relatedSId;
            // The starting department is tested too, so a member placed directly in a listed
            // department matches at once.
            while (gid > 0 && seen.add(gid)) {
                // Returns on the first match: the earliest link in query order wins, and within
                // one chain the nearest listed department.
                if (groupIds.contains(gid)) {
                    r.far_gid = gid;
                    return r;
                }
                Group g = GroupManager.dao.getGroup(gid);
                // A missing department ends the climb as if at the root.
                gid = g == null ? 0 : g.pid;
            }
        }
        // No link reached a listed department, so far_gid stays unset.
        return r;
    }
}
