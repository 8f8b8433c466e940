/*
 * Keeps the local table of cloud entries, which are files and folders. Each entry has a server id
 * that is 0 until uploaded and a parent_id holding the containing folder's server id. Whole-row
 * writes first pass through CloudDaoUtils.saveAttachment and stamp the current user and client
 * device, and row reads pass through loadAttachment so callers get the attachment object back.
 * Deleting a folder by server id walks its children, asks the server to delete uploaded files and
 * removes local rows. The list operations wrap per-item calls in BatchTaskOptimizer and ORMLite's
 * callBatchTasks, and each query built here starts from WhereHelper's default filter, joining
 * further clauses with and().
 */
package com.garsadex.pocket.cloud.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.pojo.Cloud.CloudStatus;
import com.garsadex.pocket.cloud.pojo.Cloud.CloudType;
import com.garsadex.pocket.cloud.service.CloudHttpService;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteException;

public class CloudDao extends CloudBaseDao {

    /**
     * The class keeps no other fields, so this shared instance carries no per-call state.
     */
    public static CloudDao instance = new CloudDao();

    /**
     * Overwrites the stored row old with beNew. The attachment is serialized first so
     * jsonAttachment and hashcode go into the same update, and owner and client are stamped only
     * when positive, otherwise beNew keeps what it carried. Returns old's id, or -1 when beNew is
     * null; old must be non-null.
     */
    @Override
    public long updateExisting(Dao<?, Integer> dao, Cloud beNew, Cloud old) throws SQLException {
        long result = -1;
        if (beNew == null) {
            AppLogger.log("[update]cloud == null!!!");
        } else {
            CloudDaoUtils.saveAttachment(beNew);
            // 设置ownId
            long ownId = MoaApplication.getInstance().getCurrentUserId();
            if (ownId > 0)
                beNew.setOwnId(ownId);

            // 设置clientID
            long clientId = AndroidUtils.getClientDevTypeOrdinal();
            if (clientId > 0)
                beNew.clientId = clientId;

            // update matches rows by id, so beNew must carry old's key for the stored row, and not
            // some other id, to change.
            beNew.setId(old.id);
            ((Dao) dao).update(beNew);
            result = beNew.id;
        }
        return result;
    }

    /**
     * Same preparation as updateExisting, then createIfNotExists. The result is the id of the row
     * createIfNotExists hands back, so a positive result does not by itself mean a new row was
     * written; a null item returns -1.
     */
    @Override
    public long insert(Dao<?, Integer> dao, Cloud it) throws SQLException {
        long result = -1;
        if (it == null) {
            AppLogger.log("[insert]cloud == null!!!");
        } else {
            CloudDaoUtils.saveAttachment(it);
            
            // 设置ownId
            long ownId = MoaApplication.getInstance().getCurrentUserId();
            if (ownId > 0)
                it.setOwnId(ownId);

            // 设置clientID
            long clientId = AndroidUtils.getClientDevTypeOrdinal();
            if (clientId > 0)
                it.clientId = clientId;
            
            it = (Cloud) ((Dao) dao).createIfNotExists(it);
            result = it.id;
        }
        return result;
    }

    /**
     * Returns -1 for a negative id without touching anything, otherwise removeByServerId's result.
     * A server id of 0 passes the guard; a folder with id 0 then reaches deleteDir, which only
     * logs, so only the removeByServerId step does anything.
     */
    public int deleteByServerId(long cloudServerId) throws SQLException {
        int result = -1;
        if (cloudServerId < 0) {
            // 注意在客户端生成的没上传的文件，serverId == 0
            AppLogger.log("deleteByServerId: serverId < 0 ! ");
        } else {
            Cloud cloud = queryByServerId(cloudServerId);
            // The row is read before removal because its type decides whether children must be
            // cleared, and after removal that type could no longer be looked up.
            if (cloud != null && cloud.cloudType == CloudType.DIR) {
                // 删除服务器上文件夹及下面的所有文件
                deleteDir(cloud.serverId);
            }

            // 无论是不是文件夹，都记得删除云端目录中的相关信息
            result = removeByServerId(Cloud.class, cloudServerId);
        }

        return result;
    }

