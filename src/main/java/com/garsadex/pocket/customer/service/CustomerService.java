/*
 * Customer business logic over the local t_customer table, with lists, edits, labels, field
 * settings and edit history synced against a server. Most public methods queue a Runnable on one
 * single-thread executor, so their work runs one task after another off the caller's thread, and
 * they report through ResultCallback or DataCallback. Lists read all local rows, filter them by
 * ownership (isMine) or by view permission (canView, queryViewable), then toLine and page turn
 * them into sorted, sliced rows. Server search results pass through localCopy into the local table
 * before the local query runs, so reads see them. Labels, field settings and history are requested
 * from the server and cached as JSON in the customer_config preferences, and the cache is used
 * when a request fails.
 */
package com.garsadex.pocket.customer.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.garsadex.pocket.customer.CustomerAttrHelper;
import com.garsadex.pocket.customer.CustomerPermissions;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerProperty;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.protobuf.PB_CustmAttrType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.search.vo.CustomerSearchResult;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.dao.CustomerOrderField;
import com.garsadex.pocket.customer.net.CustomerHistoryRsp;
import com.garsadex.pocket.customer.net.CustomerListResponse;
import com.garsadex.pocket.customer.net.SimilarCustomerResponse;
import com.garsadex.pocket.customer.net.SmsCustmCount;
import com.garsadex.pocket.customer.net.SmsSendResult;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.customer.vo.CustomerSaveResult;
import com.garsadex.pocket.customer.vo.FreeSmsVo;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.subscribe.model.CdaProtobufNet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 客户业务: 客户存在本地表 t_customer(CustomerDaoImpl), 结果经回调在后台线程送出 (调用方在回调里直接改界面的, 在主线程送出).
 */
public class CustomerService {

    private static final String TAG = "CustomerService";

    /**
     * One worker thread is shared by every task queued here, so a save, a label edit and a list
     * load never overlap and run in the order they were submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 查看权限: level 为0表示没有权限, 1表示有; admin 为可以授权的管理员
     */
    public static class PermissionInfo {
        /**
         * Set by queryPermissionInfo to 1 when view rights are found and 0 otherwise; no other
         * value is assigned here.
         */
        public int level;
        /**
         * Privilege manager for the data kind, or the company admin contact when PrivilegeChecker
         * returns none.
         */
        public Contact admin;
    }

    /**
     * 加载权限的回调: 开始与结束时各通知一次, 结果以 PermissionInfo 送出
     */
    public interface PermissionCallback extends ResultCallback {
        /**
         * Called from onPreExecute on the UI thread, before the background query starts.
         */
        void startSyncNetPermissionCallback();

        /**
         * Called from onPostExecute before the success or error callback, whatever the outcome.
         */
        void endSyncNetPermissionCallback();
    }

    /**
     * 一次权限加载, 可取消; 取消后不再回调结果
     */
    public static class PermissionTask extends AsyncTask<Void, Void, Object> {
        private final PermissionCallback callback;
        private final PermissionType type;

