/*
 * Runs follow-up record work on one background thread. create, modify and delete first call the
 * server through tellServer or LegWorkService, and only then change the local t_com_record or
 * t_legwork rows, so a server error leaves local data as it was. queryComRecords builds a
 * customer's timeline by merging local records and visits. On a first page it also replaces local
 * copies with the server's through syncCustomer before sending a second callback. Server lists are
 * turned into objects by parseComRecords and parseLegWorks and stored by saveRecords and
 * saveLegworks, which upsert by serverId.
 */
package com.garsadex.pocket.legwork.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.converter.ComRecordConverter;
import com.garsadex.pocket.legwork.converter.LegWorkConverter;
import com.garsadex.pocket.legwork.db.legwork.LegWorkDbHelper;
import com.garsadex.pocket.legwork.db.record.ComRecordDbHelper;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_Legwork;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 跟进记录: 存服务端(FOLLOWUP_SAVE / FOLLOWUP_DELETE)与本地表 t_com_record; 客户动态时间线由跟进记录与该客户的外勤(t_legwork)合成,
 * 其第一页先换上服务端该客户的跟进(FOLLOWUPS_OF_CUSTOMER).
 */
public class ComRecordService {

    private static final String TAG = "ComRecordService";

    /**
     * A single worker thread runs every public operation here, so creates, edits, deletes and
     * queries execute one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 时间线上一行的种类: 跟进记录, 外勤, 外勤草稿
     */
    public enum LegworkRecordType {
        /**
         * TALK rows come from t_com_record, while LEGWORK and LEGWORK_DRAFT rows come from
         * t_legwork. Drafts are addressed by local id rather than serverId.
         */
        TALK, LEGWORK, LEGWORK_DRAFT
    }

    static Dao<ComRecord, Integer> dao() throws SQLException {
        return DaoProvider.getDao(ComRecord.class);
    }