    /**
     * Clears a folder's contents depth first: children are found by parent_id equal to this
     * folder's server id, uploaded files are deleted on the server as they are met, and subfolders
     * are cleared before this level's file rows are removed. Example: folder 50 holds file A
     * (server 61) and folder 70, which holds a local file B (server 0); deleteOnServer(61) runs,
     * the recursion into 70 removes B's row with no server call, then A's row is removed.
     */
    private void deleteDir(long dirServerId) throws SQLException {

        if (dirServerId <= 0) {
            AppLogger.log("deleteDir: serverId <= 0 ! ");
        } else {
            // 查找这个文件夹下的所有文件（可能是新增的文件）
            QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();
            Where<?, Integer> where = qb.where();
            WhereHelper.applyDefaultFilter(where);
            where.and();
            where.eq("parent_id", dirServerId);
            List<Cloud> cloudList = (List<Cloud>) qb.query();
            if (cloudList == null)
                cloudList = new ArrayList<Cloud>();

            // 获取所有需要删除的单个文件（包括服务器和本地新增的）
            List<Integer> todeleteIdList = new ArrayList<Integer>();
            // Files are collected and deleted one by one after the loop (not through deleteByIds:
            // its callBatchTasks nested in deleteByServerIds' batch begins a transaction that
            // ORMLite never ends on Android, so the connection stays with this thread and every
            // other database call waits). Subfolders are descended into recursively, and a
            // subfolder with serverId <= 0 only logs there. Folder rows themselves are not added
            // to this list.
            for (Cloud item : cloudList) {
                if (item.cloudType == CloudType.FILE) {
                    // 只有服务器上的文件需要通知服务器删除
                    if (item.serverId > 0)
                        CloudHttpService.deleteOnServer(item.serverId);
                    // The local id is collected for uploaded and not-yet-uploaded files alike, so
                    // local-only files are removed locally without any server call.
                    todeleteIdList.add(item.id);
                } else if (item.cloudType == CloudType.DIR) {
                    deleteDir(item.serverId);
                }
            }

            for (Integer id : todeleteIdList) {
                // The returned counts are ignored, so a row that fails to delete here is not
                // reported to deleteByServerId's caller.
                deleteById(id);
            }
        }
    }

    /**
     * Negative ids are rejected with -1; 0 and positive ids go to removeById, and the batch
     * deleters count a result <= 0 as a failure.
     */
    public int deleteById(int id) throws SQLException {
        int result = -1;
        if (id < 0) {
            AppLogger.log("deleteById: id < 0 ! ");
        } else {
            result = removeById(Cloud.class, id);
        }
        return result;
    }

    /**
     * Pages through the uploaded children (server_id > 0) of one folder, highest server id first,
     * with maxId as an exclusive cursor. With maxId 120 and limit 20, a page holds up to 20 rows
     * with server ids 119 and below, and the caller passes the last id it saw as the next maxId.
     * DIR or FILE narrows the type, while any other fileType, null included, returns both. maxId
     * <= 0 starts from the top, a negative limit removes the cap, and parentId <= 0 returns null.
     */
    public List<Cloud> queryByPage(long parentId, Cloud.CloudType fileType, long maxId, int limit)
            throws SQLException {
        List<Cloud> result = null;

        // 说明 parentId是父亲文件夹
        if (parentId <= 0) {
            AppLogger.log("parentId <= 0, " + parentId);
        } else {
            QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();
            Where<?, Integer> where = qb.where();
            WhereHelper.applyDefaultFilter(where);
            where.and();
            where.eq("parent_id", parentId);
            where.and();
            where.gt("server_id", 0);
            // 文件夹、文件、全部
            if (fileType == CloudType.DIR) {
                where.and();
                where.eq("cloud_type", CloudType.DIR);
            } else if (fileType == CloudType.FILE) {
                where.and();
                where.eq("cloud_type", CloudType.FILE);
            } 
            if (maxId > 0) {
                where.and();
                // 小于maxId的
                where.lt("server_id", maxId);
            }
            qb.orderBy("server_id", false);
            if (limit >= 0) {
                qb.limit((long) limit);
            }

            try {
                result = (List<Cloud>) qb.query();
            } catch (SQLiteException e) {
                try {
                    AppLogger.error("[CloudDaoImpl.queryByPage]query异常，失败语句是"+ qb.prepareStatementString(), e);
                } catch (Exception e1) {
                    AppLogger.error("[CloudDaoImpl.queryByPage]query.prepareStatementString异常", e);
                }
            }

            if (result == null)
                result = new ArrayList<Cloud>();
            
            // Attachments are decoded after the query so callers get the attachment object, and a
            // hashcode taken from it when the column was empty, rather than only the raw JSON.
            for (Cloud cloud : result) {
                CloudDaoUtils.loadAttachment(cloud);
            }

        }

        return result;
    }