        PermissionTask(PermissionCallback callback, PermissionType type) {
            this.callback = callback;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // Runs before doInBackground, so the caller can show progress before any database or
            // network work starts.
            callback.startSyncNetPermissionCallback();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The SQLException is returned instead of thrown, so onPostExecute can tell failure
            // from success by the type of the result object.
            try {
                return queryPermissionInfo(type);
            } catch (SQLException e) {
                AppLogger.log(TAG, "loadPermission: " + e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The end notice always comes before the result callback, on the same thread.
            callback.endSyncNetPermissionCallback();
            // Anything other than a PermissionInfo, which here can only be the returned
            // SQLException, becomes an SQL error callback.
            if (result instanceof PermissionInfo) {
                CallbackUtils.successCallback(callback, result);
            } else {
                CallbackUtils.sqlExceptionErrorCallback(callback);
            }
        }
    }

    /**
     * 当前用户在某类数据上的查看权限, 及该类数据的管理员(没有专门的管理员时为企业管理员)
     */
    public static PermissionInfo queryPermissionInfo(PermissionType type) throws SQLException {
        PermissionInfo info = new PermissionInfo();
        long me = MoaApplication.getInstance().getCurrentUserId();
        // 名单在服务端(管理员在他的设备上修改): 先取本人的一条存入本地, 取不到时用本地的
        LegWorkRequests.syncPermissions(type, me);
        // Local record read after the sync attempt; null means this user has no permission entry
        // for this type, which gives level 0 except for the cloud-disk rule below.
        LegWorkPermission permission = LegWorkPermissionService.INSTANCE.getPermission(me, type);
        // 云盘的授权名单(CloudPermissionRecordActivity, 所申请的"云盘文件操作权限")只列人, 名单上有记录即有权限
        info.level = (type == PermissionType.PERMISSION_CLOUD_DISK ? permission != null : canView(permission)) ? 1 : 0;
        // Cloud-disk data uses the cloud-disk manager privilege; every other permission type uses
        // the CRM manager privilege.
        info.admin = PrivilegeChecker.getPrivilegeManager(
                type == PermissionType.PERMISSION_CLOUD_DISK ? PrivilegeType.PRVLG_MNG_CLOUDDISK : PrivilegeType.PRVLG_MNG_CRM);
        // With no privilege manager found, the company admin contact from ContactService is
        // offered as the person to ask.
        if (info.admin == null) {
            info.admin = ContactService.getAdminContact();
        }
        return info;
    }

    /**
     * 有可查看的成员或部门, 或权限值为1(全部)
     */
    static boolean canView(LegWorkPermission permission) {
        // A missing record grants nothing.
        if (permission == null) {
            return false;
        }
        // viewsAll short-circuits the list checks, so a view-all record with empty member and
        // group lists still counts as viewable.
        if (permission.viewsAll()) {
            return true;
        }
        // Otherwise at least one listed member or group is needed; null and empty lists both count
        // as none.
        return (permission.memberIds != null && !permission.memberIds.isEmpty())
                || (permission.groupIds != null && !permission.groupIds.isEmpty());
    }

    /**
     * 在后台加载当前用户的查看权限
     */
    public static PermissionTask loadPermission(PermissionCallback callback, PermissionType type) {
        // The returned task can be cancelled; AsyncTask then calls onCancelled instead of
        // onPostExecute, so neither the end notice nor the result arrives.
        PermissionTask task = new PermissionTask(callback, type);
        task.execute();
        return task;
    }

    /**
     * 当前用户在某类数据上的查看权限, 以 PermissionInfo 在主线程回调(调用方在回调里改界面)
     */
    public static void requestPermissionInfo(ResultCallback uiCallback, final PermissionType type) {
        // The wrapper is built on the calling thread before queuing; the query itself runs on
        // EXECUTOR and both success and SQL error go through the wrapper.
        final ResultCallback callback = LegWorkService.onMainThread(uiCallback);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CallbackUtils.successCallback(callback, queryPermissionInfo(type));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    // ------------------------------------------------------------------ 客户

    /**
     * 按 serverId 读本地客户, 没有时为null
     */
    public static Customer getCustomer(long serverId) throws SQLException {
        Customer c = CustomerDaoImpl.dao.queryByServerId(serverId);
        // Rows marked deleted (isDelete YES) are treated like absent ones, so callers get null in
        // both cases.
        return c == null || c.isDelete == IsDelete.YES ? null : c;
    }

    /**
     * 客户名称, 本地没有该客户时为其编号
     */
    public static String getCustomerName(long serverId) {
        try {
            Customer c = getCustomer(serverId);
            if (c != null) {
                return c.name;
            }
        } catch (SQLException e) {
            AppLogger.log(TAG, "getCustomerName: " + e);
        }
        // Falls back to the id as text both when the customer is missing or deleted and when the
        // read fails, e.g. id 1024 gives "1024".
        return String.valueOf(serverId);
    }

    /**
     * 读出本地有的客户(已删除的除外), 出错时返回null
     */
    public static List<Customer> getCustomers(Collection<Long> serverIds) {
        try {
            // An empty list means no stored match; null is reserved for a database error, so
            // callers must tell the two apart.
            List<Customer> list = new ArrayList<Customer>();
            for (Customer c : CustomerDaoImpl.dao.queryByServerIds(serverIds)) {
                if (c.isDelete != IsDelete.YES) {
                    list.add(c);
                }
            }
            return list;
        } catch (SQLException e) {
            AppLogger.log(TAG, "getCustomers: " + e);
            return null;
        }
    }

    /**
     * 确认这些客户在本地; 本地没有的记入日志. 返回本地有的客户.
     */
    public static List<Customer> loadCustomers(Collection<Long> serverIds, boolean force) {
        List<Customer> found = getCustomers(serverIds);
        // Compares against the distinct ids so repeated ids in serverIds are not counted as
        // missing; e.g. ids {5, 5, 7} with one stored row for 5 logs "1 not in store".
        if (found != null && serverIds != null && found.size() < new HashSet<Long>(serverIds).size()) {
            AppLogger.log(TAG, "loadCustomers: " + (new HashSet<Long>(serverIds).size() - found.size()) + " not in store");
        }
        // Nothing is fetched from the server here; the result is just what getCustomers returned,
        // null on a database error.
        return found;
    }

    /**
     * 补全客户: 没有列表的字段置空列表, 以便转换
     */
    public static void fillCustomers(List<Customer> customers) {
        if (customers == null) {
            return;
        }
        for (Customer c : customers) {
            // Only null fields are replaced, so existing contact lists, label docs and follower
            // lists are kept as they are.
            if (c.contacts == null) {
                c.contacts = new ArrayList<Customer.CusContact>();
            }
            if (c.labelDoc == null) {
                c.labelDoc = new CustomerLabelDoc();
            }
            if (c.followIds == null) {
                c.followIds = new ArrayList<Long>();
            }
        }
    }

    /**
     * 当前用户是负责人或跟进人
     */
    static boolean isMine(Customer c, long me) {
        // True when me is the principal or appears in followIds; a null followIds leaves only the
        // principal check.
        return c.principalId == me || (c.followIds != null && c.followIds.contains(me));
    }

    /**
     * 客户是否带有所选标签中的某个二级标签; 没有选中任何二级标签时不过滤
     */
    public static boolean matchesLabels(CustomerLabelDoc customerLabels, CustomerLabelDoc selected) {
        // No selection at all means no filtering.
        if (selected == null || selected.labelRecords == null) {
            return true;
        }
        // Only second-level labels, the children of each selected record, are collected; ids of 0
        // or less are ignored, and the top-level categories themselves never filter.
        Set<Long> wanted = new HashSet<Long>();
        for (CustomerLabelDoc.CustomerLabelRecord r : selected.labelRecords) {
            if (r.childCustomerLabels != null) {
                for (CustomerLabelDoc.CustomerLabelRecord child : r.childCustomerLabels) {
                    if (child.customerLabel != null && child.customerLabel.id > 0) {
                        wanted.add(child.customerLabel.id);
                    }
                }
            }
        }
        // A selection with categories but no child labels also lets every customer pass.
        if (wanted.isEmpty()) {
            return true;
        }
        // From here a filter is active, so a customer without label records fails it.
        if (customerLabels == null || customerLabels.labelRecords == null) {
            return false;
        }
        // One shared child id is enough: e.g. selected children {11, 12} and a customer tagged
        // with 12 and 30 matches.
        for (CustomerLabelDoc.CustomerLabelRecord r : customerLabels.labelRecords) {
            if (r.childCustomerLabels != null) {
                for (CustomerLabelDoc.CustomerLabelRecord child : r.childCustomerLabels) {
                    if (child.customerLabel != null && wanted.contains(child.customerLabel.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 两点间距离(米), 任一点为null时为-1
     */
    public static double distanceBetween(double lat1, double lng1, MapPosition to) {
        // -1 is the no-distance marker; page later keeps isLocated only for rows whose distance is
        // 0 or more.
        if (to == null) {
            return -1;
        }
        return distance(lat1, lng1, to.lat, to.lon);
    }

    /**
     * Great-circle (haversine) distance in metres between two latitude/longitude points in
     * degrees, on a sphere of radius 6371000 m.
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000d;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min(1, sqrt(a)) keeps rounding from pushing asin's argument above 1, which would give
        // NaN. E.g. two points 0.01 degrees of latitude apart give about 1112 m.
        return 2 * r * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /**
     * 列表行: 带跟进人姓名、是否负责人/跟进人, 给出位置时带距离
     */
    static CustomerLineVo toLine(Customer c, CustomerOrderField orderField, MapPosition position, long me) {
        // Base row from the converter; the fields set below depend on the current user me and the
        // optional reference position.
        CustomerLineVo vo = CustomerLineVo.Converter.convert(c, orderField);
        vo.isPrincipal = c.principalId == me;
        // isRelated means follower membership only and does not exclude isPrincipal; followed is
        // true when either holds.
        vo.isRelated = c.followIds != null && c.followIds.contains(me);
        vo.followed = vo.isPrincipal || vo.isRelated;
        if (c.followIds != null) {
            for (Long fid : c.followIds) {
                // One name per follower id in the same order; an unknown contact adds an empty
                // string so positions stay aligned with followIds.
                Contact contact = ContactService.getContact(fid);
                vo.followNames.add(contact == null ? "" : contact.name);
            }
        }
        // Distance is computed only when both a reference position and the customer's own location
        // exist; otherwise the row keeps what the converter set.
        if (position != null && c.isLocated()) {
            vo.distance = distanceBetween(c.latitude, c.longitude, position);
        }
        return vo;
    }

    /**
     * 按排序方式排好后, 取 lastId 之后的 count 行(lastId 为0时从头取)
     */
    static CustomerListResponse page(List<Customer> customers, CustomerSortType sortType, MapPosition position,
                                     long lastId, int count, long me) {
        // A null sortType still yields an order field (DEFAULT's) for building the rows, while the
        // sort below falls through to sortByDefault.
        final CustomerOrderField field = (sortType == null ? CustomerSortType.DEFAULT : sortType).orderField;
        List<CustomerLineVo> lines = new ArrayList<CustomerLineVo>();
        for (Customer c : customers) {
            lines.add(toLine(c, field, position, me));
        }
        // Distance sorting needs a position; NEAR_BY without one falls through to the default
        // sort. Before sorting, rows whose distance is negative lose isLocated.
        if (sortType == CustomerSortType.NEAR_BY && position != null) {
            for (CustomerLineVo vo : lines) {
                vo.isLocated = vo.isLocated && vo.distance >= 0;
            }
            CustomerLineVo.Sorter.sortByDistance(lines);
        } else if (sortType == CustomerSortType.LAST_FOLLOW_TIME) {
            CustomerLineVo.Sorter.sortByLastFollowTime(lines);
        } else {
            CustomerLineVo.Sorter.sortByDefault(lines);
        }
        // Keyset paging: the slice starts just after the row whose serverId equals lastId; when
        // lastId is 0 or not found it starts at the first row. E.g. 10 sorted rows, lastId at
        // index 3 and count 5 give rows 4 to 8 with totalCount 10.
        int from = 0;
        if (lastId > 0) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).serverId == lastId) {
                    from = i + 1;
                    break;
                }
            }
        }
        CustomerListResponse rsp = new CustomerListResponse();
        // totalCount is the number of rows before slicing, not the size of the page.
        rsp.totalCount = lines.size();
        // Both ends are clamped, so a lastId on the final row or a negative count yields an empty
        // page instead of an exception.
        rsp.customers = new ArrayList<CustomerLineVo>(lines.subList(Math.min(from, lines.size()),
                Math.min(lines.size(), from + Math.max(0, count))));
        return rsp;
    }

    /**
     * Full scan of queryAll, filtered in memory by isMine, so the result holds customers where me
     * is principal or follower.
     */
    static List<Customer> queryMine(long me) throws SQLException {
        List<Customer> mine = new ArrayList<Customer>();
        // Each call reads the whole table; list methods call this once per request.
        for (Customer c : CustomerDaoImpl.dao.queryAll()) {
            if (isMine(c, me)) {
                mine.add(c);
            }
        }
        return mine;
    }

    /**
     * 我跟进的客户, 按跟进时间分页(列表表头的"最新跟进"); 本地结果(LOCALE)之后, 从服务端取来(第一页时; 后面的页读它存下的)再送一次最新结果(NET)
     */
    public static void loadCustomers(final long startId, final long firstTime, final int count,
                                     final DataCallback callback, boolean refresh) {
        // fetch runs only for the NET pass and only on the first page (startId 0); later pages
        // read what that first fetch stored locally.
        sendLocaleThenNet("loadCustomers", callback, new LocalQuery<CustomerListResponse>() {
            @Override
            public void fetch(long me) throws SQLException {
                if (startId == 0) {
                    fetchAll(0, null);
                }
            }

            @Override
            public CustomerListResponse query(long me) throws SQLException {
                // Always FOLLOW_TIME order with no position, so no distances are computed.
                return page(queryMine(me), CustomerSortType.FOLLOW_TIME, null, startId, count, me);
            }
        });
    }

    /** 当前用户(me)的一次本地查询 */
    private interface LocalQuery<T> {
        /**
         * Called twice per request: once for the LOCALE pass and once more after fetch for the NET
         * pass.
         */
        T query(long me) throws SQLException;

        /** 最新结果(NET)之前从服务端取来存入本地 */
        default void fetch(long me) throws SQLException {
        }
    }

    /**
     * 在后台线程把 query 的结果先作为本地结果(LOCALE)、fetch 之后再作为最新结果(NET)送出; 查库出错时送出 CODE_SQL
     */
    private static <T> void sendLocaleThenNet(final String what, final DataCallback callback, final LocalQuery<T> query) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Read once per run, so both passes query for the same user id.
                long me = MoaApplication.getInstance().getCurrentUserId();
                // The fixed array order means LOCALE is always queried and delivered before NET,
                // each as its own DataResult.
                for (DataCallback.ResultSource source : new DataCallback.ResultSource[]{
                        DataCallback.ResultSource.LOCALE, DataCallback.ResultSource.NET}) {
                    DataCallback.DataResult<T> result = new DataCallback.DataResult<T>();
                    result.source = source;
                    try {
                        // fetch sits inside the try, so a database failure while merging server
                        // rows turns the NET result into a CODE_SQL error instead of skipping it.
                        if (source == DataCallback.ResultSource.NET) {
                            query.fetch(me);
                        }
                        result.data = query.query(me);
                    } catch (SQLException e) {
                        AppLogger.log(TAG, what + ": " + e);
                        result.isError = true;
                        result.errorCode = CallbackUtils.CODE_SQL;
                    }
                    // Errors go through the same onResult call with isError set and source still
                    // filled, so the caller can tell which pass failed.
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 我跟进的客户, 按标签过滤、按 sortType 排序后分页(以 lastId 定位); sortTime 不为null时只取这段时间内未跟进的.
     * 第一页(lastId <= 0)时先从服务端取来(同 loadCustomers), 后面的页读它存下的
     */
    public static void filterCustomers(final long lastId, final MapPosition position, final int count,
                                       final CustomerLabelDoc labels, final CustomerSortType sortType,
                                       Long sortTime, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // lastId of 0 or less marks the first page, which refreshes my customers from
                    // the server before reading.
                    if (lastId <= 0) {
                        fetchAll(0, null);
                    }
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    // Same label, time filter and paging as fetchCustomers, but over queryMine
                    // instead of queryViewable.
                    CallbackUtils.successCallback(callback, pageWithLabels(queryMine(me), labels, sortType, sortTime, position, lastId, count, me));
                } catch (SQLException e) {
                    AppLogger.log(TAG, "filterCustomers: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * scope 中带有 labels 中某个标签(sortTime 不为null时且最近 sortTime 毫秒内未跟进)的客户, 排序后分页
     */
    private static CustomerListResponse pageWithLabels(List<Customer> scope, CustomerLabelDoc labels, CustomerSortType sortType,
                                                       Long sortTime, MapPosition position, long lastId, int count, long me) {
        List<Customer> matched = new ArrayList<Customer>();
        for (Customer c : scope) {
            // sortTime is a window in ms: with 86400000 a customer passes only if its followTime
            // is at least one day before now. A null sortTime disables the time check.
            if (matchesLabels(c.labelDoc, labels) && (sortTime == null || c.followTime <= System.currentTimeMillis() - sortTime)) {
                matched.add(c);
            }
        }
        return page(matched, sortType, position, lastId, count, me);
    }

    /**
     * 我有权查看的他人的客户: 负责人在我的查看权限(成员及部门的成员)之内, contactIds 不为空时只取其中的负责人
     */
    static List<Customer> queryViewable(long me, List<Long> contactIds) throws SQLException {
        LegWorkPermission permission = LegWorkPermissionService.INSTANCE.getPermission(me, PermissionType.PERMISSION_CUSTOMER);
        List<Customer> list = new ArrayList<Customer>();
        // Without view rights the result is an empty list, never null.
        if (!canView(permission)) {
            return list;
        }
        // View-all skips the member check; otherwise the principal must be in the id list that
        // LegWorkPermissionService.members builds from the record.
        boolean all = permission.viewsAll();
        List<Long> members = LegWorkPermissionService.INSTANCE.members(permission);
        for (Customer c : CustomerDaoImpl.dao.queryAll()) {
            // My own customers are skipped, so massTextingTargets with type 0 can add this list to
            // queryMine without holding any row twice.
            if (isMine(c, me)) {
                continue;
            }
            if (!all && !members.contains(c.principalId)) {
                continue;
            }
            // A null or empty contactIds applies no principal filter.
            if (contactIds != null && !contactIds.isEmpty() && !contactIds.contains(c.principalId)) {
                continue;
            }
            list.add(c);
        }
        return list;
    }

    /**
     * 服务端客户搜索的请求: 范围 type(0 我负责的, 1 我可以查看的他人的, 查看权限为 principals 或 all)
     */
    static class SearchJson {
        String keyword;
        int type;
        /**
         * Maximum number of rows wanted; fetchAll sends Integer.MAX_VALUE to ask for all of them.
         */
        int count;
        boolean all;
        List<Long> principals = new ArrayList<Long>();
        /**
         * Server ids passed in by searchByNet from its excludedIds, to keep already shown
         * customers out of the answer.
         */
        List<Long> excluded = new ArrayList<Long>();
    }

    /** 服务端客户搜索的应答 */
    static class SearchRspJson {
        int result;
        List<SearchCustomerJson> customers;
        /**
         * Read by searchByNet only when a page fills up on the last scope, to decide hasMore.
         */
        boolean more;
    }

    static class SearchCustomerJson {
        long id;
        String name;
        String addr;
        long principalId;
        long createTime;
        /**
         * Compared with the local modifyTime in localCopy to decide whether the editable fields
         * are overwritten.
         */
        long modifyTime;
        long followTime;
        /**
         * Replaces the local follower list whenever localCopy writes the row.
         */
        List<Long> followIds;
        /** 编号、网址、备注 */
        String custmno;
        String websites;
        String introduction;
        /** 地图上的位置, 没有时为0 */
        double latitude;
        double longitude;
        /** 客户标签, CustomerLabelDoc 的 JSON, 没有时为null */
        String labels;
        /** 客户联系人, CusContact 列表的 JSON, 没有时为null */
        String contacts;
    }

    /**
     * 在服务端按名称搜索客户(不计大小写), 在调用线程上同步回调 CustomerSearchResult: 先搜 currentType 范围(我跟进的 FOLLOW,
     * 之后是我可以查看的 CC_TO_ME), 跳过 excludedIds 中已返回的客户; 一个范围不足 limit 条时接着搜下一个范围.
     * searchType 为最后搜到的范围, 搜完最后一个范围时 hasMore 为 1(到底). 本地没有的客户存入本地, 以便打开.
     * reserved 为协议的保留参数(送 -1).
     */
    public static void searchByNet(List<Long> excludedIds, CustomerSearchType firstType, CustomerSearchType currentType,
                                   String keyword, int limit, CustomerSortType sortType, int reserved, int cursor,
                                   ResultCallback callback) throws IOException {
        CustomerSearchResult page = new CustomerSearchResult();
        page.customers = new ArrayList<Customer>();
        try {
            long me = MoaApplication.getInstance().getCurrentUserId();
            LegWorkPermission permission = LegWorkPermissionService.INSTANCE.getPermission(me, PermissionType.PERMISSION_CUSTOMER);
            // A null currentType starts at firstType; otherwise the search resumes at the scope
            // the previous page ended in.
            CustomerSearchType type = currentType == null ? firstType : currentType;
            while (true) {
                SearchJson req = new SearchJson();
                // A null keyword searches with the empty string; others are sent trimmed.
                req.keyword = keyword == null ? "" : keyword.trim();
                req.type = type == CustomerSearchType.FOLLOW ? 0 : 1;
                // Only the rows still missing from this page are requested: e.g. limit 20 with 15
                // found in FOLLOW asks CC_TO_ME for 5.
                req.count = limit - page.customers.size();
                if (excludedIds != null) {
                    req.excluded.addAll(excludedIds);
                }
                // The permission scope is sent with every request, the FOLLOW one included; a null
                // record leaves all false and principals empty.
                if (permission != null) {
                    req.all = permission.viewsAll();
                    req.principals.addAll(LegWorkPermissionService.INSTANCE.members(permission));
                }
                SearchRspJson rsp = new SearchRspJson();
                // CC_TO_ME is queried only with view rights; otherwise an empty response stands in
                // and the loop goes on as if nothing matched.
                if (type == CustomerSearchType.FOLLOW || canView(permission)) {
                    ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_SEARCH, req, SearchRspJson.class);
                    // A server error ends the whole search; rows already found in an earlier scope
                    // are not delivered.
                    if (r.isError) {
                        CallbackUtils.errorCallback(callback, r.errorCode);
                        return;
                    }
                    rsp = (SearchRspJson) r.data;
                }
                if (rsp.customers != null) {
                    for (SearchCustomerJson found : rsp.customers) {
                        // Each hit goes through localCopy, so the page carries stored rows that
                        // can be opened afterwards.
                        page.customers.add(localCopy(found));
                    }
                }
                page.searchType = CustomerSearchResult.codeOf(type);
                // True for CC_TO_ME, the last enum constant, since scopes advance by ordinal.
                boolean last = type.ordinal() == CustomerSearchType.values().length - 1;
                if (page.customers.size() >= limit) {
                    // Page full: hasMore is 1 only when this is the last scope and the server
                    // reported no further rows, else 0 so the caller asks again from this scope.
                    page.hasMore = last && !rsp.more ? 1 : 0;
                    break;
                }
                // A short page on the last scope means the end has been reached.
                if (last) {
                    page.hasMore = 1;
                    break;
                }
                // A short page on an earlier scope continues with the next scope, filling the same
                // page.
                type = CustomerSearchType.values()[type.ordinal() + 1];
            }
            CallbackUtils.successCallback(callback, page);
        } catch (SQLException e) {
            AppLogger.log(TAG, "searchByNet: " + e);
            CallbackUtils.sqlExceptionErrorCallback(callback);
        }
    }

    /**
     * 搜到的客户: 本地有时用本地的(最后跟进时间与跟进人换成服务端的, 服务端的修改较新时名称、地址、编号、网址、备注、位置、标签与联系人也换), 否则按服务端的存入本地
     */
    static Customer localCopy(SearchCustomerJson found) throws SQLException {
        Customer c = CustomerDaoImpl.dao.queryByServerId(found.id);
        // edited is true for new rows and for rows whose server modifyTime is strictly newer;
        // equal times keep the local editable fields.
        boolean edited = c == null || found.modifyTime > c.modifyTime;
        if (c == null) {
            c = new Customer();
            c.serverId = found.id;
            c.principalId = found.principalId;
            c.createTime = found.createTime;
            c.isDelete = IsDelete.NO;
            fillCustomers(Collections.singletonList(c));
        } else if (!edited && c.followTime == found.followTime && found.followIds.equals(c.followIds)) {
            return c;
        }
        if (edited) {
            c.name = found.name;
            c.addr = found.addr;
            c.number = found.custmno;
            c.website = found.websites;
            c.note = found.introduction;
            c.latitude = found.latitude;
            c.longitude = found.longitude;
            c.labelDoc = Customer.labelsOf(found.labels);
            c.contacts = Customer.contactsOf(found.contacts);
            c.modifyTime = found.modifyTime;
        }
        // Follow time and followers always take the server's values, even when the local edit is
        // newer.
        c.followTime = found.followTime;
        c.followIds = found.followIds;
        // New rows and merged rows are both written here; fetchAll then uses the returned row's
        // serverId.
        CustomerDaoImpl.dao.insertOrUpdate(c);
        return c;
    }

    /**
     * 从服务端取我的查看权限和我可以查看的他人的客户(不限名称), 没有的存入本地; 取不到时用本地的
     */
    static void fetchViewable(long me) throws SQLException {
        // The permission record is refreshed first, so the scope sent to fetchAll matches the
        // server's current rights.
        LegWorkRequests.syncPermissions(PermissionType.PERMISSION_CUSTOMER, me);
        LegWorkPermission permission = LegWorkPermissionService.INSTANCE.getPermission(me, PermissionType.PERMISSION_CUSTOMER);
        // Without view rights nothing is requested and the stored rows stay as they are.
        if (canView(permission)) {
            fetchAll(1, permission);
        }
    }

    /**
     * 从服务端取范围 type(0 我负责或跟进的, 1 按 permission 我可以查看的他人的)的全部客户, 没有的存入本地; 取不到时用本地的.
     * 取到我的客户时, 本地记着我跟进而服务端已不列给我的客户去掉我这个跟进人
     */
    static void fetchAll(int type, LegWorkPermission permission) throws SQLException {
        SearchJson req = new SearchJson();
        req.keyword = "";
        req.type = type;
        // No paging: every matching customer is requested in one answer.
        req.count = Integer.MAX_VALUE;
        if (permission != null) {
            req.all = permission.viewsAll();
            req.principals.addAll(LegWorkPermissionService.INSTANCE.members(permission));
        }
        ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_SEARCH, req, SearchRspJson.class);
        // On an error or a null list nothing changes locally, so callers fall back to the stored
        // rows.
        if (!r.isError && ((SearchRspJson) r.data).customers != null) {
            Set<Long> listed = new HashSet<Long>();
            for (SearchCustomerJson found : ((SearchRspJson) r.data).customers) {
                // Collects the served ids after merging, for the follower cleanup below.
                listed.add(localCopy(found).serverId);
            }
            long me = MoaApplication.getInstance().getCurrentUserId();
            // Cleanup runs only for scope 0; for scope 1 the loop walks an empty list.
            for (Customer c : type == 0 ? queryMine(me) : new ArrayList<Customer>()) {
                if (!listed.contains(c.serverId) && c.principalId != me) {
                    // Saved right away, so queryMine no longer returns this customer.
                    c.followIds.remove(Long.valueOf(me));
                    CustomerDaoImpl.dao.insertOrUpdate(c);
                }
            }
        }
    }

    /**
     * 我可以查看的客户, 分页; 先本地(LOCALE), 从服务端取来后为最新(NET); 只在第一页时取, 后面的页读它存下的
     */
    public static void loadViewableCustomers(final long startId, final int count, final DataCallback callback, boolean refresh) {
        sendLocaleThenNet("loadViewableCustomers", callback, new LocalQuery<List<CustomerLineVo>>() {
            @Override
            public void fetch(long me) throws SQLException {
                // As in loadCustomers, only the first page (startId 0) syncs permission and
                // viewable customers from the server.
                if (startId == 0) {
                    fetchViewable(me);
                }
            }

            @Override
            public List<CustomerLineVo> query(long me) throws SQLException {
                // Sorted by CREATE_TIME with no position; only the rows are returned and
                // totalCount is dropped.
                return page(queryViewable(me, null), CustomerSortType.CREATE_TIME, null, startId, count, me).customers;
            }
        });
    }

    /**
     * 我可以查看的客户, 按负责人、标签过滤后排序分页
     */
    public static void fetchCustomers(final long startId, final MapPosition position, final int count,
                                      final CustomerLabelDoc labels, final CustomerSortType sortType,
                                      final List<Long> contactIds, Long sortTime, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    // Unlike filterCustomers, this syncs permission and viewable customers from
                    // the server on every page, not only the first.
                    fetchViewable(me);
                    CallbackUtils.successCallback(callback, pageWithLabels(queryViewable(me, contactIds), labels, sortType, sortTime, position, startId, count, me));
                } catch (SQLException e) {
                    AppLogger.log(TAG, "fetchCustomers: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 单个客户的列表行, 客户不存在或已删除时送出 DATA_DELETED; 在主线程送出(列表在回调里改界面)
     */
    public static void getCustomerLineVo(final long serverId, final CustomerSortType sortType, ResultCallback uiCallback) {
        final ResultCallback callback = LegWorkService.onMainThread(uiCallback);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Customer c = getCustomer(serverId);
                    if (c == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.CUSTOMER_DELETED);
                    } else {
                        // Row built without a position, so it carries no distance.
                        CallbackUtils.successCallback(callback, toLine(c, sortType.orderField, null,
                                MoaApplication.getInstance().getCurrentUserId()));
                    }
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 与新客户相似的已有客户: 名称相同(不计大小写与首尾空白), 或某个手机/电话号码相同
     */
    public static SimilarCustomerResponse findSimilar(Customer customer, List<Customer> existing, long me) {
        SimilarCustomerResponse rsp = new SimilarCustomerResponse();
        // The new name is trimmed and compared case-insensitively with each trimmed stored name;
        // an empty name never matches.
        String name = customer.name == null ? "" : customer.name.trim();
        Set<String> mobiles = new HashSet<String>();
        Set<String> phones = new HashSet<String>();
        // Mobiles and landlines go into separate sets, so a mobile only matches mobiles and a
        // landline only landlines.
        if (customer.contacts != null) {
            for (Customer.CusContact cc : customer.contacts) {
                addNumbers(mobiles, cc.mobiles);
                addNumbers(phones, cc.phones);
            }
        }
        for (Customer c : existing) {
            SimilarCustomerResponse.MatchType type = null;
            String keyword = null;
            // A name match wins; the number checks below run only when the name did not match.
            if (name.length() > 0 && c.name != null && c.name.trim().equalsIgnoreCase(name)) {
                type = SimilarCustomerResponse.MatchType.NAME;
                keyword = c.name.trim();
            }
            if (type == null && c.contacts != null) {
                for (Customer.CusContact cc : c.contacts) {
                    // For each stored contact mobiles are tried before landlines, and the first
                    // shared number ends the search for this customer.
                    keyword = firstShared(mobiles, cc.mobiles);
                    if (keyword != null) {
                        type = SimilarCustomerResponse.MatchType.MOBILE;
                        break;
                    }
                    keyword = firstShared(phones, cc.phones);
                    if (keyword != null) {
                        type = SimilarCustomerResponse.MatchType.PHONE;
                        break;
                    }
                }
            }
            if (type != null) {
                SimilarCustomerResponse.SimilarCustomerLineEntity entity = new SimilarCustomerResponse.SimilarCustomerLineEntity();
                entity.customerLine = toLine(c, CustomerOrderField.CREATE_TIME, null, me);
                entity.matchType = type;
                // keyword is the matched text: the stored trimmed name or the shared trimmed
                // number.
                entity.keyword = keyword;
                rsp.items.add(entity);
            }
        }
        return rsp;
    }

    /**
     * Blank and null numbers are skipped; kept numbers are trimmed, so " 138 " and "138" count as
     * the same.
     */
    private static void addNumbers(Set<String> to, List<String> numbers) {
        if (numbers != null) {
            for (String n : numbers) {
                if (n != null && n.trim().length() > 0) {
                    to.add(n.trim());
                }
            }
        }
    }

    /**
     * First number of others that, once trimmed, is in the set; null when none is shared or others
     * is null.
     */
    private static String firstShared(Set<String> numbers, List<String> others) {
        if (others != null) {
            for (String n : others) {
                if (n != null && numbers.contains(n.trim())) {
                    return n.trim();
                }
            }
        }
        return null;
    }

    /**
     * 新建(serverId 为0)或修改的客户告知服务端, 客户分析的统计与新增列表按服务端的客户计算.
     * 返回服务端的结果, 其 data 为服务端存下的编号(新客户的由服务端给出); 失败时记日志
     */
    private static ResultCallback.CallbackResult<?> tellServer(final Customer customer) {
        // One-slot array through which the anonymous callback hands its result back to this
        // method.
        final ResultCallback.CallbackResult<?>[] told = new ResultCallback.CallbackResult<?>[1];
        CdaProtobufNet.saveCustomer(customer, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    AppLogger.log(TAG, "tellServer " + customer.serverId + ": " + result.errorCode);
                }
                told[0] = result;
            }
        });
        // Returns what the callback stored by the time saveCustomer returned; callers read
        // isError, errorCode and data from it.
        return told[0];
    }

    /**
     * 新建客户, 当前用户为负责人. force 为false时先查相似客户, 有则不建, 送出带 conflict 的
     * CustomerSaveResult; 建成时送出 CustomerSaveResult(force为false) 或新客户的 CustomerLineVo(force为true).
     * 名称为空时送出 INVALID_PARAM, 服务端没有收下时送出其错误码.
     */
    public static void createCustomer(final Customer customer, final boolean force, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A null customer or a name that is blank after trimming fails before any database
                // access.
                if (customer == null || TextUtils.isEmpty(customer.name == null ? null : customer.name.trim())) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    CustomerSaveResult result = new CustomerSaveResult();
                    // The duplicate check scans all stored rows; any hit comes back as a success
                    // result holding the conflict list, and nothing is saved.
                    if (!force) {
                        SimilarCustomerResponse similar = findSimilar(customer, CustomerDaoImpl.dao.queryAll(), me);
                        if (!similar.items.isEmpty()) {
                            result.conflict = similar;
                            CallbackUtils.successCallback(callback, result);
                            return;
                        }
                    }
                    long now = System.currentTimeMillis();
                    customer.name = customer.name.trim();
                    // serverId 0 and id 0 mark the row as new for both the server save and the
                    // local insert.
                    customer.serverId = 0;
                    customer.principalId = me;
                    customer.createTime = now;
                    customer.modifyTime = now;
                    customer.isDelete = IsDelete.NO;
                    fillCustomers(Collections.singletonList(customer));
                    customer.id = 0;
                    // 编号由服务端给出(同事的客户也在那里); 服务端收下却没给编号时暂用本地的下一个
                    ResultCallback.CallbackResult<?> told = tellServer(customer);
                    if (told.isError) {
                        CallbackUtils.errorCallback(callback, told.errorCode);
                        return;
                    }
                    // The server's id is used when given; otherwise the stored maximum plus one,
                    // e.g. a maximum of 880 gives 881.
                    customer.serverId = told.data != null ? (Long) told.data : CustomerDaoImpl.dao.maxServerId() + 1;
                    // Stored only after the server accepted it, so a rejected customer never
                    // reaches the local table.
                    CustomerDaoImpl.dao.insertOrUpdate(customer);
                    List<CustomerHistoryRsp.HistoryEntry.HistoryChange> changes = new ArrayList<CustomerHistoryRsp.HistoryEntry.HistoryChange>();
                    // Each non-empty field is recorded as an ADD with its new value; empty fields
                    // are left out.
                    addChange(changes, "name", CustomerHistoryRsp.HistoryEntry.ChangeType.ADD, null, customer.name);
                    addChange(changes, "addr", CustomerHistoryRsp.HistoryEntry.ChangeType.ADD, null, customer.addr);
                    addChange(changes, "websites", CustomerHistoryRsp.HistoryEntry.ChangeType.ADD, null, customer.website);
                    addChange(changes, "introduction", CustomerHistoryRsp.HistoryEntry.ChangeType.ADD, null, customer.note);
                    addChange(changes, "post", CustomerHistoryRsp.HistoryEntry.ChangeType.ADD, null, historyPlace(customer));
                    // History failures are only logged; the create still reports success.
                    recordHistory(customer.serverId, changes);
                    result.sid = customer.serverId;
                    // force picks the reply type: a list row for a forced create, a
                    // CustomerSaveResult holding sid otherwise.
                    if (force) {
                        CallbackUtils.successCallback(callback, toLine(customer, CustomerOrderField.CREATE_TIME, null, me));
                    } else {
                        CallbackUtils.successCallback(callback, result);
                    }
                } catch (SQLException e) {
                    AppLogger.log(TAG, "createCustomer: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 修改客户: 名称、地址、电话、网址、备注与联系人换成 changes 中的, 地图位置在 changes 有时才换
     * (没有时保留原来的); 名称为空时送出 INVALID_PARAM,
     * 客户不存在时送出 CUSTOMER_DELETED, 服务端没有收下时送出其错误码(本地的不改). 成功时送出修改后的 CustomerLineVo.
     */
    public static void updateCustomer(final long serverId, final Customer changes, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Rejects a null change set or a name blank after trimming before reading
                // anything.
                if (changes == null || TextUtils.isEmpty(changes.name == null ? null : changes.name.trim())) {
                    CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
                    return;
                }
                try {
                    // A missing or deleted customer gives CUSTOMER_DELETED before any change is
                    // made.
                    Customer c = getCustomer(serverId);
                    if (c == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.CUSTOMER_DELETED);
                        return;
                    }
                    // Changes are computed against the old values before c is overwritten; placed
                    // after the assignments below they would find nothing to record.
                    List<CustomerHistoryRsp.HistoryEntry.HistoryChange> edits = new ArrayList<CustomerHistoryRsp.HistoryEntry.HistoryChange>();
                    addChange(edits, "name", CustomerHistoryRsp.HistoryEntry.ChangeType.MODIFY, c.name, changes.name.trim());
                    addChange(edits, "addr", CustomerHistoryRsp.HistoryEntry.ChangeType.MODIFY, c.addr, changes.addr);
                    addChange(edits, "websites", CustomerHistoryRsp.HistoryEntry.ChangeType.MODIFY, c.website, changes.website);
                    addChange(edits, "introduction", CustomerHistoryRsp.HistoryEntry.ChangeType.MODIFY, c.note, changes.note);
                    // isLocated on changes decides whether the position is replaced; without it
                    // the stored coordinates stay.
                    if (changes.isLocated()) {
                        addChange(edits, "post", CustomerHistoryRsp.HistoryEntry.ChangeType.MODIFY, historyPlace(c), historyPlace(changes));
                        c.latitude = changes.latitude;
                        c.longitude = changes.longitude;
                    }
                    c.name = changes.name.trim();
                    c.addr = changes.addr;
                    // The number is replaced but, unlike name, address, website and note, produces
                    // no history entry.
                    c.number = changes.number;
                    c.website = changes.website;
                    c.note = changes.note;
                    // A null contacts list keeps the stored contacts; an empty list clears them.
                    if (changes.contacts != null) {
                        c.contacts = changes.contacts;
                    }
                    c.modifyTime = System.currentTimeMillis();
                    // The server sees the merged row first; on rejection the method returns before
                    // insertOrUpdate, so the table keeps the old values.
                    ResultCallback.CallbackResult<?> told = tellServer(c);
                    if (told.isError) {
                        CallbackUtils.errorCallback(callback, told.errorCode);
                        return;
                    }
                    CustomerDaoImpl.dao.insertOrUpdate(c);
                    // History is written only after the local save succeeded.
                    recordHistory(serverId, edits);
                    CallbackUtils.successCallback(callback, toLine(c, CustomerOrderField.CREATE_TIME, null,
                            MoaApplication.getInstance().getCurrentUserId()));
                } catch (SQLException e) {
                    AppLogger.log(TAG, "updateCustomer: " + e);
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 在服务端恢复企业已删除的客户, 跟进人换成 followers; 本地有这个客户时一并恢复
     */
    public static void restoreCustomer(final long serverId, final List<Long> followers, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The server restore comes first; on failure its error code is passed on and the
                // local table is not touched.
                ResultCallback.CallbackResult<?> restored = CdaProtobufNet.restore(CdaProtobufNet.KIND_CUSTOMER, serverId, followers);
                if (restored.isError) {
                    CallbackUtils.errorCallback(callback, restored.errorCode);
                    return;
                }
                try {
                    // getCustomer would hide a row still marked deleted, so the DAO is queried
                    // directly.
                    Customer c = CustomerDaoImpl.dao.queryByServerId(serverId);
                    if (c != null) {
                        c.isDelete = IsDelete.NO;
                        // A copy of followers is stored, or an empty list for null, so later
                        // changes to the caller's list do not reach the row.
                        c.followIds = followers == null ? new ArrayList<Long>() : new ArrayList<Long>(followers);
                        c.modifyTime = System.currentTimeMillis();
                        CustomerDaoImpl.dao.insertOrUpdate(c);
                    }
                    // Success carries serverId even when no local row existed to restore.
                    CallbackUtils.successCallback(callback, serverId);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /** 跟进人修改的请求与应答: 客户 id 加上 added、去掉 dropped, 应答服务端存下的跟进人 */
    static class FollowersJson {
        int result;
        long id;
        List<Long> added;
        List<Long> dropped;
        List<Long> followIds;
    }

    /**
     * 修改客户的跟进人: 在服务端加上 added, 去掉 dropped(dest 为选择后的全部, 供核对), 服务端接受后存入本地
     */
    public static void updateFollowers(final long customerSid, final List<Long> dest, final List<Long> added,
                                       final List<Long> dropped, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Customer c = getCustomer(customerSid);
                    if (c == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.CUSTOMER_DELETED);
                        return;
                    }
                    FollowersJson req = new FollowersJson();
                    req.id = customerSid;
                    // added and dropped are sent as given; dest is not sent to the server.
                    req.added = added;
                    req.dropped = dropped;
                    ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_FOLLOWERS, req, FollowersJson.class);
                    if (r.isError) {
                        CallbackUtils.errorCallback(callback, r.errorCode);
                        return;
                    }
                    // The follower list is replaced by the server's answer, not computed from
                    // added and dropped.
                    c.followIds = ((FollowersJson) r.data).followIds;
                    c.modifyTime = System.currentTimeMillis();
                    CustomerDaoImpl.dao.insertOrUpdate(c);
                    // The callback receives the server's follower list.
                    CallbackUtils.successCallback(callback, c.followIds);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 某客户 radius 米内(不含它自己)已定位的客户数
     */
    public static void queryNearCount(final int radius, final long customerSid, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Counts the rows nearby returns; a missing or unlocated centre customer gives
                    // 0.
                    CallbackUtils.successCallback(callback, nearby(radius, customerSid).size());
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 某客户 radius 米内的客户, 由近到远; offset 为已取到的最后一行的 id(0 为第一页), 取其后 count 个.
     * 结果为 CustomerLineVo 列表
     */
    public static void getNearbyCustomers(final int radius, final long customerSid, final int count, final int offset,
                                          final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<CustomerLineVo> near = nearby(radius, customerSid);
                    int from = 0;
                    // offset is matched against each row's id; an unknown offset sets from to the
                    // end, giving an empty page instead of restarting.
                    if (offset > 0) {
                        from = near.size();
                        for (int i = 0; i < near.size(); i++) {
                            if (near.get(i).id == offset) {
                                from = i + 1;
                                break;
                            }
                        }
                    }
                    // E.g. 12 rows with offset found at index 4 and count 5 return rows 5 to 9.
                    CallbackUtils.successCallback(callback,
                            new ArrayList<CustomerLineVo>(near.subList(from, Math.min(near.size(), from + count))));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * Scans every stored row, not only mine or viewable ones, for located customers within radius
     * metres of the centre customer.
     */
    static List<CustomerLineVo> nearby(int radius, long customerSid) throws SQLException {
        List<CustomerLineVo> list = new ArrayList<CustomerLineVo>();
        Customer center = getCustomer(customerSid);
        if (center == null || !center.isLocated()) {
            return list;
        }
        long me = MoaApplication.getInstance().getCurrentUserId();
        for (Customer c : CustomerDaoImpl.dao.queryAll()) {
            // The centre itself and rows without a location are skipped.
            if (c.serverId == customerSid || !c.isLocated()) {
                continue;
            }
            double d = distance(center.latitude, center.longitude, c.latitude, c.longitude);
            // radius is inclusive: a row exactly radius metres away is kept.
            if (d <= radius) {
                CustomerLineVo vo = toLine(c, CustomerOrderField.CREATE_TIME, null, me);
                vo.distance = d;
                vo.showDistance = true;
                list.add(vo);
            }
        }
        // Nearest first by the computed distance; Collections.sort is stable, so equal distances
        // keep scan order.
        Collections.sort(list, new Comparator<CustomerLineVo>() {
            @Override
            public int compare(CustomerLineVo a, CustomerLineVo b) {
                return Double.compare(a.distance, b.distance);
            }
        });
        return list;
    }

    /**
     * 群发对象: custmType 1 为我跟进的, 2 为我可查看的他人的, 0 为两者; 按标签过滤, 去掉 excluded
     */
    static List<Customer> massTextingTargets(CustomerLabelDoc labels, int custmType, List<Long> excluded) throws SQLException {
        long me = MoaApplication.getInstance().getCurrentUserId();
        List<Customer> pool = new ArrayList<Customer>();
        // Type 0 adds both pools; queryViewable already leaves out my own customers, so no
        // customer is added twice. Other type values add nothing.
        if (custmType == 0 || custmType == 1) {
            pool.addAll(queryMine(me));
        }
        if (custmType == 0 || custmType == 2) {
            pool.addAll(queryViewable(me, null));
        }
        List<Customer> targets = new ArrayList<Customer>();
        for (Customer c : pool) {
            // excluded holds server ids to drop; a null list drops none.
            if (matchesLabels(c.labelDoc, labels) && (excluded == null || !excluded.contains(c.serverId))) {
                targets.add(c);
            }
        }
        return targets;
    }

    /**
     * 收信号码: 客户各联系人的手机号, 去重
     */
    static Set<String> receivers(List<Customer> customers) {
        // A set, so a number shared by several contacts or customers is counted once.
        Set<String> mobiles = new HashSet<String>();
        for (Customer c : customers) {
            if (c.contacts != null) {
                for (Customer.CusContact cc : c.contacts) {
                    addNumbers(mobiles, cc.mobiles);
                }
            }
        }
        return mobiles;
    }

    /**
     * 群发短信: 含屏蔽词或条数不足时不发; 否则正文加签名按每条的字数计条数, 扣除后回调成功.
     * 结果为 SmsSendResult.
     */
    public static void sendMassTexting(final String content, final CustomerLabelDoc labels, final int custmType,
                                       final List<Long> excluded, final ResultCallback callback, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SmsSendResult result = new SmsSendResult();
                try {
                    // Account data (signature, per-message length, remaining count) comes from
                    // CustomerService2; an error there ends the send with its code.
                    ResultCallback.CallbackResult<?> r = CustomerService2.account();
                    if (r.isError) {
                        CallbackUtils.errorCallback(callback, r.errorCode);
                        return;
                    }
                    CustomerService2.SmsAccount sms = (CustomerService2.SmsAccount) r.data;
                    // Forbidden words are collected before anything else, and their presence
                    // outranks every other outcome below.
                    result.forbiddenWords = CustomerService2.findForbiddenWords(content, sms);
                    Set<String> to = receivers(massTextingTargets(labels, custmType, excluded));
                    // The signature counts toward the length of each message.
                    int length = (content == null ? 0 : content.length()) + (sms.sign == null ? 0 : sms.sign.length());
                    // Messages per receiver round up: e.g. 45 content characters plus a
                    // 10-character signature with eachLength 50 give ceil(55 / 50) = 2, so 30
                    // receivers need 60. A non-positive eachLength falls back to EACH_SMS_LENGTH;
                    // empty content gives 0.
                    int perReceiver = content == null || content.length() == 0 ? 0
                            : (int) Math.ceil(length / (double) (sms.eachLength > 0 ? sms.eachLength : EACH_SMS_LENGTH));
                    // Multiplied as long, so large receiver counts do not overflow int.
                    result.needCount = (long) perReceiver * to.size();
                    result.remainCount = sms.remaining;
                    if (!result.forbiddenWords.isEmpty()) {
                        result.code = SmsSendResult.FORBIDDEN_WORDS;
                    } else if (to.isEmpty() || perReceiver == 0) {
                        result.code = SmsSendResult.NO_RECEIVER;
                    } else if (!CustomerService2.consume(result.needCount, content)) {
                        result.code = SmsSendResult.INSUFFICIENT;
                    } else {
                        result.code = SmsSendResult.SUCCESS;
                        // remainCount is lowered locally from the balance read before sending.
                        result.remainCount -= result.needCount;
                    }
                    // Every outcome, refusals included, arrives as a success carrying its code in
                    // SmsSendResult.
                    CallbackUtils.successCallback(callback, result);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /** 每条短信的字数(未设置时) */
    static final int EACH_SMS_LENGTH = 50;

    /**
     * 免费短信正文: 模板里的第一个 %s 换成姓名; 结果为 FreeSmsVo
     */
    public static void loadFreeSmsContent(int type, long customerSid, final String template, final String userName,
                                          final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                FreeSmsVo vo = new FreeSmsVo();
                vo.template = template;
                // quoteReplacement keeps $ and backslash in the name literal; a null name inserts
                // nothing, and a template without %s is returned unchanged.
                vo.content = template == null ? null : template.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(userName == null ? "" : userName));
                CallbackUtils.successCallback(callback, vo);
            }
        });
    }

    // ------------------------------------------------------------------ 标签与字段设置(企业设置, 存服务端, 本地设置 customer_config 存一份)

    private static final Gson GSON = new Gson();

    private static final String CONFIG_PREFS = "customer_config";

    /**
     * Private preferences file holding the cached labels, the label id counter, field settings and
     * per-customer history.
     */
    private static android.content.SharedPreferences configPrefs() {
        return MoaApplication.getInstance().getSharedPreferences(CONFIG_PREFS, android.content.Context.MODE_PRIVATE);
    }

    /**
     * 在当前线程上发出一个 JSON 请求(模块30), 返回其结果, 数据为应答对象
     */
    static <R> ResultCallback.CallbackResult<?> request(int action, Object req, Class<R> rspType) {
        // The callback adds its result to a list and the method returns the first entry, so
        // JsonRequest.send must deliver the result before it returns.
        final List<ResultCallback.CallbackResult<?>> out = new ArrayList<ResultCallback.CallbackResult<?>>();
        // Every action sent through here uses module 30.
        JsonRequest.send(30, action, req, rspType, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                out.add(result);
            }
        }, null);
        return out.get(0);
    }

    /**
     * 客户标签的请求与应答: 企业的标签文档
     */
    static class LabelsJson {
        int result;
        CustomerLabelDoc labels;
    }

    /**
     * 企业的客户标签, 取自服务端(存一份在本地); 取不到时用本地那份
     */
    static synchronized CustomerLabelDoc readLabels() {
        // A successful answer replaces the cached copy; a null document is stored and returned as
        // an empty one.
        ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_LABELS_GET, new LabelsJson(), LabelsJson.class);
        if (!r.isError) {
            CustomerLabelDoc doc = ((LabelsJson) r.data).labels;
            doc = doc == null ? new CustomerLabelDoc() : doc;
            configPrefs().edit().putString("labels", GSON.toJson(doc)).commit();
            // 别人建的标签已占用的ID不再分配
            for (CustomerLabelDoc.CustomerLabelRecord record : doc.labelRecords) {
                // max becomes the largest id among the category and its labels, e.g. category 7
                // with labels 9 and 12 gives 12; label_seq is raised to it when lower, so
                // nextLabelId continues at 13.
                long max = record.customerLabel.id;
                // 没有标签的分类, 服务端可能给 null
                if (record.childCustomerLabels == null) {
                    record.childCustomerLabels = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
                }
                for (CustomerLabelDoc.CustomerLabelRecord child : record.childCustomerLabels) {
                    max = Math.max(max, child.customerLabel.id);
                }
                if (max > configPrefs().getLong("label_seq", 0)) {
                    configPrefs().edit().putLong("label_seq", max).commit();
                }
            }
            return doc;
        }
        // On a failed request the last cached document is used; with no cache an empty document.
        String json = configPrefs().getString("labels", null);
        CustomerLabelDoc doc = json == null ? null : GSON.fromJson(json, CustomerLabelDoc.class);
        return doc == null ? new CustomerLabelDoc() : doc;
    }

    /**
     * 整份标签存到服务端, 成功后存本地; 返回错误码, 成功时为0
     */
    static synchronized int writeLabels(CustomerLabelDoc doc) {
        LabelsJson req = new LabelsJson();
        req.labels = doc;
        ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_LABELS_SAVE, req, LabelsJson.class);
        if (r.isError) {
            return r.errorCode;
        }
        // The cache is updated only after the server accepted the document.
        configPrefs().edit().putString("labels", GSON.toJson(doc)).commit();
        // Bumped on every successful save.
        CustomerPermissions.LabelCache.version++;
        return 0;
    }

    static synchronized long nextLabelId() {
        // Increment, then store: with label_seq 12 this returns 13 and stores 13. synchronized
        // keeps two callers from getting the same id.
        long id = configPrefs().getLong("label_seq", 0) + 1;
        configPrefs().edit().putLong("label_seq", id).commit();
        return id;
    }

    /**
     * 企业的客户标签, 以 CustomerLabelDoc 回调
     */
    public static void loadLabels(final LoadCallback callback) {
        // onStart is called on the caller's thread before the read is queued; the result is
        // delivered on the executor thread, not wrapped for the main thread.
        callback.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CallbackUtils.successCallback(callback, readLabels());
            }
        });
    }

    /**
     * 标签分类及其标签的名称: 不能为空, 同级不能重名
     */
    static boolean isValidRecord(CustomerLabelDoc.CustomerLabelRecord record, List<CustomerLabelDoc.CustomerLabelRecord> siblings) {
        // A null record or label, or a category name blank after trimming, is invalid.
        if (record == null || record.customerLabel == null || TextUtils.isEmpty(record.customerLabel.name == null ? null : record.customerLabel.name.trim())) {
            return false;
        }
        for (CustomerLabelDoc.CustomerLabelRecord other : siblings) {
            // Siblings with the same id are skipped, so a category edited in place does not clash
            // with its own stored copy. The record's name is trimmed; sibling names are compared
            // as stored.
            if (other.customerLabel != null && other.customerLabel.id != record.customerLabel.id
                    && record.customerLabel.name.trim().equals(other.customerLabel.name)) {
                return false;
            }
        }
        // Child names must be non-blank and unique among themselves after trimming, e.g. "VIP" and
        // " VIP" clash.
        Set<String> names = new HashSet<String>();
        if (record.childCustomerLabels != null) {
            for (CustomerLabelDoc.CustomerLabelRecord child : record.childCustomerLabels) {
                if (child.customerLabel == null || TextUtils.isEmpty(child.customerLabel.name == null ? null : child.customerLabel.name.trim())
                        || !names.add(child.customerLabel.name.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 给新的分类和标签(ID不大于0)分配ID */
    static void assignLabelIds(CustomerLabelDoc.CustomerLabelRecord record) {
        if (record.customerLabel.id <= 0) {
            record.customerLabel.id = nextLabelId();
        }
        record.customerLabel.name = record.customerLabel.name.trim();
        if (record.childCustomerLabels != null) {
            for (CustomerLabelDoc.CustomerLabelRecord child : record.childCustomerLabels) {
                // Existing ids are kept; only ids of 0 or less take the next counter value.
                if (child.customerLabel.id <= 0) {
                    child.customerLabel.id = nextLabelId();
                }
                child.customerLabel.name = child.customerLabel.name.trim();
                // Names are trimmed here, after isValidRecord accepted them, and children are
                // flagged isChild.
                child.isChild = true;
            }
        }
    }

    /**
     * 新建标签分类(含其标签); 名称为空或重名时回调 NAME_REPEATED / INVALID_PARAM
     */
    public static void saveLabelRecord(final CustomerLabelDoc.CustomerLabelRecord record, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CustomerLabelDoc doc = readLabels();
                // Every validation failure, blank names included, is reported as NAME_REPEATED.
                if (!isValidRecord(record, doc.labelRecords)) {
                    CallbackUtils.errorCallback(callback, ErrorCodes.NAME_REPEATED);
                    return;
                }
                // The category id is zeroed, so assignLabelIds always gives it a fresh one even if
                // the caller supplied an id; child labels with ids above 0 keep them.
                record.customerLabel.id = 0;
                assignLabelIds(record);
                doc.labelRecords.add(record);
                // On failure the edited document is dropped, but label_seq has already advanced
                // past any ids handed out.
                int error = writeLabels(doc);
                if (error != 0) {
                    CallbackUtils.errorCallback(callback, error);
                    return;
                }
                CallbackUtils.successCallback(callback, record);
            }
        });
    }

    /**
     * 修改标签分类的名称及其标签, 分类不存在时回调 DATA_DELETED
     */
    public static void modifyLabel(final CustomerLabelDoc.CustomerLabelRecord record, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CustomerLabelDoc doc = readLabels();
                // The record is located with indexOf in the freshly read document, so it is found
                // only if an equal record is stored there.
                int index = doc.labelRecords.indexOf(record);
                if (index < 0) {
                    CallbackUtils.errorCallback(callback, ErrorCodes.DATA_DELETED);
                    return;
                }
                if (!isValidRecord(record, doc.labelRecords)) {
                    CallbackUtils.errorCallback(callback, ErrorCodes.NAME_REPEATED);
                    return;
                }
                assignLabelIds(record);
                // The stored category at that position is replaced wholesale by the caller's
                // record.
                doc.labelRecords.set(index, record);
                int error = writeLabels(doc);
                if (error != 0) {
                    CallbackUtils.errorCallback(callback, error);
                    return;
                }
                CallbackUtils.successCallback(callback, record);
            }
        });
    }

