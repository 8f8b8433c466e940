/*
 * Encodes and decodes the protobuf messages of the statistics subscription, all sent under module
 * 30. Most calls go through ListRequest, whose subclasses fill a PB_CdaListReq and turn a
 * successful PB_CdaListRsp into a callback result; the two save calls override buildRequest to
 * send their own message but still read a list response. Calls that return a CallbackResult go
 * through await and need send to report before it returns. The build and handle pairs only produce
 * or parse PB_CdaNumbersReq and PB_CdaNumbersRsp bodies, while customers, salesOpps and toRange
 * convert between protobuf and app types for all of them.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_CdaCustomer;
import com.garsadex.pocket.protobuf.PB_CdaListReq;
import com.garsadex.pocket.protobuf.PB_CdaListRsp;
import com.garsadex.pocket.protobuf.PB_CdaNumbersReq;
import com.garsadex.pocket.protobuf.PB_CdaNumbersRsp;
import com.garsadex.pocket.protobuf.PB_CdaRange;
import com.garsadex.pocket.protobuf.PB_CdaSalesOpp;
import com.garsadex.pocket.protobuf.PB_CdaSalesStage;
import com.garsadex.pocket.protobuf.PB_CdaStat;
import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_Legwork;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.pojo.SalesStage;
import com.garsadex.pocket.subscribe.model.request.StatisticsRequest;
import com.garsadex.pocket.subscribe.model.response.ComRecordStatistics;
import com.garsadex.pocket.subscribe.model.response.CustomerStatistics;
import com.garsadex.pocket.subscribe.model.response.PersonStatistics;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 统计订阅号 (客户分析) 的网络请求. 列表类请求直接发送 (模块 30); build 与 handle 方法只编码或
 * 解析子请求的包体, 由 CdaService 装进合并请求 (AgentNet) 发送. 统计对象 kind: 1 客户, 2 跟进记录
 * (module 0 客户跟进, 1 商机跟进), 3 销售机会.
 */
public class CdaProtobufNet {

    /**
     * Module code passed to every send and used by no other module here.
     */
    private static final short MODULE = 30;

    public static final int KIND_CUSTOMER = 1;
    /**
     * Kind for follow-up record statistics, always paired with a recordModule.
     */
    static final int KIND_COM_RECORD = 2;
    public static final int KIND_SALES_OPP = 3;