    /**
     * Like queryByPage but with a required type, and when that type is DIR a short page is topped
     * up with files. With limit 20 and 5 folders found, a second query fetches up to 15 files,
     * highest server id first, and appends them after the folders. Returns null when parentId <=
     * 0.
     */
    public List<Cloud> queryByParentAndType(long parentId, long maxId, CloudType fileType,
            int limit) throws SQLException {
        List<Cloud> result = null;

        // 说明 parentId是父亲文件夹
        if (parentId <= 0) {
            AppLogger.log("parentId <= 0, " + parentId);
        } else {
            Dao<?, Integer> dao = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class);
            QueryBuilder<?, Integer> qb = dao.queryBuilder();
            Where<?, Integer> where = qb.where();
            WhereHelper.applyDefaultFilter(where);
            where.and();
            where.eq("parent_id", parentId);
            where.and();
            where.gt("server_id", 0);
            where.and();
            where.eq("cloud_type", fileType);
            if (maxId > 0) {
                where.and();
                // 小于maxId的
                where.lt("server_id", maxId);
            }
            qb.orderBy("server_id", false);
            if (limit >= 0) {
                qb.limit((long) limit);
            }

            result = (List<Cloud>) qb.query();
            if (result == null)
                result = new ArrayList<Cloud>();
            for (Cloud cloud : result) {
                CloudDaoUtils.loadAttachment(cloud);
            }

            // 先取文件夹，目录取完成后，若够limit条，则返回，否则取文件
            if (fileType == CloudType.DIR && result.size() < limit) {
                qb = dao.queryBuilder();
                Where<?, Integer> fileWhere = qb.where();
                WhereHelper.applyDefaultFilter(fileWhere);
                fileWhere.and();
                fileWhere.eq("parent_id", parentId);
                fileWhere.and();
                fileWhere.gt("server_id", 0);
                fileWhere.and();
                fileWhere.eq("cloud_type", CloudType.FILE);
                qb.orderBy("server_id", false);
                // Always positive here, since the condition above guarantees result.size() <
                // limit.
                qb.limit((long) (limit - result.size()));

                List<Cloud> fileList = (List<Cloud>) qb.query();
                if (fileList == null)
                    fileList = new ArrayList<Cloud>();

                for (Cloud cloud : fileList) {
                    CloudDaoUtils.loadAttachment(cloud);
                }

                result.addAll(fileList);
            }

        }