    /**
     * 提交跟进记录: 分配记录ID后保存, 记为其客户的最后跟进时间(比已有的新时); 回调新的 serverId. 内容与图片都为空时回调 INVALID_PARAM.
     */
    public static void create(final ComRecord record, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(record)) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    Dao<ComRecord, Integer> dao = dao();
                    // Clearing serverId makes tellServer send no id, so the record goes out as a
                    // new one and takes whatever id the reply carries.
                    record.setServerId(0);
                    // The server is called before any local write, so on error nothing is stored
                    // locally.
                    int error = tellServer(ActionCodes.FOLLOWUP_SAVE, record);
                    if (error != 0) {
                        CallbackUtils.errorCallback(callback, error);
                        return;
                    }
                    record.sendStatus = SendStatus.SUCCESS;
                    // pack must run before create or update so the attachment JSON column matches
                    // the list.
                    record.pack();
                    // A record already saved locally (a positive id that still exists) is updated
                    // in place instead of getting a second row.
                    if (record.id > 0 && dao.idExists(record.id)) {
                        dao.update(record);
                    } else {
                        dao.create(record);
                    }
                    Customer customer = CustomerDaoImpl.dao.queryByServerId(record.customerServerId);
                    // followTime only moves forward. A record created at 900 moves a customer at
                    // 800 to 900, while one created at 500 leaves it at 800.
                    if (customer != null && record.getCreatedTime() > customer.followTime) {
                        customer.followTime = record.getCreatedTime();
                        CustomerDaoImpl.dao.insertOrUpdate(customer);
                    }
                    // serverId now holds the id that tellServer copied from the server's reply.
                    CallbackUtils.successCallback(callback, Long.valueOf(record.getServerId()));
                } catch (SQLException e) {
                    AppLogger.log(TAG, "create: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 跟进记录(连同图片)告知服务端(新建、修改或删除), 同事的跟进动态与客户分析按服务端的记录计算;
     * 新记录(serverId 为0)的ID由服务端给出, 记入 record. 返回错误码, 成功时为0
     */
    static int tellServer(int action, ComRecord record) {
        // A serverId or created time of 0 or less is sent as a null field rather than 0, and null
        // content is sent as an empty string.
        final PB_CusTalk talk = new PB_CusTalk();
        talk.id = record.getServerId() > 0 ? record.getServerId() : null;
        talk.customer_id = record.customerServerId;
        talk.sales_id = record.salesOppServerId;
        talk.content = record.getContent() == null ? "" : record.getContent();
        talk.created_time = record.getCreatedTime() > 0 ? record.getCreatedTime() : null;
        talk.attachments = AttachmentConverter.toContents(record.getAttachments());
        // One-element arrays let the anonymous callbacks hand values back, since captured locals
        // must be final. Both arrays are read once send returns.
        final PB_CusTalk[] saved = new PB_CusTalk[1];
        final int[] error = new int[1];
        new ProtoRequest<PB_CusTalk>() {
            @Override
            public Message buildRequest() {
                return talk;
            }

            @Override
            public void onResponse(PB_CusTalk response) {
                saved[0] = response;
            }
        }.send((short) 55, action, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    error[0] = result.errorCode;
                }
            }
        });
        // serverId changes only on success with an id in the response; otherwise the record keeps
        // its previous value.
        if (error[0] == 0 && saved[0] != null && saved[0].id != null) {
            record.setServerId(saved[0].id);
        }
        return error[0];
    }

    /**
     * 按 serverId 读跟进记录, 没有时为null
     */
    public static ComRecord getRecord(long serverId) throws SQLException {
        // queryForFirst returns the first matching row or null, and unpack restores the
        // attachments of a found row.
        ComRecord record = dao().queryBuilder().where().eq("server_id", serverId).queryForFirst();
        if (record != null) {
            record.unpack();
        }
        return record;
    }

    /**
     * 修改已提交的跟进记录, 记录不存在时回调 RECORD_DELETED
     */
    public static void modify(final ComRecord record, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(record)) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    Dao<ComRecord, Integer> dao = dao();
                    // A serverId of 0 or less counts as deleted, as does a serverId with no local
                    // row.
                    ComRecord old = record.getServerId() <= 0 ? null
                            : dao.queryBuilder().where().eq("server_id", record.getServerId()).queryForFirst();
                    if (old == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.RECORD_DELETED);
                        return;
                    }
                    // The server is updated first, so on error the local row is left unchanged.
                    int error = tellServer(ActionCodes.FOLLOWUP_SAVE, record);
                    if (error != 0) {
                        CallbackUtils.errorCallback(callback, error);
                        return;
                    }
                    // Taking the existing row's local id makes update overwrite that row, whatever
                    // id the caller's object carried.
                    record.id = old.id;
                    record.sendStatus = SendStatus.SUCCESS;
                    record.pack();
                    dao.update(record);
                    CallbackUtils.successCallback(callback, Long.valueOf(record.getServerId()));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    static boolean isEmpty(ComRecord record) {
        // Whitespace-only content counts as empty. Content "  " with a null or empty attachment
        // list is rejected, while the same content with one picture is accepted.
        return record == null || ((record.getContent() == null || record.getContent().trim().length() == 0)
                && (record.getAttachments() == null || record.getAttachments().isEmpty()));
    }

    /**
     * 删除时间线上的一条: 跟进记录或外勤(含草稿, 草稿只在本地), 先告知服务端. 不存在时回调 RECORD_DELETED.
     */
    public static void deleteRecord(final LegworkRecordType type, final long customerSid, final long recordSid,
                                    final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int deleted;
                    if (type == LegworkRecordType.TALK) {
                        // A record unknown locally skips the server call. The delete below then
                        // finds nothing, and the callback reports RECORD_DELETED.
                        ComRecord talk = getRecord(recordSid);
                        int error = talk == null ? 0 : tellServer(ActionCodes.FOLLOWUP_DELETE, talk);
                        // RECORD_DELETED from the server is accepted, so a record already gone
                        // there is still removed locally.
                        if (error != 0 && error != ErrorCodes.RECORD_DELETED) {
                            CallbackUtils.errorCallback(callback, error);
                            return;
                        }
                        Dao<ComRecord, Integer> dao = dao();
                        // The customer id must also match, so a row filed under another customer
                        // is not removed.
                        deleted = dao.delete(dao.queryBuilder().where().eq("server_id", recordSid).and()
                                .eq("customer_id", customerSid).query());
                    } else {
                        // Only LEGWORK calls LegWorkService.deleteOnServer; drafts are deleted
                        // locally without a server call.
                        int error = type == LegworkRecordType.LEGWORK ? LegWorkService.deleteOnServer(recordSid) : 0;
                        if (error != 0 && error != ErrorCodes.RECORD_DELETED) {
                            CallbackUtils.errorCallback(callback, error);
                            return;
                        }
                        Dao<LegWork, Integer> dao = LegWorkService.dao();
                        // recordSid is matched against the local id for drafts and against
                        // serverId for submitted visits.
                        String column = type == LegworkRecordType.LEGWORK_DRAFT ? "id" : "server_id";
                        deleted = dao.delete(dao.queryBuilder().where().eq(column, recordSid).and()
                                .eq("customer_id", customerSid).query());
                    }
                    // Zero deleted rows, whether nothing matched or the customer differed, is
                    // reported as RECORD_DELETED.
                    if (deleted <= 0) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.RECORD_DELETED);
                    } else {
                        CallbackUtils.successCallback(callback, Long.valueOf(recordSid));
                    }
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 某客户的动态: 跟进记录与外勤(含草稿)按时间由近到远合在一起
     */
    static List<ComRecordLineVo> timeline(long customerSid) throws SQLException {
        // Every record and visit of the customer, drafts included, is loaded and unpacked before
        // merging, so the whole timeline is rebuilt on each call.
        List<ComRecord> records = dao().queryBuilder().where().eq("customer_id", customerSid).query();
        for (ComRecord r : records) {
            r.unpack();
        }
        List<LegWork> legworks = LegWorkService.dao().queryBuilder().where().eq("customer_id", customerSid).query();
        for (LegWork lw : legworks) {
            lw.unpack();
        }
        List<ComRecordLineVo> lines = ComRecordLineVo.Builder.merge(records, legworks);
        // 各行带客户的位置, 外勤据此与签到位置对比查看打卡是否异常; 客户没有位置时为null
        Customer customer = CustomerDaoImpl.dao.queryByServerId(customerSid);
        // Rows keep a null customerPosition unless the customer exists and isLocated returns true.
        if (customer != null && customer.isLocated()) {
            MapPosition place = new MapPosition(customer.latitude, customer.longitude, customer.addr);
            for (ComRecordLineVo vo : lines) {
                vo.customerPosition = place;
            }
        }
        return lines;
    }

    /**
     * 服务端某客户的跟进记录与我可查看的外勤换下本地的副本(本地未发出的与外勤草稿不动). 返回错误码, 成功时为0
     */
    static int syncCustomer(long customerSid) throws SQLException {
        LegWorkService.Req req = new LegWorkService.Req();
        req.customerId = customerSid;
        // The outcome is returned directly, and on error no local row is touched.
        ResultCallback.CallbackResult<LegWorkService.Rsp> fetched = LegWorkService.call(ActionCodes.FOLLOWUPS_OF_CUSTOMER, req);
        if (fetched.isError) {
            return fetched.errorCode;
        }
        List<Long> talks = new ArrayList<Long>();
        for (ComRecord r : fetched.data.talks) {
            talks.add(r.getServerId());
        }
        DeleteBuilder<ComRecord, Integer> records = dao().deleteBuilder();
        // Local records of this customer that have a serverId but are missing from the server list
        // are deleted. Rows with serverId 0 are kept.
        records.where().eq("customer_id", customerSid).and().gt("server_id", 0L).and().notIn("server_id", talks);
        records.delete();
        List<Long> visits = new ArrayList<Long>();
        for (LegWork lw : fetched.data.items) {
            visits.add(lw.serverId);
        }
        DeleteBuilder<LegWork, Integer> legworks = LegWorkService.dao().deleteBuilder();
        // Visits follow the same rule, and the NORMAL filter keeps drafts out of the deletion.
        legworks.where().eq("customer_id", customerSid).and().eq("data_type", LegWork.DataType.NORMAL).and()
                .gt("server_id", 0L).and().notIn("server_id", visits);
        legworks.delete();
        // The server rows are then upserted by serverId. The new out lists are discarded, since
        // only the stored rows matter here.
        saveRecords(fetched.data.talks, new ArrayList<ComRecord>());
        saveLegworks(fetched.data.items, new ArrayList<LegWork>());
        return 0;
    }

    /**
     * 某客户的动态分页: sid 为0时取前 count 条, 先送本地结果(LOCALE)再送服务端换下本地副本后的结果(NET);
     * 否则取 sid 那条(有同ID的取最后一条)之后的 count 条(NET). 列表在 result.list.
     */
    public static void queryComRecords(final long customerSid, final long sid, final int count, final DataCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A first page (sid 0) gets two callbacks, LOCALE then NET, while later pages get
                // a single NET callback.
                DataCallback.ResultSource[] sources = sid == 0
                        ? new DataCallback.ResultSource[]{DataCallback.ResultSource.LOCALE, DataCallback.ResultSource.NET}
                        : new DataCallback.ResultSource[]{DataCallback.ResultSource.NET};
                for (DataCallback.ResultSource source : sources) {
                    DataCallback.DataResult<ComRecordLineVo> result = new DataCallback.DataResult<ComRecordLineVo>();
                    result.source = source;
                    try {
                        // Only the first page's NET pass syncs with the server. Its result still
                        // carries the local timeline, flagged with the sync error if there was
                        // one.
                        int error = source == DataCallback.ResultSource.NET && sid == 0 ? syncCustomer(customerSid) : 0;
                        if (error != 0) {
                            result.isError = true;
                            result.errorCode = error;
                        }
                        // The timeline is read after the sync, so the NET pass reflects the
                        // replaced copies.
                        List<ComRecordLineVo> all = timeline(customerSid);
                        int from = 0;
                        if (sid != 0) {
                            // Records and visits number their ids apart and may share one; the
                            // page goes on after the last row carrying it.
                            from = all.size();
                            // If sid is not found, from stays at the list size and the page is
                            // empty. For example, 10 rows with sid at indexes 3 and 7 and count 5
                            // give from 8, so the page holds rows 8 and 9.
                            for (int i = 0; i < all.size(); i++) {
                                if (all.get(i).id == sid) {
                                    from = i + 1;
                                }
                            }
                        }
                        // The rows are copied into a new list because subList is only a view of
                        // all.
                        result.list = new ArrayList<ComRecordLineVo>(all.subList(from, Math.min(all.size(), from + count)));
                    } catch (SQLException e) {
                        // A database error yields an error result with no list. The callback still
                        // runs for this source, and the loop goes on to the next one.
                        result.isError = true;
                        result.errorCode = CallbackUtils.CODE_SQL;
                    }
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 某客户已提交的动态条数(不含外勤草稿), 以 Integer 回调
     */
    public static void queryComRecordCount(final long customerSid, final DataCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DataCallback.DataResult<Integer> result = new DataCallback.DataResult<Integer>();
                result.source = DataCallback.ResultSource.NET;
                try {
                    int n = 0;
                    // Counts over the full merged timeline but skips drafts, e.g. 3 records, 2
                    // visits and 1 draft give 5.
                    for (ComRecordLineVo vo : timeline(customerSid)) {
                        if (vo.type != LegworkRecordType.LEGWORK_DRAFT) {
                            n++;
                        }
                    }
                    result.data = n;
                } catch (SQLException e) {
                    result.isError = true;
                    result.errorCode = CallbackUtils.CODE_SQL;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 存入服务端送来的跟进记录, 存好的放进 out(存失败的不放)
     */
    public static void saveRecords(List<ComRecord> records, List<ComRecord> out) {
        // Null input returns at once and leaves out untouched.
        if (records == null) {
            return;
        }
        for (ComRecord r : records) {
            // Each row has its own try, so a failure is logged and skipped while the remaining
            // rows are still saved.
            try {
                ComRecordDbHelper.save(r);
                out.add(r);
            } catch (SQLException e) {
                AppLogger.log(TAG, "saveRecords: " + e);
            }
        }
    }

    /**
     * 存入服务端送来的外勤, 存好的放进 out(存失败的不放)
     */
    public static void saveLegworks(List<LegWork> legworks, List<LegWork> out) {
        if (legworks == null) {
            return;
        }
        // Uses the same per-row handling as saveRecords: failures are logged and left out of out.
        for (LegWork lw : legworks) {
            try {
                LegWorkDbHelper.save(lw);
                out.add(lw);
            } catch (SQLException e) {
                AppLogger.log(TAG, "saveLegworks: " + e);
            }
        }
    }

    /**
     * 协议消息转跟进记录, 放进 out
     */
    public static void parseComRecords(List<PB_CusTalk> talks, List<ComRecord> out) {
        // A null list adds nothing, and out is appended to rather than cleared.
        if (talks != null) {
            for (PB_CusTalk talk : talks) {
                out.add(ComRecordConverter.fromProto(talk));
            }
        }
    }

    /**
     * 协议消息转外勤, 放进 out
     */
    public static void parseLegWorks(List<PB_Legwork> legworks, List<LegWork> out) {
        // Works like parseComRecords; every converted visit is marked NORMAL by LegWorkConverter.
        if (legworks != null) {
            for (PB_Legwork pb : legworks) {
                out.add(LegWorkConverter.fromProto(pb));
            }
        }
    }

    /**
     * 新建跟进记录(页面提交): 先经 FileNetService 上传记录的图片, 再交给 DataSender.sendComRecord,
     * 结果经登记回调告知页面
     */
    public static void addRecord(ComRecord record) {
        // Only the pictures collected from the attachments are passed to upload, together with the
        // record itself.
        FileNetService.getInstance().upload(AttachmentConverter.collectPictures(record.getAttachments()), record);
    }

    /**
     * 修改跟进记录(页面提交): 同 addRecord, 有 serverId 时 DataSender 走修改
     */
    public static void updateRecord(ComRecord record) {
        // Follows exactly the same path as a new record; this method has no separate edit
        // handling.
        addRecord(record);
    }
}