    /**
     * 这些天 (当天零点) 的报表是否已读; 结果的 list 为 CustomerStatistics
     */
    public static void getReadStatus(final List<Long> timeList, ResultCallback callback) throws IOException {
        // Returns as soon as the request is sent; the result arrives through callback.
        new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                // Copied so the request holds its own list of day times.
                req.times = new ArrayList<Long>(timeList);
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                List<CustomerStatistics> list = new ArrayList<CustomerStatistics>();
                if (rsp.stats != null) {
                    for (PB_CdaStat s : rsp.stats) {
                        CustomerStatistics cs = new CustomerStatistics();
                        // Missing time or read fields become 0 and false.
                        cs.time = s.time == null ? 0 : s.time;
                        cs.read = s.read != null && s.read;
                        list.add(cs);
                    }
                }
                listCallback(callback, list);
            }
        }.send(MODULE, ActionCodes.CDA_READ_STATUS, callback);
    }

    /**
     * 时间段内新增的客户, 从 startServerId 之后 (0 为从头) 取 count 个; 结果的 list 为 Customer
     */
    public static void getNewCustomerList(final StatisticsRequest request, final long startServerId, final int count, final boolean asc, ResultCallback callback) throws IOException {
        new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                req.range = toRange(request);
                // start carries the serverId to continue after; 0 asks from the beginning.
                req.start = startServerId;
                req.count = count;
                // asc sets the sort order of the page.
                req.asc = asc;
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                listCallback(callback, customers(rsp));
            }
        }.send(MODULE, ActionCodes.CDA_NEW_CUSTOMERS, callback);
    }

    /**
     * 把新建 (serverId 为0) 或修改的客户告知服务端 (负责人、名称、地址、编号、网址、备注、位置、标签、联系人与时间), 统计与新增列表按服务端的客户计算;
     * 结果的 data 为服务端存下的客户编号, 新客户的由服务端给出
     */
    public static void saveCustomer(final Customer customer, ResultCallback callback) {
        new ListRequest() {
            @Override
            public Message buildRequest() {
                PB_CdaCustomer p = new PB_CdaCustomer();
                p.id = customer.serverId;
                p.name = customer.name;
                p.addr = customer.addr;
                p.principal_id = customer.principalId;
                p.create_time = customer.createTime;
                p.modify_time = customer.modifyTime;
                p.custmno = customer.number;
                p.websites = customer.website;
                p.introduction = customer.note;
                p.latitude = customer.latitude;
                p.longitude = customer.longitude;
                // Labels and contacts travel as the strings labelsJson and contactsJson return;
                // customers() reads them back with labelsOf and contactsOf.
                p.labels = customer.labelsJson();
                p.contacts = customer.contactsJson();
                return p;
            }

            @Override
            void fill(PB_CdaListReq req) {
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                // The result data is the id of the first customer in the response, or null when
                // none comes back.
                CallbackUtils.successCallback(callback, rsp.customers == null || rsp.customers.isEmpty() ? null : rsp.customers.get(0).id);
            }
        }.send(MODULE, ActionCodes.CUSTOMER_SAVE, callback);
    }

    /**
     * 企业已删除的客户 (kind 为 KIND_CUSTOMER, 结果的 list 为 Customer) 或销售机会 (KIND_SALES_OPP, list 为 SalesOpp)
     */
    public static void getDeletedList(final int kind, ResultCallback callback) {
        new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                // Only kind is sent, with no range or paging.
                req.kind = kind;
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                // Any kind other than KIND_SALES_OPP is read as customers.
                listCallback(callback, kind == KIND_SALES_OPP ? salesOpps(rsp) : customers(rsp));
            }
        }.send(MODULE, ActionCodes.CUSTOMER_DELETED, callback);
    }

    /**
     * 恢复企业已删除的客户或销售机会 (kind 同 getDeletedList), 跟进人换成 followers; 在调用线程上返回结果
     */
    public static ResultCallback.CallbackResult<?> restore(final int kind, final long serverId, final List<Long> followers) {
        return await(ActionCodes.CUSTOMER_RESTORE, new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                req.kind = kind;
                // The serverId to restore travels in start and the followers in range.pids; null
                // followers send an empty list.
                req.start = serverId;
                req.range = new PB_CdaRange();
                req.range.pids = followers == null ? new ArrayList<Long>() : new ArrayList<Long>(followers);
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                // Success reports the requested serverId back rather than a value from the
                // response.
                CallbackUtils.successCallback(callback, serverId);
            }
        });
    }

    /**
     * 把新建 (serverId 为0) 或修改的销售机会告知服务端 (客户、名称、金额、阶段、日期、备注与跟进人); 在调用线程上返回结果,
     * 其 data 为服务端存下的编号, 新机会的由服务端给出
     */
    public static ResultCallback.CallbackResult<?> saveSalesOpp(final SalesOpp opp) {
        return await(ActionCodes.SALES_OPP_SAVE, new ListRequest() {
            @Override
            public Message buildRequest() {
                PB_CdaSalesOpp p = new PB_CdaSalesOpp();
                p.id = opp.serverId;
                p.cust_id = opp.custSid;
                p.content = opp.content;
                p.sale_price = opp.salePrice;
                p.deadline = opp.deadline;
                p.note = opp.note;
                // Stage fields are left unset when the opportunity has no stage.
                if (opp.saleStep != null) {
                    p.step_name = opp.saleStep.name;
                    p.step_percent = opp.saleStep.percent;
                }
                p.followers = new ArrayList<Long>();
                // opp.followers must be non-null here; only each follower's pid is sent.
                for (SalesOpp.Follower f : opp.followers) {
                    p.followers.add(f.pid);
                }
                return p;
            }

            @Override
            void fill(PB_CdaListReq req) {
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                // As in saveCustomer: the id of the first returned opportunity, or null.
                CallbackUtils.successCallback(callback, rsp.opps == null || rsp.opps.isEmpty() ? null : rsp.opps.get(0).id);
            }
        });
    }

    /**
     * 服务端的销售机会: mine 时我跟进的, 否则 members (null 为全体) 跟进而我不跟进的; 在调用线程上返回结果, list 为 SalesOpp
     */
    public static ResultCallback.CallbackResult<?> getSalesOpps(final boolean mine, final List<Long> members) {
        return await(ActionCodes.SALES_OPP_LIST, new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                // module 0 asks for my opportunities and 1 for those of members; null members
                // become an empty pids list.
                req.module = mine ? 0 : 1;
                req.range = new PB_CdaRange();
                req.range.pids = members == null ? new ArrayList<Long>() : new ArrayList<Long>(members);
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                listCallback(callback, salesOpps(rsp));
            }
        });
    }

    /**
     * 企业的销售阶段; 在调用线程上返回结果, list 为 SalesStage
     */
    public static ResultCallback.CallbackResult<?> getSalesStages() {
        // Sends an empty stage list with the get action.
        return salesStages(ActionCodes.SALES_STAGES_GET, new ArrayList<SalesStage>());
    }

    /**
     * 整体替换企业的销售阶段; 在调用线程上返回结果, list 为服务端存下的阶段
     */
    public static ResultCallback.CallbackResult<?> saveSalesStages(List<SalesStage> stages) {
        return salesStages(ActionCodes.SALES_STAGES_SAVE, stages);
    }

    private static ResultCallback.CallbackResult<?> salesStages(int action, final List<SalesStage> stages) {
        return await(action, new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                // Each stage is sent with its name, percent and type.
                req.stages = new ArrayList<PB_CdaSalesStage>();
                for (SalesStage s : stages) {
                    PB_CdaSalesStage p = new PB_CdaSalesStage();
                    p.name = s.name;
                    p.percent = s.percent;
                    p.type = s.type;
                    req.stages.add(p);
                }
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                List<SalesStage> list = new ArrayList<SalesStage>();
                if (rsp.stages != null) {
                    for (PB_CdaSalesStage p : rsp.stages) {
                        SalesStage s = new SalesStage();
                        s.name = p.name;
                        // Missing percent or type become 0.
                        s.percent = p.percent == null ? 0 : p.percent;
                        s.type = p.type == null ? 0 : p.type;
                        list.add(s);
                    }
                }
                listCallback(callback, list);
            }
        });
    }

    /** 发出请求, 在调用线程上返回它的结果 */
    private static ResultCallback.CallbackResult<?> await(int action, ListRequest request) {
        // A list holds the result because the anonymous callback can only write through a final
        // reference.
        final List<ResultCallback.CallbackResult<?>> out = new ArrayList<ResultCallback.CallbackResult<?>>();
        request.send(MODULE, action, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                out.add(result);
            }
        });
        // The callback must have run inside send; if it has not, the list is empty and get(0)
        // throws IndexOutOfBoundsException.
        return out.get(0);
    }

    /**
     * 时间段内新增的销售机会; 结果的 list 为 SalesOpp
     */
    public static void getNewSalesOppList(final StatisticsRequest request, final long startServerId, final int count, final boolean asc, ResultCallback callback) throws IOException {
        new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                req.range = toRange(request);
                req.start = startServerId;
                req.count = count;
                req.asc = asc;
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                listCallback(callback, salesOpps(rsp));
            }
        }.send(MODULE, ActionCodes.CDA_NEW_SALES_OPPS, callback);
    }

    /**
     * 时间段内新增的跟进 (早于 startTime, 0 为从最新起); 结果的 data 为 ComRecordStatistics
     */
    public static void getNewComRecordList(int recordModule, StatisticsRequest request, long startTime, int count, ResultCallback callback) throws IOException {
        // The non-personal form always sends asc false.
        sendComRecords(ActionCodes.CDA_NEW_COM_RECORDS, recordModule, request, startTime, count, false, callback);
    }

    /**
     * 同 getNewComRecordList, 限于请求中的人员, asc 为真时从旧到新 (晚于 startTime)
     */
    public static void getNewComRecordPersonalList(int recordModule, StatisticsRequest request, long startTime, int count, boolean asc, ResultCallback callback) throws IOException {
        // Only the personal form passes asc through.
        sendComRecords(ActionCodes.CDA_NEW_COM_RECORDS_PERSONAL, recordModule, request, startTime, count, asc, callback);
    }

    private static void sendComRecords(int action, final int recordModule, final StatisticsRequest request, final long startTime, final int count, final boolean asc, ResultCallback callback) {
        new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                req.range = toRange(request);
                req.module = recordModule;
                req.start = startTime;
                req.count = count;
                req.asc = asc;
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                ComRecordStatistics statistics = new ComRecordStatistics();
                // The raw protobuf talks and legworks lists are passed on, with null replaced by
                // an empty list so callers can iterate them.
                statistics.comRecords = rsp.talks == null ? new ArrayList<PB_CusTalk>() : rsp.talks;
                statistics.legWorks = rsp.legworks == null ? new ArrayList<PB_Legwork>() : rsp.legworks;
                CallbackUtils.successCallback(callback, statistics);
            }
        }.send(MODULE, action, callback);
    }

    public static void getCustomerPersonStatistics(StatisticsRequest request, ResultCallback callback) throws IOException {
        // Customer and sales-opp statistics send recordModule 0; the com-record calls pass theirs
        // through.
        sendStatistics(ActionCodes.CDA_PERSON_STATISTICS, KIND_CUSTOMER, 0, request, callback);
    }

    public static void getComRecordPersonStatistics(int recordModule, StatisticsRequest request, ResultCallback callback) throws IOException {
        sendStatistics(ActionCodes.CDA_PERSON_STATISTICS, KIND_COM_RECORD, recordModule, request, callback);
    }

    public static void getSalesOppPersonStatistics(StatisticsRequest request, ResultCallback callback) throws IOException {
        sendStatistics(ActionCodes.CDA_PERSON_STATISTICS, KIND_SALES_OPP, 0, request, callback);
    }

    public static void getCustomerGroupStatistics(StatisticsRequest request, ResultCallback callback) throws IOException {
        sendStatistics(ActionCodes.CDA_GROUP_STATISTICS, KIND_CUSTOMER, 0, request, callback);
    }

    public static void getComRecordGroupStatistics(int recordModule, StatisticsRequest request, ResultCallback callback) throws IOException {
        sendStatistics(ActionCodes.CDA_GROUP_STATISTICS, KIND_COM_RECORD, recordModule, request, callback);
    }

    public static void getSalesOppGroupStatistics(StatisticsRequest request, ResultCallback callback) throws IOException {
        sendStatistics(ActionCodes.CDA_GROUP_STATISTICS, KIND_SALES_OPP, 0, request, callback);
    }

    /**
     * 按人 (CDA_PERSON_STATISTICS) 或按部门 (CDA_GROUP_STATISTICS) 的新增数; 结果的 list 为
     * PersonStatistics, id 为 pid 或 gid
     */
    private static void sendStatistics(int action, final int kind, final int recordModule, final StatisticsRequest request, ResultCallback callback) {
        new ListRequest() {
            @Override
            void fill(PB_CdaListReq req) {
                req.range = toRange(request);
                req.kind = kind;
                req.module = recordModule;
            }

            @Override
            void onList(PB_CdaListRsp rsp, ResultCallback callback) {
                List<PersonStatistics> list = new ArrayList<PersonStatistics>();
                if (rsp.stats != null) {
                    for (PB_CdaStat s : rsp.stats) {
                        PersonStatistics ps = new PersonStatistics();
                        // Missing id or total become 0.
                        ps.id = s.id == null ? 0 : s.id;
                        ps.total = s.total == null ? 0 : s.total;
                        list.add(ps);
                    }
                }
                listCallback(callback, list);
            }
        }.send(MODULE, action, callback);
    }

    // ---- 合并请求的子请求 ----

    public static byte[] buildCustomerGetNumbers(List<StatisticsRequest> requests) {
        // Customer and sales-opp number requests both send module 0, so their bodies differ only
        // in the ranges given.
        return buildNumbers(requests, 0);
    }

    public static byte[] buildSalesOppGetNumbers(List<StatisticsRequest> requests) {
        return buildNumbers(requests, 0);
    }

    public static byte[] buildComRecordGetTrend(List<StatisticsRequest> requests, int recordModule) {
        // Follow-up trends pass recordModule through to the request.
        return buildNumbers(requests, recordModule);
    }

    public static byte[] buildActiveCustomerNumbers(long startTime, long endTime) {
        // One range with null gids and pids, which toRange leaves unset.
        return buildNumbers(Collections.singletonList(new StatisticsRequest(startTime, endTime, null, null)), 0);
    }

    public static byte[] buildDayRequest(long startTime) {
        // The range spans 24 hours in milliseconds: etime is startTime plus 86,400,000, so a
        // startTime of 0 gives etime 86400000.
        return buildNumbers(Collections.singletonList(new StatisticsRequest(startTime, startTime + 24L * 3600 * 1000, null, null)), 0);
    }

    private static byte[] buildNumbers(List<StatisticsRequest> requests, int recordModule) {
        PB_CdaNumbersReq req = new PB_CdaNumbersReq();
        List<PB_CdaRange> ranges = new ArrayList<PB_CdaRange>();
        for (StatisticsRequest r : requests) {
            ranges.add(toRange(r));
        }
        // Ranges keep the order of requests, one per request.
        req.ranges = ranges;
        req.module = recordModule;
        // Returns only the encoded body; sending is left to the caller.
        return req.toByteArray();
    }

    /** 结果的 list 为每个时间段的数量, 与请求的顺序相同 */
    public static void handleCustomerGetNumbers(InputStream in, ResultCallback callback) throws IOException {
        // Customer, sales-opp and trend responses share one parser.
        handleNumbers(in, callback);
    }

    public static void handleSalesOppGetNumbers(InputStream in, ResultCallback callback) throws IOException {
        handleNumbers(in, callback);
    }

    public static void handleComRecordGetTrend(InputStream in, ResultCallback callback) throws IOException {
        handleNumbers(in, callback);
    }

    /** 结果的 data 为活跃客户数 */
    public static void handleActiveCustomerNumbers(InputStream in, ResultCallback callback) throws IOException {
        PB_CdaNumbersRsp rsp = new Wire().parseFrom(in, PB_CdaNumbersRsp.class);
        // A null result counts as success; any nonzero code goes to errorCallback.
        if (rsp.result != null && rsp.result != 0) {
            CallbackUtils.errorCallback(callback, rsp.result);
        } else {
            // The result data is the first number, or null when the list is missing or empty.
            Long number = rsp.numbers == null || rsp.numbers.isEmpty() ? null : rsp.numbers.get(0);
            CallbackUtils.successCallback(callback, number);
        }
    }

    private static void handleNumbers(InputStream in, ResultCallback callback) throws IOException {
        PB_CdaNumbersRsp rsp = new Wire().parseFrom(in, PB_CdaNumbersRsp.class);
        if (rsp.result != null && rsp.result != 0) {
            CallbackUtils.errorCallback(callback, rsp.result);
        } else {
            // A missing numbers list yields an empty list, so callers get a result marked empty
            // rather than a null list.
            listCallback(callback, rsp.numbers == null ? new ArrayList<Long>() : new ArrayList<Long>(rsp.numbers));
        }
    }

    /** 应答中的客户 */
    private static List<Customer> customers(PB_CdaListRsp rsp) {
        List<Customer> list = new ArrayList<Customer>();
        if (rsp.customers != null) {
            for (PB_CdaCustomer p : rsp.customers) {
                // 本地已有的客户保留跟进人, 只换上服务端的字段(标签与联系人也用服务端的)
                Customer c = null;
                try {
                    // Looks up each customer in the local database by serverId; a null id skips
                    // the lookup.
                    c = p.id == null ? null : CustomerDaoImpl.dao.queryByServerId(p.id);
                } catch (SQLException e) {
                    // A database error is logged and the customer is then built fresh, as if it
                    // were not stored locally.
                    AppLogger.log("CdaProtobufNet", "getNewCustomerList: " + e);
                }
                if (c == null) {
                    c = new Customer();
                }
                // The listed fields are overwritten from the response; missing numeric fields
                // become 0 and missing strings become null.
                c.serverId = p.id == null ? 0 : p.id;
                c.name = p.name;
                c.addr = p.addr;
                c.principalId = p.principal_id == null ? 0 : p.principal_id;
                c.createTime = p.create_time == null ? 0 : p.create_time;
                c.modifyTime = p.modify_time == null ? 0 : p.modify_time;
                c.number = p.custmno;
                c.website = p.websites;
                c.note = p.introduction;
                c.latitude = p.latitude == null ? 0 : p.latitude;
                c.longitude = p.longitude == null ? 0 : p.longitude;
                c.labelDoc = Customer.labelsOf(p.labels);
                c.contacts = Customer.contactsOf(p.contacts);
                list.add(c);
            }
        }
        return list;
    }

    /** 应答中的销售机会, 带上应答中有的它所属的客户 */
    private static List<SalesOpp> salesOpps(PB_CdaListRsp rsp) {
        List<SalesOpp> list = new ArrayList<SalesOpp>();
        // Customers in the same response are converted once and matched to each opportunity by
        // serverId below.
        List<Customer> customers = customers(rsp);
        if (rsp.opps != null) {
            for (PB_CdaSalesOpp p : rsp.opps) {
                SalesOpp o = new SalesOpp();
                o.serverId = p.id == null ? 0 : p.id;
                o.custSid = p.cust_id == null ? 0 : p.cust_id;
                o.content = p.content;
                o.salePrice = p.sale_price == null ? 0 : p.sale_price;
                o.deadline = p.deadline == null ? 0 : p.deadline;
                o.note = p.note;
                // No step name means no stage, even when step_percent is present.
                if (p.step_name != null) {
                    o.saleStep = new SalesStage();
                    o.saleStep.name = p.step_name;
                    o.saleStep.percent = p.step_percent == null ? 0 : p.step_percent;
                }
                o.followers = new ArrayList<SalesOpp.Follower>();
                if (p.followers != null) {
                    for (Long pid : p.followers) {
                        SalesOpp.Follower f = new SalesOpp.Follower();
                        f.pid = pid;
                        o.followers.add(f);
                    }
                }
                // The loop runs over all customers and keeps the last one whose serverId equals
                // custSid; with no match customer keeps its initial value. E.g. custSid 5 with
                // customers 3 and 5 picks the second.
                for (Customer c : customers) {
                    o.customer = c.serverId == o.custSid ? c : o.customer;
                }
                list.add(o);
            }
        }
        return list;
    }

    private static PB_CdaRange toRange(StatisticsRequest r) {
        PB_CdaRange range = new PB_CdaRange();
        range.stime = r.startTime;
        range.etime = r.endTime;
        // Null gids or pids stay unset in the range; non-null lists are copied.
        if (r.gids != null) {
            range.gids = new ArrayList<Long>(r.gids);
        }
        if (r.pids != null) {
            range.pids = new ArrayList<Long>(r.pids);
        }
        return range;
    }

    @SuppressWarnings("unchecked")
    private static void listCallback(ResultCallback callback, List<?> list) {
        ResultCallback.CallbackResult result = new ResultCallback.CallbackResult();
        result.list = list;
        // empty mirrors the list size, so an empty page still arrives as a success.
        result.empty = list.isEmpty();
        callback.onResult(result);
    }

    /**
     * 一次列表请求: 填好 PB_CdaListReq, 应答 result 为 0 时交给 onList
     */
    private abstract static class ListRequest extends ProtoRequest {

        /**
         * Sets the request fields for one call; it runs inside buildRequest.
         */
        abstract void fill(PB_CdaListReq req);

        /**
         * Called only when the result code is 0 or missing, and must deliver a result to callback.
         */
        abstract void onList(PB_CdaListRsp rsp, ResultCallback callback);

        @Override
        public Message buildRequest() {
            PB_CdaListReq req = new PB_CdaListReq();
            // fill runs each time buildRequest is called, so values are read from the captured
            // variables at that moment.
            fill(req);
            return req;
        }

        @Override
        public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
            PB_CdaListRsp rsp = new Wire().parseFrom(in, PB_CdaListRsp.class);
            // A null result counts as success; a nonzero one goes to errorCallback and onList is
            // not called.
            if (rsp.result != null && rsp.result != 0) {
                CallbackUtils.errorCallback(callback, rsp.result);
            } else {
                onList(rsp, callback);
            }
        }
    }
}
