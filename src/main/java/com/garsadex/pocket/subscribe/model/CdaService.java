/*
 * Fetches customer-analysis statistics from the server and turns them into view objects: per-day
 * timeline entries, a combined report, paged lists of new customers, communication records and
 * sales opportunities, and per-person and per-group rankings. Each public method builds one or
 * more StatisticsRequest objects and calls CdaProtobufNet or AgentNet with a ResultCallback. That
 * callback copies either the error code or the converted data into the CallbackResult holder the
 * method returns. The combined report packs up to six items into one AgentRequest, and
 * AgentResponseHandler fills a single CusAnalysisVo from the response items and delivers it in
 * onFinish. Per-person statistics are kept in a static list, so a first-page call fetches and
 * sorts them and later calls only page through that list.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.agent.cache.AgentCache;
import com.garsadex.pocket.agent.callback.AgentResponseCallback;
import com.garsadex.pocket.agent.model.AgentRequest;
import com.garsadex.pocket.agent.model.AgentResponse;
import com.garsadex.pocket.agent.net.AgentNet;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.service.BaseService;
import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.dao.CustomerOrderField;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.salesopp.dao.SalesOppDao;
import com.garsadex.pocket.salesopp.dao.SalesOppDaoHelper;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.subscribe.model.request.StatisticsOptions;
import com.garsadex.pocket.subscribe.model.request.StatisticsRequest;
import com.garsadex.pocket.subscribe.model.response.ComRecordStatistics;
import com.garsadex.pocket.subscribe.model.response.CustomerStatistics;
import com.garsadex.pocket.subscribe.model.response.PersonStatistics;
import com.garsadex.pocket.subscribe.vo.CusAnalysisVo;
import com.garsadex.pocket.subscribe.vo.GroupStatisticsLineVo;
import com.garsadex.pocket.subscribe.vo.PersonStatisticsPageVo;
import com.garsadex.pocket.subscribe.vo.TimeLineVo;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static entry points whose results pass through a CallbackResult holder. The holder is either
 * created here or replaced by a CallbackUtils result when the network call throws.
 */
public class CdaService extends BaseService {
    /**
     * Shared by every caller of getPersonStatisticsLine. It is replaced on each successful
     * first-page call (startIndex <= 0) and only read by later-page calls, so pages come from
     * whichever type, time range and filters that last first-page call used.
     */
    private static List<PersonStatistics> personStatisticsCache;