        return result;
    }

    /**
     * Returns the not-yet-uploaded rows (server_id 0) of one folder, most recently updated first.
     * Unlike the paging queries it accepts any parentId, 0 or negative included, and never returns
     * null.
     */
    public List<Cloud> queryLocalByParent(long parentId) throws SQLException {

        // 说明 parentId是父亲文件夹
        QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();
        Where<?, Integer> where = qb.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("parent_id", parentId);
        where.and();
        where.eq("server_id", 0);
        qb.orderBy("updated_time", false);

        List<Cloud> result = (List<Cloud>) qb.query();
        if (result == null)
            result = new ArrayList<Cloud>();
        for (Cloud cloud : result) {
            CloudDaoUtils.loadAttachment(cloud);
        }

        return result;
    }

    /**
     * Passes the whole list straight to processBatch, so all ids run inside a single
     * callBatchTasks call. The result is false when any non-null id removes nothing or is
     * negative, or when the batch call itself throws. A SQLException on one id is printed and the
     * loop moves on without changing the result; null ids are skipped and an empty list gives
     * true.
     */
    public boolean deleteByIds(List<Integer> idList) throws SQLException {
        boolean result = true;
        BatchTaskOptimizer<Integer> deleter = new BatchTaskOptimizer<Integer>() {

            @Override
            public boolean processBatch(final List<Integer> items) {
                boolean result = false;
                try {
                    result = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).callBatchTasks(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            boolean result = true;
                            for (Integer id : items) {
                                try {
                                    if (id != null && deleteById(id) <= 0) {
                                        result = false;
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                            return result;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        result = deleter.processBatch(idList);
        return result;
    }

    /**
     * Same pattern as deleteByIds, but over server ids through deleteByServerId, so folders are
     * cleared recursively and their uploaded files deleted on the server inside the one batch
     * call. An id of 0 is accepted; a negative id yields -1 and makes the result false.
     */
    public boolean deleteByServerIds(List<Long> idList) throws SQLException {
        boolean result = true;
        BatchTaskOptimizer<Long> deleter = new BatchTaskOptimizer<Long>() {

            @Override
            public boolean processBatch(final List<Long> items) {
                boolean result = false;
                try {
                    result = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).callBatchTasks(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            boolean result = true;
                            for (Long id : items) {
                                try {
                                    if (id != null && deleteByServerId(id) <= 0) {
                                        result = false;
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                            return result;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        result = deleter.processBatch(idList);
        return result;
    }

    /**
     * Saves each non-null item through saveTask with its own serverId. An id <= 0 from saveTask,
     * including the 0 left when saveTask throws, makes the result false. The list goes to
     * processAll, and each processBatch call runs its items inside one callBatchTasks, returning
     * false if that call throws.
     */
    public boolean updateAll(List<Cloud> itList) throws SQLException {
        boolean result = true;
        BatchTaskOptimizer<Cloud> updater = new BatchTaskOptimizer<Cloud>() {

            @Override
            public boolean processBatch(final List<Cloud> items) {
                boolean result = false;
                try {
                    result = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).callBatchTasks(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            boolean result = true;
                            for (Cloud it : items) {
                                if (it != null) {
                                    long id = 0;
                                    try {
                                        id = saveTask(it, it.serverId);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    if (id <= 0) {
                                        result = false;
                                    }
                                }
                            }
                            return result;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        result = updater.processAll(itList);
        return result;
    }

    /**
     * Inserts each non-null item through insert, so every row gets its attachment serialized and
     * owner and client stamped. A result <= 0 makes the batch false, but a SQLException on one
     * item is only printed and does not change the result.
     */
    public boolean insertAll(List<Cloud> itList) throws SQLException {
        boolean result = true;
        BatchTaskOptimizer<Cloud> creater = new BatchTaskOptimizer<Cloud>() {

            @Override
            public boolean processBatch(final List<Cloud> items) {
                boolean result = false;
                try {
                    // Fetched once and captured as final so the inner Callable can pass it to
                    // insert.
                    final Dao<?, Integer> dao = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class);
                    result = dao.callBatchTasks(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            boolean result = true;
                            for (Cloud it : items) {
                                if (it != null) {
                                    try {
                                        // Creates each row, or keeps the stored row when one with
                                        // the same id already exists.
                                        if (insert(dao, it) <= 0) {
                                            result = false;
                                        }
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return result;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        result = creater.processAll(itList);
        return result;
    }

    /**
     * Returns null when no row matches; otherwise returns the row with its attachment decoded.
     */
    public Cloud queryByServerId(long serverId) throws SQLException {

        Cloud result = findByServerId(Cloud.class, serverId);
        if (result != null) {
            CloudDaoUtils.loadAttachment(result);
        }

        return result;
    }

    /**
     * Finds the not-yet-uploaded copies of one file content, matched by hashcode, under any of the
     * given parent folders; no ordering is applied to the result.
     */
    public List<Cloud> queryByHashAndParents(String hashcode, List<Long> parents) throws SQLException {
        QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();
        Where<?, Integer> where = qb.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("server_id", 0);
        where.and();
        where.eq("hashcode", hashcode);
        where.and();
        where.in("parent_id", parents);

        List<Cloud> result = (List<Cloud>) qb.query();
        if (result == null)
            result = new ArrayList<Cloud>();
        
        for (Cloud cloud : result) {
            CloudDaoUtils.loadAttachment(cloud);
        }
    
        return result;
    }
    
    /**
     * [update]progress=%f, status=%s where server_id=0 and hashcode=%s and parent_id in (%s)
     */
    public int updateProgress(List<Long> parentList, String hashcode, float progress, CloudStatus status) throws SQLException {
        // Holds the number of rows changed. A null or empty parentList drops the parent
        // restriction, so every local row with this hash is matched.
        int result = 0;
        
        Dao<?, Integer> dao = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class);
        
        UpdateBuilder<?, Integer> builder = dao.updateBuilder();
               
        Where<?, Integer> where = builder.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("hashcode", hashcode);
        where.and();
        where.eq("server_id", 0);
        
        if (parentList != null && parentList.size() > 0) {
            where.and();
            where.in("parent_id", parentList);
        }
        
        // While an upload has real progress, only the newest matching row (highest id) is updated,
        // through an IN subquery selecting that one id. With local copies 7, 9 and 12, UPLOADING
        // at 0.4 changes only row 12, while any other status, or a progress of 0, changes all
        // three.
        if (status == CloudStatus.UPLOADING && progress > 0) {
            
            // The subquery repeats the outer filter exactly, so the id it picks is one the outer
            // where also matches.
            QueryBuilder latestIdQuery = dao.queryBuilder();
            Where<?, Integer> latestIdWhere = latestIdQuery.where();
            WhereHelper.applyDefaultFilter(latestIdWhere);
            latestIdWhere.and();
            latestIdWhere.eq("hashcode", hashcode);
            latestIdWhere.and();
            latestIdWhere.eq("server_id", 0);         
            if (parentList != null && parentList.size() > 0) {
                latestIdWhere.and();
                latestIdWhere.in("parent_id", parentList);
            }
            latestIdQuery.selectColumns("id");
            latestIdQuery.orderBy("id", false);
            latestIdQuery.limit(1l);
            
            where.and();
            where.in("id", latestIdQuery);
        }
        
        builder.updateColumnValue("progress", progress);
        builder.updateColumnValue("status", status);
        // Every matched row gets a new updated_time, which moves it to the front of
        // queryLocalByParent's ordering.
        builder.updateColumnValue("updated_time", System.currentTimeMillis());
        result = builder.update();
        
        return result;
    }
    
    /**
     * Returns all local rows across every folder, highest progress first; never null.
     */
    public List<Cloud> queryLocalByProgress() throws SQLException {
        QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();

        Where<?, Integer> where = qb.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("server_id", 0);
        qb.orderBy("progress", false);

        List<Cloud> result = (List<Cloud>) qb.query();
        if (result == null) {
            result = new ArrayList<Cloud>();
        }
        for (Cloud cloud : result) {
            CloudDaoUtils.loadAttachment(cloud);
        }

        return result;
    }

    /**
     * Returns rows whose local id is in ids, newest created first. Ids not in the table are simply
     * absent from the result.
     */
    public List<Cloud> queryByIds(Iterable<Integer> ids) throws SQLException {
        QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();

        Where<?, Integer> where = qb.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.in("id", ids);

        qb.orderBy("created_time", false);

        List<Cloud> result = (List<Cloud>) qb.query();
        if (result == null) {
            result = new ArrayList<Cloud>();
        }
        for (Cloud cloud : result) {
            CloudDaoUtils.loadAttachment(cloud);
        }

        return result;
    }
    
    /**
     * Counts uploaded and local rows alike, since server_id is not filtered. The count runs in the
     * database without loading any rows.
     */
    public long countByHash(String hash) throws SQLException {
        QueryBuilder<?, Integer> qb = DaoProvider.<Dao<Cloud, Integer>, Cloud>getDao(Cloud.class).queryBuilder();
        
        Where<?, Integer> where = qb.where();
        WhereHelper.applyDefaultFilter(where);
        where.and();
        where.eq("hashcode", hash);
        
        qb.setCountOf(true);
        
        return qb.countOf();
    }

}