    /**
     * 删除标签分类, 分类不存在时回调 DATA_DELETED
     */
    public static void deleteLabel(final long labelId, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CustomerLabelDoc doc = readLabels();
                // A probe record carrying only the id is removed through List.remove(Object),
                // matched by the record's equals.
                CustomerLabelDoc.CustomerLabelRecord key = new CustomerLabelDoc.CustomerLabelRecord();
                key.customerLabel = new CustomerLabelDoc.CustomerLabel(labelId, null);
                if (!doc.labelRecords.remove(key)) {
                    CallbackUtils.errorCallback(callback, ErrorCodes.DATA_DELETED);
                    return;
                }
                int error = writeLabels(doc);
                if (error != 0) {
                    CallbackUtils.errorCallback(callback, error);
                    return;
                }
                CallbackUtils.successCallback(callback, Long.valueOf(labelId));
            }
        });
    }

    /**
     * 字段设置: 系统字段(客户名称与联系人姓名不可关闭, disable 为1)、标签字段与自定义属性, 以 CustomerAttrVo 在主线程回调
     */
    public static void loadCustomerAttrs(LoadCallback uiCallback) {
        // onStart runs on the caller's thread; the result goes through the main-thread wrapper
        // built before queuing.
        uiCallback.onStart();
        final ResultCallback callback = LegWorkService.onMainThread(uiCallback);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CallbackUtils.successCallback(callback, readAttrs());
            }
        });
    }

    /**
     * 读出字段设置, 并记入 CustomerPermissions
     */
    static synchronized CustomerAttrVo readAttrs() {
        CustomerAttrVo vo = buildAttrs();
        // Every read, the one after saving included, pushes the rebuilt settings into
        // CustomerPermissions.
        CustomerPermissions.getInstance().update(vo);
        return vo;
    }

    /**
     * 字段设置的请求与应答: 字段开关与自定义属性(企业的, 没有设置过时都为null)
     */
    static class AttrsJson {
        int result;
        List<CustomerAttr> attrs;
        List<CustomerProperty> properties;
    }

    /** 服务端的字段设置存一份在本地(服务端没有时去掉本地的) */
    private static void keepAttrs(AttrsJson settings) {
        // A null list in the answer clears the cached key, since putString with null removes the
        // entry in SharedPreferences.
        configPrefs().edit().putString("attrs", settings.attrs == null ? null : GSON.toJson(settings.attrs))
                .putString("properties", settings.properties == null ? null : GSON.toJson(settings.properties)).commit();
    }

    /**
     * 字段设置取自服务端(管理员在他的设备上设置); 取不到时用本地那份
     */
    static CustomerAttrVo buildAttrs() {
        // A server answer overwrites the cache; the result is then always built from the cache, so
        // online and offline take the same path.
        ResultCallback.CallbackResult<?> settings = request(ActionCodes.CUSTOMER_ATTRS_GET, new AttrsJson(), AttrsJson.class);
        if (!settings.isError) {
            keepAttrs((AttrsJson) settings.data);
        }
        CustomerAttrVo vo = new CustomerAttrVo();
        String json = configPrefs().getString("attrs", null);
        List<CustomerAttr> stored = json == null ? null
                : GSON.<List<CustomerAttr>>fromJson(json, new TypeToken<List<CustomerAttr>>() {}.getType());
        // One system attribute per PB_CustmAttrType constant, matched by ordinal against stored
        // entries with userDef 0; if several match, the last one wins.
        for (PB_CustmAttrType type : PB_CustmAttrType.values()) {
            CustomerAttr attr = null;
            if (stored != null) {
                for (CustomerAttr a : stored) {
                    if (a.userDef == 0 && a.attrType == type.ordinal()) {
                        attr = a;
                    }
                }
            }
            // Types with no stored entry default to on.
            if (attr == null) {
                attr = new CustomerAttr();
                attr.attrType = type.ordinal();
                attr.onOff = 1;
            }
            // Customer name and contact name are forced on and marked disable, overriding any
            // stored switch.
            if (type == PB_CustmAttrType.CM_CUSTM_NAME || type == PB_CustmAttrType.CM_CONTACT_NAME) {
                attr.onOff = 1;
                attr.disable = 1;
            }
            vo.attrs.add(attr);
        }
        CustomerAttrHelper.normalizeAttrVo(vo);
        // readLabels makes its own server request. Each category becomes a userDef 1 attribute
        // keyed by its id, on by default, with a stored switch for that id applied when present.
        vo.labelRecords = readLabels().labelRecords;
        for (CustomerLabelDoc.CustomerLabelRecord r : vo.labelRecords) {
            CustomerAttr attr = new CustomerAttr();
            attr.userDef = 1;
            attr.attrType = r.customerLabel.id;
            attr.name = r.customerLabel.name;
            attr.onOff = 1;
            if (stored != null) {
                for (CustomerAttr a : stored) {
                    if (a.userDef == 1 && a.attrType == attr.attrType) {
                        attr.onOff = a.onOff;
                    }
                }
            }
            vo.labelAttrs.add(attr);
        }
        String props = configPrefs().getString("properties", null);
        if (props != null) {
            List<CustomerProperty> all = GSON.fromJson(props, new TypeToken<List<CustomerProperty>>() {}.getType());
            // ownerType 0 goes to the customer properties; any other value to the contact
            // properties.
            for (CustomerProperty p : all) {
                (p.ownerType == 0 ? vo.customerProperties : vo.contactProperties).add(p);
            }
        }
        return vo;
    }

    /**
     * 字段开关与自定义属性存到服务端, 成功后存本地; 新属性(ID不大于0)由服务端分配ID. 属性名为空或同一归属下重名时回调 NAME_REPEATED.
     */
    public static void saveCustomerAttrs(final List<CustomerAttr> attrs, final List<CustomerProperty> properties,
                                         final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Set<String> names = new HashSet<String>();
                if (properties != null) {
                    for (CustomerProperty p : properties) {
                        // Names are keyed by ownerType plus trimmed name, so one name may appear
                        // once for customers and once for contacts; a blank name is also reported
                        // as NAME_REPEATED.
                        if (p.name == null || p.name.trim().length() == 0 || !names.add(p.ownerType + ":" + p.name.trim())) {
                            CallbackUtils.errorCallback(callback, ErrorCodes.NAME_REPEATED);
                            return;
                        }
                    }
                }
                AttrsJson req = new AttrsJson();
                req.attrs = attrs;
                // A null properties list is sent as an empty one.
                req.properties = properties == null ? new ArrayList<CustomerProperty>() : properties;
                ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_ATTRS_SAVE, req, AttrsJson.class);
                if (r.isError) {
                    CallbackUtils.errorCallback(callback, r.errorCode);
                    return;
                }
                // Locks the class like the synchronized readers, so a cache write cannot
                // interleave with readAttrs or readLabels.
                synchronized (CustomerService.class) {
                    // The cache is filled from the server's answer, not from the request.
                    keepAttrs((AttrsJson) r.data);
                }
                // readAttrs asks the server again and returns the rebuilt settings.
                CallbackUtils.successCallback(callback, readAttrs());
            }
        });
    }

    /**
     * 客户详情: 先送本地结果(LOCALE), 再送最新结果(NET). 客户不存在时回调 CUSTOMER_DELETED,
     * 已删除的客户以 deleted 为true送出.
     */
    public static void getCustomerDetail(final long serverId, final DataCallback callback, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (DataCallback.ResultSource source : new DataCallback.ResultSource[]{
                        DataCallback.ResultSource.LOCALE, DataCallback.ResultSource.NET}) {
                    DataCallback.DataResult<CustomerDetailVo> result = new DataCallback.DataResult<CustomerDetailVo>();
                    result.source = source;
                    try {
                        // Both passes read the same local row and nothing is fetched from the
                        // server here; unlike getCustomer, rows marked deleted are not hidden.
                        Customer c = CustomerDaoImpl.dao.queryByServerId(serverId);
                        if (c == null) {
                            result.isError = true;
                            result.errorCode = ErrorCodes.CUSTOMER_DELETED;
                        } else {
                            CustomerDetailVo vo = CustomerDetailVo.CustomerVoFactory.fromCustomer(c);
                            long me = MoaApplication.getInstance().getCurrentUserId();
                            vo.isBoss = c.principalId == me;
                            Contact principal = ContactService.getContact(c.principalId);
                            // members lists the principal first, then followers not already
                            // present; contacts ContactService does not know are left out.
                            if (principal != null) {
                                vo.members.add(principal);
                            }
                            if (c.followIds != null) {
                                for (Long id : c.followIds) {
                                    Contact f = ContactService.getContact(id);
                                    if (f != null && !vo.members.contains(f)) {
                                        vo.members.add(f);
                                    }
                                }
                            }
                            result.data = vo;
                        }
                    } catch (SQLException e) {
                        result.isError = true;
                        result.errorCode = CallbackUtils.CODE_SQL;
                    }
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 当前用户能否查看某客户: 负责人或跟进人, 客户管理员, 或查看权限包含其负责人. 以 Boolean 回调.
     */
    public static void checkPermission(final long customerSid, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Customer c = getCustomer(customerSid);
                    if (c == null) {
                        CallbackUtils.errorCallback(callback, ErrorCodes.CUSTOMER_DELETED);
                        return;
                    }
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    // Principal or follower, or holding the CRM manager privilege, is enough; only
                    // otherwise is the viewable list scanned.
                    boolean allowed = isMine(c, me) || PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM);
                    if (!allowed) {
                        // queryViewable reads the whole table, so this fallback costs a full scan
                        // per check.
                        for (Customer v : queryViewable(me, null)) {
                            if (v.serverId == customerSid) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                    CallbackUtils.successCallback(callback, Boolean.valueOf(allowed));
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    /**
     * 群发对象: 客户列表(result.list)与客户数、收信号码数(result.data 为 SmsCustmCount)
     */
    public static void queryMassTextingTargets(final CustomerLabelDoc labels, final int custmType, final List<Long> excluded,
                                               final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long me = MoaApplication.getInstance().getCurrentUserId();
                    List<Customer> targets = massTextingTargets(labels, custmType, excluded);
                    ResultCallback.CallbackResult<SmsCustmCount> result = new ResultCallback.CallbackResult<SmsCustmCount>();
                    SmsCustmCount count = new SmsCustmCount();
                    count.customerNum = targets.size();
                    // customerNum counts target customers and receiverNum distinct mobile numbers,
                    // so the two can differ either way.
                    count.receiverNum = receivers(targets).size();
                    result.data = count;
                    List lines = new ArrayList<CustomerLineVo>();
                    for (Customer c : targets) {
                        lines.add(toLine(c, CustomerOrderField.CREATE_TIME, null, me));
                    }
                    result.list = lines;
                    // Delivered straight to onResult with both the row list and the counts filled.
                    callback.onResult(result);
                } catch (SQLException e) {
                    CallbackUtils.sqlExceptionErrorCallback(callback);
                }
            }
        });
    }

    // ------------------------------------------------------------------ 编辑历史(存服务端, 本地设置 customer_config 存一份, 每个客户一个列表, 由旧到新)

    /**
     * 字段 key 的值由 before 变为 after 时记一条改动: 新建时为 ADD(值为空不记), 修改时为 MODIFY(值相同不记)
     */
    static void addChange(List<CustomerHistoryRsp.HistoryEntry.HistoryChange> changes, String key,
                          CustomerHistoryRsp.HistoryEntry.ChangeType type, String before, String after) {
        // Nulls become empty strings, so null to empty is not a change.
        String b = before == null ? "" : before;
        String a = after == null ? "" : after;
        // ADD skips empty new values and MODIFY skips unchanged ones. E.g. MODIFY from "A St" to
        // "A St" records nothing; from null to "A St" records one change.
        if (type == CustomerHistoryRsp.HistoryEntry.ChangeType.ADD ? a.length() == 0 : a.equals(b)) {
            return;
        }
        CustomerHistoryRsp.HistoryEntry.HistoryChange change = new CustomerHistoryRsp.HistoryEntry.HistoryChange();
        change.key = key;
        change.type = type;
        // Only the new value is kept in the change.
        change.values.add(a);
        changes.add(change);
    }

    /** 客户的地图位置记入编辑历史的值: {"lat","lon","addr"}(编辑历史读其 addr); 没有位置时为 null */
    private static String historyPlace(Customer c) {
        if (!c.isLocated()) {
            return null;
        }
        // Built from a HashMap, so the key order in the JSON is not fixed.
        Map<String, Object> place = new HashMap<String, Object>();
        place.put("lat", c.latitude);
        place.put("lon", c.longitude);
        place.put("addr", c.addr);
        return GSON.toJson(place);
    }

    /** 编辑历史的请求与应答: 客户与一次编辑的改动; 应答该客户的全部历史(由旧到新) */
    static class HistoryJson {
        int result;
        long customerId;
        List<CustomerHistoryRsp.HistoryEntry.HistoryChange> changes;
        List<CustomerHistoryRsp.HistoryEntry> entries;
    }

    /**
     * 客户的编辑历史取自服务端(同事的编辑也在那里, 存一份在本地); 取不到时用本地那份
     */
    private static synchronized List<CustomerHistoryRsp.HistoryEntry> readHistory(long customerSid) {
        HistoryJson req = new HistoryJson();
        req.customerId = customerSid;
        ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_HISTORY_GET, req, HistoryJson.class);
        // A successful answer with entries replaces the cached list; otherwise the cached list, or
        // an empty one, is used.
        if (!r.isError && ((HistoryJson) r.data).entries != null) {
            configPrefs().edit().putString("history_" + customerSid, GSON.toJson(((HistoryJson) r.data).entries)).commit();
        }
        // Cached per customer under "history_" plus its server id.
        String json = configPrefs().getString("history_" + customerSid, null);
        List<CustomerHistoryRsp.HistoryEntry> list = json == null ? null
                : GSON.<List<CustomerHistoryRsp.HistoryEntry>>fromJson(json, new TypeToken<List<CustomerHistoryRsp.HistoryEntry>>() {
                }.getType());
        return list == null ? new ArrayList<CustomerHistoryRsp.HistoryEntry>() : list;
    }

    /**
     * 当前用户对客户的一次编辑记入服务端的历史(没有改动时不记; 操作人与时间由服务端填), 失败只记日志
     */
    static void recordHistory(long customerSid, List<CustomerHistoryRsp.HistoryEntry.HistoryChange> changes) {
        // An edit with no changes sends no request.
        if (changes == null || changes.isEmpty()) {
            return;
        }
        HistoryJson req = new HistoryJson();
        req.customerId = customerSid;
        req.changes = changes;
        ResultCallback.CallbackResult<?> r = request(ActionCodes.CUSTOMER_HISTORY_ADD, req, HistoryJson.class);
        if (r.isError) {
            AppLogger.log(TAG, "recordHistory " + customerSid + ": " + r.errorCode);
        }
    }

    /**
     * 客户的编辑历史, 由新到旧每页至多 count 条: lastSid 为0取最新一页, 否则取 sid 小于它的.
     * 以 CustomerHistoryRsp 在主线程回调, 其 lastSid 为下一页的游标, 没有更多时为 -1.
     */
    public static void getEditHistory(final long customerSid, final long lastSid, final int count, ResultCallback uiCallback) {
        final ResultCallback callback = LegWorkService.onMainThread(uiCallback);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<CustomerHistoryRsp.HistoryEntry> list = readHistory(customerSid);
                CustomerHistoryRsp rsp = new CustomerHistoryRsp();
                // Walks from the newest entry at the end backwards: first past entries whose sid
                // is at least lastSid, then taking up to count.
                int i = list.size() - 1;
                while (i >= 0 && lastSid > 0 && list.get(i).sid >= lastSid) {
                    i--;
                }
                for (; i >= 0 && rsp.entries.size() < count; i--) {
                    rsp.entries.add(list.get(i));
                }
                // The cursor is the sid of the last entry returned, or -1 when nothing was
                // returned or the list is used up. E.g. sids 1 to 10, lastSid 0 and count 4 give
                // 10, 9, 8, 7 with lastSid 7; the next call with 7 gives 6, 5, 4, 3.
                rsp.lastSid = i >= 0 && !rsp.entries.isEmpty() ? rsp.entries.get(rsp.entries.size() - 1).sid : -1;
                CallbackUtils.successCallback(callback, rsp);
            }
        });
    }

    /** 客户增值服务的配置项: 2 为"回访提醒"(最后跟进时间) */
    public static final int CONFIG_FOLLOWUP_TIME = 2;

    /**
     * 已查过且已开通的客户增值服务(StoreService 缓存); 没查过、查到未开通或不认识的配置项为 null,
     * 列表再向服务端查(如客户地图), 查过之后才购买的也即显示
     */
    public static ConfigureItem getConfigureItem(int key) {
        // Only CONFIG_FOLLOWUP_TIME is recognised; it maps to the follow-up module and is returned
        // only when StoreService has it cached and enabled.
        switch (key) {
            case CONFIG_FOLLOWUP_TIME:
                ConfigureItem item = StoreService.getConfigureItem(
                        ConfigureModule.CUSTM_STORE_STATUS_FOLLOWUP_TIME);
                return item != null && item.enabled ? item : null;
            default:
                return null;
        }
    }
}