    /**
     * Returns statistics for count consecutive days that end before startTime. The returned holder
     * is the same object the getReadStatus callback writes its error or converted list into.
     */
    public static CallbackResult<TimeLineVo> getTimeLine(long startTime, int count) {
        logStart("CdaService", "getTimeLine", "startTime=" + startTime + ", count=" + count);
        ResultCallback.CallbackResult<TimeLineVo> holder = null;
        ArrayList<Long> timeList = new ArrayList<Long>();
        // A non-positive startTime means "from today". Notifications are refreshed with no
        // callback, and the server time is truncated to local midnight through DateUtils'
        // calendar.
        if (startTime <= 0L) {
            NotifyService notifyService = new NotifyService();
            notifyService.refresh((ResultCallback) null);
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTimeInMillis(ServerClock.getServerTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startTime = calendar.getTimeInMillis();
        }
        // Each step subtracts a fixed 86,400,000 ms before adding, so startTime itself is never in
        // the list. For example, midnight D with count 3 gives [D-1d, D-2d, D-3d]. A count of zero
        // or less sends an empty list.
        for (int i = 0; i < count; i++) {
            startTime -= 1000 * 3600 * 24;
            timeList.add(startTime);
        }
        try {
            logStart("CdaService", "getTimeLine", "timeList=" + timeList);
            holder = new ResultCallback.CallbackResult<TimeLineVo>();
            final ResultCallback.CallbackResult<TimeLineVo> finalHolder = holder;
            CdaProtobufNet.getReadStatus(timeList, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    CdaService.logResult("CdaService", "getTimeLine", "CdaProtobufNet.getReadStatus", result);
                    if (result.isError) {
                        finalHolder.isError = true;
                        finalHolder.errorCode = result.errorCode;
                    } else {
                        // On success the server list is treated as CustomerStatistics and
                        // converted in one pass. On error the list stays unset and only isError
                        // and errorCode are filled.
                        List<CustomerStatistics> statisticsList = (List<CustomerStatistics>)result.list;
                        finalHolder.list = TimeLineVo.Converter.convert(statisticsList);
                    }
                }
            });
        } catch (IOException e) {
            logException("CdaService", "getTimeLine", "CdaProtobufNet.getReadStatus", e);
            holder = CallbackUtils.netExceptionResult();
        }
        return holder;
    }

    /**
     * Full report with every section switched on and no group filter (gids null).
     */
    public static CallbackResult<CusAnalysisVo> getReport(long startTime, long endTime, int type) {
        return getReportWithOptions(startTime, endTime, type, null, new StatisticsOptions(true, true, true, true, true, true));
    }

    /**
     * Builds a batch AgentRequest from the sections enabled in options and sends it in one
     * AgentNet call. AgentResponseHandler assembles the CusAnalysisVo that the callback places
     * into the returned holder. If startTime is after endTime, an invalid result is returned and
     * nothing is sent.
     */
    private static CallbackResult<CusAnalysisVo> getReportWithOptions(long startTime, long endTime, int type, List<Long> gids, StatisticsOptions options) {
        logStart("CdaService", "getReport", "stime=" + DateUtils.formatTime(startTime) + ", etime=" + DateUtils.formatTime(endTime) + ", type=" + type);
        ResultCallback.CallbackResult<CusAnalysisVo> holder = null;
        if (startTime > endTime) {
            holder = CallbackUtils.invalidResult();
        } else {
            holder = new ResultCallback.CallbackResult<CusAnalysisVo>();
            List<AgentRequest.AgentRequestItem> items = new ArrayList<AgentRequest.AgentRequestItem>();
            // Customer numbers use whichItem 1, the only value for which buildAgentRequests adds
            // the cumulative total request (types 2 and 3). AgentResponseHandler relies on that
            // total to compute totalCusCount and totalCusTrend.
            if (options.customerNumbers) {
                items.add(buildCustomerNumbersItem(buildAgentRequests(startTime, endTime, type, gids, 1)));
            }
            if (options.activeCustomers) {
                // Active customers are requested only for types 2 and 3; otherwise
                // activeCusCount keeps its default.
                if (shouldIncludeBaseline(type, 1)) {
                    items.add(buildActiveCustomersItem(startTime, endTime));
                }
            }
            // The other three list-based sections share one request list built with whichItem 2,
            // so they never carry the cumulative total. Their responses are expected to hold seven
            // values, one per period.
            List<StatisticsRequest> requests = buildAgentRequests(startTime, endTime, type, gids, 2);
            if (options.comRecordTrend) {
                items.add(buildComRecordTrendItem(requests));
            }
            if (options.salesOppNumbers) {
                items.add(buildSalesOppNumbersItem(requests));
            }
            if (options.oppComRecordTrend) {
                items.add(buildOppComRecordTrendItem(requests));
            }
            // The day section depends only on startTime, not on endTime, type or gids.
            if (options.dayItem) {
                items.add(buildDayItem(startTime));
            }
            // The anonymous callback needs a final reference. It writes into this object, which is
            // the holder returned below unless the request throws.
            final ResultCallback.CallbackResult<CusAnalysisVo> finalHolder = holder;
            AgentRequest rsp = new AgentRequest();
            rsp.items = items;
            rsp.type = 20;
            try {
                // A new AgentResponseHandler is created for each request because it accumulates
                // its own CusAnalysisVo across response items.
                AgentNet.request(rsp, new AgentResponseHandler(new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        CdaService.logResult("CdaService", "getReport", "RequestAgentProtobufNet.request", result);
                        if (result.isError) {
                            finalHolder.isError = true;
                            finalHolder.errorCode = result.errorCode;
                        } else {
                            finalHolder.data = (CusAnalysisVo)result.data;
                        }
                    }
                }));
            } catch (Exception e) {
                // Any exception from AgentNet.request swaps in a fresh exception result. The
                // callback keeps writing to the earlier holder, which is then no longer returned.
                holder = CallbackUtils.exceptionResult();
            }
        }
        return holder;
    }

    /**
     * Returns one page of customers created in the time range. A positive pid limits the query to
     * that one id. A pid of zero or less sends a null pid list, so only gids and the time range
     * filter.
     */
    public static CallbackResult<CustomerLineVo> getNewCustomerLine(long startTime, long endTime, List<Long> gids, long pid, long startServerId, int count, boolean asc) {
        logStart("CdaService", "getNewCustomerLine", "stime=" + DateUtils.formatTime(startTime) + ", etime=" + DateUtils.formatTime(endTime) + ", gids=" + gids + ", pid=" + pid +
                ", startServerId=" + startServerId + ", count=" + count);
        ResultCallback.CallbackResult<CustomerLineVo> holder = null;
        List<Long> pids = null;
        if (pid > 0) {
            pids = new ArrayList<Long>();
            pids.add(pid);
        }
        try {
            holder = new ResultCallback.CallbackResult<CustomerLineVo>();
            final ResultCallback.CallbackResult<CustomerLineVo> finalHolder = holder;
            // Paging is driven by startServerId, count and asc, which are passed straight to
            // CdaProtobufNet.
            CdaProtobufNet.getNewCustomerList(new StatisticsRequest(startTime, endTime, gids, pids), startServerId, count, asc, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    CdaService.logResult("CdaService", "getNewCustomerLine", "CdaProtobufNet.getNewCustomerList", result);
                    if (result.isError) {
                        finalHolder.isError = true;
                        finalHolder.errorCode = result.errorCode;
                    } else {
                        List<Customer> customers = (List<Customer>)result.list;
                        // Customers are filled before they are cached and converted, so both the
                        // stored rows and the line view objects see the filled fields.
                        CustomerService.fillCustomers(customers);
                        try {
                            // 写入缓存
                            CustomerDaoImpl.dao.batchInsertOrUpdate(customers);
                        } catch (SQLException e) {
                            CdaService.logException("CdaService", "getNewCustomerLine", "ImplDaoInstanceFactory.getCustomerDao().batchInsertOrUpdate", e);
                        }
                        // Line view objects are built with CREATE_TIME as the order field, which
                        // matches a list of newly created customers.
                        List<CustomerLineVo> lineVos = CustomerLineVo.Converter.convert(customers, CustomerOrderField.CREATE_TIME);
                        finalHolder.list = lineVos;
                    }
                }
            });
        } catch (IOException e) {
            logException("CdaService", "getNewCustomerLine", "CdaProtobufNet.getNewCustomerList", e);
            holder = CallbackUtils.netExceptionResult();
        }
        return holder;
    }

    /**
     * Returns one page of communication records, plus legwork entries for some modules, merged
     * into line view objects. A positive pid selects the personal list call, which also receives
     * asc; the team list call takes no asc argument.
     */
    public static CallbackResult<ComRecordLineVo> getNewComRecordLine(final int recordModule, long startTime, long endTime, List<Long> gids, final long pid, long startTimeServer, int count, boolean asc) {
        logStart("CdaService", "getNewComRecordLine", "recordModule=" + recordModule + ", stime=" + DateUtils.formatTime(startTime) + ", etime=" + DateUtils.formatTime(endTime) +
                ", gids=" + gids + ", pid=" + pid + ", startTime=" + startTimeServer + ", count=" + count);
        ResultCallback.CallbackResult<ComRecordLineVo> holder = null;
        List<Long> pids = null;
        if (pid > 0) {
            pids = new ArrayList<Long>();
            pids.add(pid);
        }
        try {
            holder = new ResultCallback.CallbackResult<ComRecordLineVo>();
            final ResultCallback.CallbackResult<ComRecordLineVo> finalHolder = holder;
            ResultCallback cb = new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    // The callback is shared by both calls, so it reads pid again to log under the
                    // call that was actually made.
                    if (pid > 0) {
                        CdaService.logResult("CdaService", "getNewComRecordLine", "CdaProtobufNet.getNewComRecordPersonalList", result);
                    } else {
                        CdaService.logResult("CdaService", "getNewComRecordLine", "CdaProtobufNet.getNewComRecordList", result);
                    }
                    if (result.isError) {
                        finalHolder.isError = true;
                        finalHolder.errorCode = result.errorCode;
                    } else {
                        ComRecordStatistics statistics = (ComRecordStatistics)result.data;
                        ArrayList<ComRecord> records = new ArrayList<ComRecord>();
                        List<LegWork> legworks = new ArrayList<LegWork>();
                        ComRecordService.parseComRecords(statistics.comRecords, records);
                        // Legwork entries are parsed only for recordModule 0 or 12. For every
                        // other module the legworks list stays empty and the merge sees only
                        // communication records.
                        if (recordModule == 0 || recordModule == 12) {
                            ComRecordService.parseLegWorks(statistics.legWorks, legworks);
                        }
                        Set<Long> customerIds = new HashSet<Long>();
                        // Record customer ids are taken only when positive, while legwork customer
                        // ids below are added without that check. The set removes duplicates
                        // before loading.
                        for(ComRecord cr : records) {
                            if (cr.customerServerId > 0) {
                                customerIds.add(cr.customerServerId);
                            }
                        }
                        for(LegWork lw : legworks) {
                            customerIds.add(lw.customerId);
                        }
                        // Referenced customers are loaded before merging, so line view objects
                        // built from these records can find their customers.
                        CustomerService.loadCustomers(customerIds, false);
                        // Only module 1 records have their referenced sales opportunities loaded,
                        // again skipping non-positive ids.
                        if (recordModule == 1) {
                            Set<Long> oppIds = new HashSet<Long>();
                            for(ComRecord cr : records) {
                                if (cr.salesOppServerId > 0) {
                                    oppIds.add(cr.salesOppServerId);
                                }
                            }
                            SalesOppCounter.loadSalesOpps(oppIds, false);
                        }
                        // Records and legworks are combined by ComRecordLineVo.Builder.merge into
                        // the single list that becomes the page.
                        finalHolder.list = ComRecordLineVo.Builder.merge(records, legworks);
                    }
                }
            };
            if (pid > 0) {
                CdaProtobufNet.getNewComRecordPersonalList(recordModule, new StatisticsRequest(startTime, endTime, gids, pids), startTimeServer, count, asc, cb);
            } else {
                CdaProtobufNet.getNewComRecordList(recordModule, new StatisticsRequest(startTime, endTime, gids, pids), startTimeServer, count, cb);
            }
        } catch (IOException e) {
            if (pid > 0) {
                logException("CdaService", "getNewComRecordLine", "CdaProtobufNet.getNewComRecordPersonalList", e);
            } else {
                logException("CdaService", "getNewComRecordLine", "CdaProtobufNet.getNewComRecordList", e);
            }
            holder = CallbackUtils.netExceptionResult();
        }
        return holder;
    }

    /**
     * Returns one page of new sales opportunities with their customer attached. The page is also
     * saved to the local database before it is returned.
     */
    public static CallbackResult<SalesOpp> getNewSalesOppLine(long startTime, long endTime, List<Long> gids, long pid, long startServerId, int count, boolean asc) {
        logStart("CdaService", "getNewSalesOppLine", "stime=" + DateUtils.formatTime(startTime) + ", etime=" + DateUtils.formatTime(endTime) + ", gids=" + gids + ", pid=" + pid +
                ", startServerId=" + startServerId + ", count=" + count);
        ResultCallback.CallbackResult<SalesOpp> holder = null;
        List<Long> pids = null;
        if (pid > 0) {
            pids = new ArrayList<Long>();
            pids.add(pid);
        }
        try {
            holder = new ResultCallback.CallbackResult<SalesOpp>();
            final ResultCallback.CallbackResult<SalesOpp> finalHolder = holder;
            CdaProtobufNet.getNewSalesOppList(new StatisticsRequest(startTime, endTime, gids, pids), startServerId, count, asc, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    CdaService.logResult("CdaService", "getNewSalesOppLine", "CdaProtobufNet.getNewSalesOppList", result);
                    if (result.isError) {
                        finalHolder.isError = true;
                        finalHolder.errorCode = result.errorCode;
                    } else {
                        List<SalesOpp> opps = (List<SalesOpp>)result.list;
                        // 填充客户属性
                        Set<Long> customerIds = new HashSet<Long>();
                        // Customer ids are collected into a set, so opportunities that share a
                        // customer cause only one load.
                        for(SalesOpp so : opps) {
                            customerIds.add(so.custSid);
                        }
                        CustomerService.loadCustomers(customerIds, false);
                        // Customers are loaded first and then read back for the same ids. A null
                        // result leaves every opp.customer unset.
                        List<Customer> lastCustomers = CustomerService.getCustomers(customerIds);
                        if (lastCustomers != null) {
                            for (SalesOpp opp : opps) {
                                // Each opportunity is compared with every loaded customer by
                                // server id. If several customers match, the last one in
                                // lastCustomers wins.
                                for(Customer c : lastCustomers) {
                                    if (opp.custSid == c.serverId) {
                                        opp.customer = c;
                                    }
                                }
                            }
                        }
                        // SalesOppDaoHelper.prepare runs on each opportunity before the batch
                        // write, which stores what prepare produces.
                        for (SalesOpp opp : opps) {
                            SalesOppDaoHelper.prepare(opp);
                        }
                        try {
                            // A failed write only prints the stack trace. The opportunities are
                            // still returned to the caller.
                            SalesOppDao.getInstance().batchInsertOrUpdate(opps);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        finalHolder.list = opps;
                    }
                }
            });
        } catch (IOException e) {
            logException("CdaService", "getNewSalesOppLine", "CdaProtobufNet.getNewSalesOppList", e);
            holder = CallbackUtils.netExceptionResult();
        }
        return holder;
    }

    /**
     * Returns one page of per-person statistics sorted by total, largest first. type selects
     * customers (1), communication records of module 0 (2), sales opportunities (3) or
     * communication records of module 1 (4). Callers must request startIndex <= 0 before any later
     * page, because only that call refills personStatisticsCache.
     */
    public static CallbackResult<PersonStatisticsPageVo> getPersonStatisticsLine(int type, long startTime, long endTime, List<Long> gids, List<Long> pids, int startIndex, int count) {
        logStart("CdaService", "getPersonStatisticsLine", "stime=" + DateUtils.formatTime(startTime) + ", etime=" + DateUtils.formatTime(endTime) + ", gids=" + gids + ", pids=" + pids +
                ", startIndex=" + startIndex + ", count=" + count);
        ResultCallback.CallbackResult<PersonStatisticsPageVo> holder = null;
        try {
            holder = new ResultCallback.CallbackResult<PersonStatisticsPageVo>();
            // First page: fetch, sort and cache the full list, then slice the first count entries.
            if (startIndex <= 0) {
                final ResultCallback.CallbackResult<PersonStatisticsPageVo> finalHolder = holder;
                ResultCallback cb = new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        CdaService.logResult("CdaService", "getPersonStatisticsLine", "CdaProtobufNet.getXXXPersonStatistics", result);
                        if (result.isError) {
                            finalHolder.isError = true;
                            finalHolder.errorCode = result.errorCode;
                        } else {
                            // A null server list becomes an empty cache, so later pages and the
                            // converter never see null after a successful fetch.
                            personStatisticsCache = (List<PersonStatistics>)result.list;
                            if (personStatisticsCache == null) {
                                personStatisticsCache = new ArrayList<PersonStatistics>();
                            }
                            List<PersonStatistics> partStatistics = null;
                            if (personStatisticsCache.isEmpty()) {
                                partStatistics = new ArrayList<PersonStatistics>();
                            } else {
                                // descending by total
                                Collections.sort(personStatisticsCache, new Comparator() {
                                    // Returns -1 when d1.total is larger, which puts the larger
                                    // total first, and 0 for equal totals or the same object.
                                    public int compareStatistics(PersonStatistics d1, PersonStatistics d2) {
                                        int compareResult = 0;
                                        if(d1 != d2) {
                                            if(d1.total > d2.total) {
                                                compareResult = -1;
                                            } else if(d1.total < d2.total) {
                                                compareResult = 1;
                                            }
                                        }
                                        return compareResult;
                                    }

                                    @Override
                                    public int compare(Object o, Object o2) {
                                        return compareStatistics((PersonStatistics)o, (PersonStatistics)o2);
                                    }
                                });
                                try {
                                    // The end index is clamped to the list size. For example, 4
                                    // entries with count 10 gives subList(0, 4). A negative count
                                    // makes subList throw; the catch below then produces an empty
                                    // page.
                                    partStatistics = personStatisticsCache.subList(0, personStatisticsCache.size() >= count ? count : personStatisticsCache.size());
                                    // Contacts are synced only for the people on this page, not
                                    // for the whole cached list.
                                    CdaService.loadContacts(partStatistics);
                                } catch (Exception e) {
                                    CdaService.logException(e);
                                    partStatistics = new ArrayList<PersonStatistics>();
                                }
                            }
                            // The converter receives both the page and the full cached list, so
                            // the page view object can draw on the whole ranking as well as the
                            // visible slice.
                            finalHolder.data = PersonStatisticsPageVo.Converter.convert(partStatistics, personStatisticsCache);
                        }
                    }
                };
                // Types 2 and 4 share one call and differ only in the first argument, 0 or 1.
                switch (type) {
                    case 1:
                        CdaProtobufNet.getCustomerPersonStatistics(new StatisticsRequest(startTime, endTime, gids, pids), cb);
                        break;
                    case 2:
                        CdaProtobufNet.getComRecordPersonStatistics(0, new StatisticsRequest(startTime, endTime, gids, pids), cb);
                        break;
                    case 3:
                        CdaProtobufNet.getSalesOppPersonStatistics(new StatisticsRequest(startTime, endTime, gids, pids), cb);
                        break;
                    case 4:
                        CdaProtobufNet.getComRecordPersonStatistics(1, new StatisticsRequest(startTime, endTime, gids, pids), cb);
                        break;
                    // An unknown type sends no request and returns error code 7 immediately.
                    default:
                        holder.isError = true;
                        holder.errorCode = 7;
                }
            } else {
                // Later pages are sliced from the cache without any network call. For example, 25
                // cached entries with startIndex 20 and count 10 give subList(20, 25).
                List<PersonStatistics> partStatistics = null;
                try {
                    // If the cache is still null because no first page was fetched, or if
                    // startIndex is past the end, subList throws. The catch then returns an empty
                    // page.
                    partStatistics = personStatisticsCache.subList(startIndex, startIndex + count >= personStatisticsCache.size() ? personStatisticsCache.size() : startIndex + count);
                    loadContacts(partStatistics);
                } catch (Exception e) {
                    logException(e);
                    partStatistics = new ArrayList<PersonStatistics>();
                }
                // On this path the holder is filled synchronously, before the method returns.
                holder.data = PersonStatisticsPageVo.Converter.convert(partStatistics, personStatisticsCache);
            }
        } catch (IOException e) {
            // The log names the customer call whichever type threw.
            logException("CdaService", "getPersonStatisticsLine", "CdaProtobufNet.getCustomerPersonStatistics", e);
            holder = CallbackUtils.netExceptionResult();
        }
        return holder;
    }

    /**
     * Returns per-group statistics for the whole team: every request passes null gids and null
     * pids. type maps to the same calls and module numbers as in getPersonStatisticsLine.
     */
    public static CallbackResult<GroupStatisticsLineVo> getGroupStatisticsLine(int type, long startTime, long endTime) {
        logStart("CdaService", "getGroupStatisticsLine", "stime=" + DateUtils.formatTime(startTime) + ", etime=" + DateUtils.formatTime(endTime));
        ResultCallback.CallbackResult<GroupStatisticsLineVo> holder = null;
        try {
            holder = new ResultCallback.CallbackResult<GroupStatisticsLineVo>();
            final ResultCallback.CallbackResult<GroupStatisticsLineVo> finalHolder = holder;
            ResultCallback cb = new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    CdaService.logResult("CdaService", "getGroupStatisticsLine", "CdaProtobufNet.getXXXXGroupStatistics", result);
                    if (result.isError) {
                        finalHolder.isError = true;
                        finalHolder.errorCode = result.errorCode;
                    } else {
                        List<PersonStatistics> personStatistics = (List<PersonStatistics>)result.list;
                        // 拉取小组信息
                        CdaService.loadGroups(personStatistics);
                        // Groups are requested first, and then the statistics are converted into
                        // group line view objects.
                        finalHolder.list = GroupStatisticsLineVo.Converter.convert(personStatistics);
                    }
                }
            };
            switch (type) {
                case 1:
                    CdaProtobufNet.getCustomerGroupStatistics(new StatisticsRequest(startTime, endTime, null, null), cb);
                    break;
                case 2:
                    CdaProtobufNet.getComRecordGroupStatistics(0, new StatisticsRequest(startTime, endTime, null, null), cb);
                    break;
                case 3:
                    CdaProtobufNet.getSalesOppGroupStatistics(new StatisticsRequest(startTime, endTime, null, null), cb);
                    break;
                case 4:
                    CdaProtobufNet.getComRecordGroupStatistics(1, new StatisticsRequest(startTime, endTime, null, null), cb);
                    break;
                // An unknown type sends no request and sets error code 7 on the holder.
                default:
                    holder.isError = true;
                    holder.errorCode = 7;
            }
        } catch (IOException e) {
            logException("CdaService", "getGroupStatisticsLine", "CdaProtobufNet.getCustomerGroupStatistics", e);
            holder = CallbackUtils.netExceptionResult();
        }
        return holder;
    }

    /**
     * Collects the ids of the statistics entries into a set and asks GroupService to load them. An
     * empty or null list makes no call.
     */
    private static void loadGroups(List<PersonStatistics> personStatistics) {
        if (CollectionUtils.isNotEmpty(personStatistics)) {
            Set<Long> pids = new HashSet<Long>();
            for(PersonStatistics ps : personStatistics) {
                pids.add(ps.id);
            }
            // The load result is ignored, so a failure here does not change the statistics result.
            new GroupService().loadGroups(pids, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    // result is ignored
                }
            });
        }
    }

    /**
     * Collects the ids of one page of statistics and syncs those contacts. A null or empty page
     * makes no call.
     */
    private static void loadContacts(List<PersonStatistics> personStatistics) {
        if (CollectionUtils.isNotEmpty(personStatistics)) {
            Set<Long> pids = new HashSet<Long>();
            for(PersonStatistics ps : personStatistics) {
                pids.add(ps.id);
            }
            ContactService.syncContacts(pids);
        }
    }

    /**
     * Builds the customer-numbers item. Its request list carries the optional total and seven
     * periods that AgentResponseHandler unpacks.
     */
    private static AgentRequest.AgentRequestItem buildCustomerNumbersItem(List<StatisticsRequest> requests) {
        AgentRequest.AgentRequestItem item = new AgentRequest.AgentRequestItem();
        item.data = CdaProtobufNet.buildCustomerGetNumbers(requests);
        item.actionCode = ActionCodes.CUSTOMER_GET_NUMBERS;
        // The sid comes from AgentCache for this action code and is registered with that code
        // below. onItem needs the mapping to dispatch each response item, and it removes the entry
        // once the item is read.
        item.sid = AgentCache.getInstance().allocateSid(item.actionCode);
        AgentCache.getInstance().put(item.sid, item.actionCode);
        return item;
    }

    /**
     * Active customers are asked for over the exact range [startTime, endTime] only, with no
     * earlier periods and no group filter.
     */
    private static AgentRequest.AgentRequestItem buildActiveCustomersItem(long startTime, long endTime) {
        AgentRequest.AgentRequestItem item = new AgentRequest.AgentRequestItem();
        item.data = CdaProtobufNet.buildActiveCustomerNumbers(startTime, endTime);
        item.actionCode = ActionCodes.ACTIVE_CUSTOMER_NUMBERS;
        item.sid = AgentCache.getInstance().allocateSid(item.actionCode);
        AgentCache.getInstance().put(item.sid, item.actionCode);
        return item;
    }

    /**
     * Expects seven values back (whichItem 2 lists have no total). Only newlySalesCount and
     * newlySalesTrend come from them.
     */
    private static AgentRequest.AgentRequestItem buildSalesOppNumbersItem(List<StatisticsRequest> requests) {
        AgentRequest.AgentRequestItem item = new AgentRequest.AgentRequestItem();
        item.data = CdaProtobufNet.buildSalesOppGetNumbers(requests);
        item.actionCode = ActionCodes.SALES_OPP_GET_NUMBERS;
        item.sid = AgentCache.getInstance().allocateSid(item.actionCode);
        AgentCache.getInstance().put(item.sid, item.actionCode);
        return item;
    }

    /**
     * Module 0 trend. It shares COM_RECORD_GET_TREND with the module 1 trend, so only the sid
     * tells the two responses apart.
     */
    private static AgentRequest.AgentRequestItem buildComRecordTrendItem(List<StatisticsRequest> requests) {
        AgentRequest.AgentRequestItem item = new AgentRequest.AgentRequestItem();
        item.data = CdaProtobufNet.buildComRecordGetTrend(requests, 0);
        item.actionCode = ActionCodes.COM_RECORD_GET_TREND;
        // A fixed sid instead of an allocated one, because onItem compares it literally to route
        // the result into newlyCusRecordCount and comRecordTrend.
        item.sid = 134221825;
        AgentCache.getInstance().put(item.sid, item.actionCode);
        return item;
    }

    /**
     * Module 1 trend over the same periods as the module 0 trend.
     */
    private static AgentRequest.AgentRequestItem buildOppComRecordTrendItem(List<StatisticsRequest> requests) {
        AgentRequest.AgentRequestItem item = new AgentRequest.AgentRequestItem();
        item.data = CdaProtobufNet.buildComRecordGetTrend(requests, 1);
        item.actionCode = ActionCodes.COM_RECORD_GET_TREND;
        // Also fixed and compared literally in onItem. It must differ from the module 0 trend sid,
        // or both results would land in the same report fields.
        item.sid = 134225921;
        AgentCache.getInstance().put(item.sid, item.actionCode);
        return item;
    }

    /**
     * Builds the day-numbers item from startTime. onItem has no branch for DAY_NUMBERS, so its
     * response is read and its AgentCache entry removed without touching the report.
     */
    private static AgentRequest.AgentRequestItem buildDayItem(long startTime) {
        AgentRequest.AgentRequestItem item = new AgentRequest.AgentRequestItem();
        item.data = CdaProtobufNet.buildDayRequest(startTime);
        item.actionCode = ActionCodes.DAY_NUMBERS;
        item.sid = AgentCache.getInstance().allocateSid(item.actionCode);
        AgentCache.getInstance().put(item.sid, item.actionCode);
        return item;
    }

    /**
     * 当前时间段及其之前的6个时间段，需要时再加上从0开始到结束时间的总数请求
     */
    private static List<StatisticsRequest> buildAgentRequests(long startTime, long endTime, int type, List<Long> gids, int whichItem) {
        // Returns the optional baseline followed by seven windows of equal length. For type 1 with
        // startTime at day 10 00:00 and endTime at day 11 00:00, the windows are [10,11) first,
        // then [9,10), [8,9) and so on down to [4,5).
        List<StatisticsRequest> requests = new ArrayList<StatisticsRequest>(8);
        // Only customer numbers with type 2 or 3 get a leading [0, endTime] request, giving eight
        // requests instead of seven.
        if (shouldIncludeBaseline(type, whichItem)) {
            requests.add(new StatisticsRequest(0L, endTime, gids, null));
        }
        // The current window always comes right after the optional baseline. Response handling
        // depends on this order when it reverses the values.
        requests.add(new StatisticsRequest(startTime, endTime, gids, null));
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTimeInMillis(startTime);
        // Earlier windows keep the current window's length in milliseconds. Only their start moves
        // back by a calendar day, week or month.
        long dateInterval = endTime - startTime;
        for (int i = 0; i < 6; i++) {
            switch (type) {
                case 1:
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    break;
                case 2:
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    break;
                case 3:
                    calendar.add(Calendar.MONTH, -1);
                    break;
                // Any other type leaves the calendar unchanged, so all six earlier entries repeat
                // the current window.
                default:
                    break;
            }
            long iStartTime = calendar.getTimeInMillis();
            requests.add(new StatisticsRequest(iStartTime, iStartTime + dateInterval, gids, null));
        }
        return requests;
    }

    /**
     * True only for customer numbers (whichItem 1) with type 2 or 3. The same test decides whether
     * the active-customers item is sent.
     */
    private static boolean shouldIncludeBaseline(int type, int whichItem) {
        return whichItem == 1 && (type == 3 || type == 2);
    }

    /**
     * Receives each item of the batch response and fills one CusAnalysisVo. onFinish hands it to
     * the wrapped callback, with fields left at their defaults for any item that failed or was
     * missing. Used for one request only, since report is never reset.
     */
    static class AgentResponseHandler extends AgentResponseCallback {

        public AgentResponseHandler(ResultCallback callback) {
            this.callback = callback;
        }

        private ResultCallback callback;
        /**
         * Every onItem call writes into this object, and onFinish delivers the same instance.
         */
        private CusAnalysisVo report = new CusAnalysisVo();
        final String tag = "handleAgentRsp";
        @Override
        public void onItem(AgentResponse.AgentResponseItem item) throws IOException {
            final int actionSid = item.sid;
            byte[] rspData = item.data;
            // The action code is looked up by the item's sid and the entry is then removed. A sid
            // that is not registered falls through every branch below and leaves the report
            // unchanged.
            int actionCode = AgentCache.getInstance().getActionCode(actionSid);
            AgentCache.getInstance().remove(actionSid);
            if (actionCode == ActionCodes.CUSTOMER_GET_NUMBERS) {
                CdaService.logStart("CdaService", tag, "合并请求回调：新增客户以及客户总数");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(rspData);
                CdaProtobufNet.handleCustomerGetNumbers(inputStream, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        CdaService.logResult("CdaService", tag, "CdaProtobufNet.handleCustomerGetNumbers", result);
                        if (!result.isError) {
                            List<Long> numbers = (List<Long>)result.list;
                            if (numbers != null) {
                                // Reversed in place so the current period lands at index 6. With a
                                // baseline, [total, cur, p1..p6] becomes [p6..p1, cur, total],
                                // which puts the total at index 7.
                                Collections.reverse(numbers);
                                // With fewer than seven values no customer field is set. A
                                // seven-value list (type 1, no total) sets the count and trend but
                                // leaves totalCusCount untouched.
                                if (numbers.size() >= 7) {
                                    report.newlyCusCount = numbers.get(6);
                                    report.newlyCusTrend = numbers.subList(0, 7);
                                    if (numbers.size() >= 8) {
                                        report.totalCusCount = numbers.get(7);
                                        // The seven periods are consecutive and the newest ends
                                        // at endTime, so the total at the end of each period is
                                        // the overall total minus what was added after it.
                                        List<Long> totals = new ArrayList<Long>(Collections.nCopies(7, 0L));
                                        // Worked example: reversed numbers [1,2,3,4,5,6,7,100]
                                        // give totals [73,75,78,82,87,93,100]. Index 6 holds the
                                        // total itself, and each earlier slot subtracts the next
                                        // period's new customers.
                                        long total = report.totalCusCount;
                                        for (int i = 6; i >= 0; i--) {
                                            totals.set(i, total);
                                            total -= numbers.get(i);
                                        }
                                        report.totalCusTrend = totals;
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (actionCode == ActionCodes.COM_RECORD_GET_TREND) {
                CdaService.logStart("CdaService", tag, "合并请求回调：新增跟进记录数量");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(rspData);
                CdaProtobufNet.handleComRecordGetTrend(inputStream, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        CdaService.logResult("CdaService", tag, "CdaProtobufNet.handleComRecordGetTrend", result);
                        if (!result.isError) {
                            List<Long> numbers = (List<Long>)result.list;
                            if (numbers != null) {
                                // Reversed like the customer and sales-opportunity numbers:
                                // the requests list the current period first, so afterwards
                                // index 6 is the current period.
                                Collections.reverse(numbers);
                                if (numbers.size() >= 7) {
                                    // The sid, not the action code, picks the target fields,
                                    // because both trend items share COM_RECORD_GET_TREND.
                                    if (actionSid == 134221825) {
                                        report.newlyCusRecordCount = numbers.get(6);
                                        report.comRecordTrend = numbers.subList(0, 7);
                                    } else if (actionSid == 134225921) {
                                        report.newlySalesRecordCount = numbers.get(6);
                                        report.oppComRecordTrend = numbers.subList(0, 7);
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (actionCode == ActionCodes.SALES_OPP_GET_NUMBERS) {
                CdaService.logStart("CdaService", tag, "合并请求回调：新增销售机会数量");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(rspData);
                CdaProtobufNet.handleSalesOppGetNumbers(inputStream, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        CdaService.logResult("CdaService", tag, "CdaProtobufNet.handleSalesOppGetNumbers", result);
                        if (!result.isError) {
                            List<Long> numbers = (List<Long>)result.list;
                            if (numbers != null) {
                                Collections.reverse(numbers);
                                if (numbers.size() >= 7) {
                                    report.newlySalesCount = numbers.get(6);
                                    // The trend is a subList view backed by the reversed numbers
                                    // list.
                                    report.newlySalesTrend = numbers.subList(0, 7);
                                }
                            }
                        }
                    }
                });
            } else if (actionCode == ActionCodes.ACTIVE_CUSTOMER_NUMBERS) {
                CdaService.logStart("CdaService", tag, "合并请求回调：活跃客户数");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(rspData);
                CdaProtobufNet.handleActiveCustomerNumbers(inputStream, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        CdaService.logResult("CdaService", tag, "CdaProtobufNet.handleActiveCustomerNumbers", result);
                        if (!result.isError) {
                            // Active customers come back as a single value in result.data rather
                            // than a list.
                            Long number = (Long) result.data;
                            // A null value leaves activeCusCount at its default.
                            if (number != null) {
                                report.activeCusCount = number;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Runs after the items have been handled and always reports success with the accumulated
         * report, even if some or all items failed to parse.
         */
        @Override
        public void onFinish() {
            CallbackResult<CusAnalysisVo> result = new CallbackResult<CusAnalysisVo>();
            result.data = report;
            callback.onResult(result);
        }

        /**
         * Only a whole-request error reaches the caller as an error. Per-item errors just leave
         * the corresponding fields at their defaults.
         */
        @Override
        public void onError(int errCode) {
            CallbackUtils.errorCallback(callback, errCode);
        }
    }
}
