/*
 * Static entry points that let screens read subscriptions from the local database, refresh them
 * from the server, change a subscription's status and keep IM conversations in step. Local reads
 * go through SubscribeDaoImpl.INSTANCE, and network calls go through SubscribeProtobufNet. The
 * network callbacks write server changes back into the local table and delete rows the server
 * reports as removed. Results come back either as CallbackResult objects filled in by those
 * callbacks or through a caller-supplied ResultCallback. When a subscription is switched to status
 * 2 or deleted, sendImNotices removes or refreshes the matching message conversation.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.message.MessageCacheService;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.service.BaseService;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sync.callback.DataHandleCallback;
import com.garsadex.pocket.subscribe.model.result.SubscribeSyncResult;
import com.garsadex.pocket.subscribe.vo.SubscribeDetailVo;
import com.garsadex.pocket.subscribe.vo.SubscribeLineRspVo;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SubscribeService extends BaseService {

    /**
     * Returns true when DataRefreshHelper reports expiry for a window of 12 * 60 * 60 * 1000 =
     * 43,200,000 ms, which is twelve hours.
     */
    public static boolean needRefresh() {

        DataRefreshHelper helper = new DataRefreshHelper();

        return helper.isExpired(12 * 60 * 60 * 1000L);
    }

    /**
     * 获取本地缓存的首页订阅全部信息
     */
    public static CallbackResult<SubscribeLineRspVo> getSubscribeLineLocal() {
        CallbackResult<SubscribeLineRspVo> callbackResult;
        try {
            List<Subscribe> subscribes = getSubscribesLocal();
            List<Subscribe> booted = new ArrayList<>();
            List<Subscribe> unbooted = new ArrayList<>();
            if (subscribes != null) {
                for (Subscribe subscribe : subscribes) {
                    // Only status 1 counts as booted; every other status goes to the unbooted
                    // list, e.g. statuses [1, 2, 3] split into one booted and two unbooted.
                    if (subscribe.status == 1) {
                        booted.add(subscribe);
                    } else {
                        unbooted.add(subscribe);
                    }
                }
            }
            callbackResult = new CallbackResult<SubscribeLineRspVo>();
            callbackResult.data = SubscribeLineRspVo.Factory.fromSubscribes(booted, unbooted);
        } catch (SQLException e) {
            e.printStackTrace();
            // A database failure yields CallbackUtils' SQL-error result instead of throwing.
            callbackResult = CallbackUtils.sqlExceptionResult();
        }
        return callbackResult;
    }

    /**
     * 同步获取远程的订阅数据
     *
     * @param localVo 本地订阅数据
     */
    public static CallbackResult<SubscribeLineRspVo> getSubscribeLineNet(SubscribeLineRspVo localVo) {
        logStart("SubscribeService", "getSubscribeLineNetSync", "");
        // 2.向服务器请求、更新
        // 2.1组织参数
        List<Subscribe> list = new ArrayList<Subscribe>();
        // Only id, version, status and time are copied from each local item, as a summary of what
        // the client already holds; a null localVo or null lists send an empty list.
        if (localVo != null) {
            if (localVo.bootedList != null) {
                for (SubscribeLineVo vo : localVo.bootedList) {
                    Subscribe subscribe = new Subscribe();
                    subscribe.subscribeId = vo.subscribeId;
                    subscribe.version = vo.version;
                    subscribe.status = vo.status;
                    subscribe.subscribeTime = vo.subscribeTime;
                    list.add(subscribe);
                }
            }
            if (localVo.unbootedList != null) {
                for (SubscribeLineVo vo : localVo.unbootedList) {
                    Subscribe subscribe = new Subscribe();
                    subscribe.subscribeId = vo.subscribeId;
                    subscribe.version = vo.version;
                    subscribe.status = vo.status;
                    subscribe.subscribeTime = vo.subscribeTime;
                    list.add(subscribe);
                }
            }
        }

        // 2.2请求远程数据
        final CallbackResult<SubscribeLineRspVo> callbackResult = new CallbackResult<SubscribeLineRspVo>();
        // GetListCallback wraps the inner callback, and its handleData writes the server's subs,
        // unsubs and deletions into the local table.
        SubscribeProtobufNet.getRecordList(list, 0, new SubscribeService.GetListCallback(
                new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> pbCallbackResult) {
                        logResult("SubscribeService", "getSubscribeLineNetSync", "SubscribeProtobufNet.getList", pbCallbackResult);
                        // On failure only the error code is copied; on success the lists are
                        // rebuilt from the local table rather than from the response, split by
                        // status 1 as in getSubscribeLineLocal.
                        if (pbCallbackResult.isError) {
                            callbackResult.isError = true;
                            callbackResult.errorCode = pbCallbackResult.errorCode;
                        } else {
                            try {
                                List<Subscribe> subscribes = getSubscribesLocal();
                                List<Subscribe> booted = new ArrayList<>();
                                List<Subscribe> unbooted = new ArrayList<>();
                                if (subscribes != null) {
                                    for (Subscribe subscribe : subscribes) {
                                        if (subscribe.status == 1) {
                                            booted.add(subscribe);
                                        } else {
                                            unbooted.add(subscribe);
                                        }
                                    }
                                }
                                callbackResult.data = SubscribeLineRspVo.Factory.fromSubscribes(booted, unbooted);
                            } catch (SQLException e) {
                                callbackResult.isError = true;
                                // A local read failure on this path is reported with error code 11
                                // rather than the SQL-error result used by getSubscribeLineLocal.
                                callbackResult.errorCode = 11;
                            }
                        }
                    }
                }));
        // The returned object is the one the callback writes into, so its fields hold the server
        // outcome once the callback has run.
        return callbackResult;
    }

    /**
     * 设置订阅状态
     */
    public static void setStatus(final long subscribeId, final int status, final ResultCallback callback) {
        logStart("SubscribeService", "setStatus", "subscribeId=" + subscribeId + ", status=" + status);
        if (nullCallback(callback)) {
            return;
        }
        // Only status 1 or 2 may be sent: non-positive ids, negative values and any other status,
        // e.g. 3, are rejected through invalidResponseCallback without a network call.
        if (subscribeId <= 0 || status < 0) {
            CallbackUtils.invalidResponseCallback(callback);
            return;
        }
        if (status != 1 &&
                status != 2) {
            CallbackUtils.invalidResponseCallback(callback);
            return;
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    SubscribeProtobufNet.setRecordStatus(subscribeId, status, new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> pbCallbackResult) {
                            logResult("SubscribeService", "setStatus",
                                    "SubscribeProtobufNet.setRecord", pbCallbackResult);
                            if (pbCallbackResult.isError) {
                                // When the server reports the record deleted, the local row is
                                // removed before the error is passed on, so later local reads no
                                // longer show it.
                                if (pbCallbackResult.errorCode == ErrorCodes.DATA_DELETED) {
                                    try {
                                        SubscribeDaoImpl.INSTANCE.deleteByServerId(Subscribe.class, subscribeId);
                                    } catch (SQLException e) {
                                        logException("SubscribeService", "setStatus",
                                                "SubscribeDaoImpl.dao.deleteByServerId", e);
                                    }
                                }
                                CallbackUtils.errorCallback(callback, pbCallbackResult.errorCode);
                            } else {
                                // For status 1 the server's subscribe time is stored with
                                // updateSubscribeTime, which also sets status 1 locally; a missing
                                // or non-positive time leaves the local row unchanged.
                                if (status == 1) {
                                    Long subscribeTime = (Long) pbCallbackResult.data;
                                    if (subscribeTime != null && subscribeTime > 0) {
                                        try {
                                            SubscribeDaoImpl.INSTANCE.updateSubscribeTime(subscribeId, subscribeTime);
                                        } catch (SQLException e) {
                                            logException("SubscribeService", "setStatus",
                                                    "SubscribeDaoImpl.dao.updateSubscribeTime", e);
                                        }
                                    }
                                } else {
                                    // For status 2 the local status is updated and the IM
                                    // conversation tied to the id is removed or refreshed; success
                                    // is still reported if the local write failed, since that
                                    // failure is only logged.
                                    try {
                                        SubscribeDaoImpl.INSTANCE.updateStatus(subscribeId, status);
                                    } catch (SQLException e) {
                                        logException("SubscribeService", "setStatus",
                                                "SubscribeDaoImpl.dao.updateSubscribeStatus", e);
                                    }
                                    List<Long> ids = new ArrayList<>();
                                    ids.add(subscribeId);
                                    sendImNotices(ids);
                                }
                                CallbackUtils.successNoDataCallback(callback);
                            }
                        }
                    });
                } catch (IOException e) {
                    logException("SubscribeService", "setStatus", "SubscribeProtobufNet.setRecord", e);
                    CallbackUtils.netExceptionErrorCallback(callback);
                }
            }
        }, callback);
    }

    /**
     * 从本地获取一条订阅的详细信息
     */
    public static CallbackResult<SubscribeDetailVo> getSubscribeDetailLocal(long subscribeId) {
        logStart("SubscribeService", "getSubscribeDetailLocalSync", "subscribeId=" + subscribeId);
        CallbackResult<SubscribeDetailVo> callbackResult;
        // Ids of 0 or less return the invalid result without touching the database.
        if (subscribeId <= 0) {
            callbackResult = CallbackUtils.invalidResult();
        } else {
            try {
                Subscribe subscribe = SubscribeDaoImpl.INSTANCE.getBySubscribeId(subscribeId);
                callbackResult = new CallbackResult<SubscribeDetailVo>();
                // 尚未同步过的订阅号本地没有记录, 详情为null, 由网络加载补上
                callbackResult.data = subscribe == null ? null : SubscribeDetailVo.Factory.fromSubscribe(subscribe);
            } catch (SQLException e) {
                logException("SubscribeService", "getSubscribeDetailLocalSync", "SubscribeDaoImpl.dao.queryBySubscribeId", e);
                callbackResult = CallbackUtils.sqlExceptionResult();
            }
        }
        return callbackResult;
    }


    /**
     * 同步从远程获取一条订阅的详细信息
     */
    public static CallbackResult<SubscribeDetailVo> getSubscribeDetailNet(final long subscribeId, final SubscribeDetailVo localVo) {
        logStart("SubscribeService", "getSubscribeDetailNetSync", "localVo=" + localVo);
        CallbackResult<SubscribeDetailVo> callbackResult;
        if (subscribeId <= 0) {
            callbackResult = CallbackUtils.invalidResult();
        } else {
            // 1.组织参数（远程更新参考本地）
            Subscribe subscribe = new Subscribe();
            subscribe.subscribeId = subscribeId;
            // Without local data, version and status are set to -1 instead of values from a local
            // copy, and subscribeTime keeps its default.
            if (localVo != null) {
                subscribe.version = localVo.version;
                subscribe.status = localVo.status;
                subscribe.subscribeTime = localVo.subscribeTime;
            } else {
                subscribe.version = -1;
                subscribe.status = -1;
            }

            // 2.远程响应处理
            try {
                callbackResult = new CallbackResult<SubscribeDetailVo>();
                final CallbackResult<SubscribeDetailVo> finalCallbackResult = callbackResult;
                SubscribeProtobufNet.getRecord(subscribe, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> pbCallbackResult) {
                        logResult("SubscribeService", "getSubscribeDetailNetSync",
                                "SubscribeProtobufNet.getRecord", pbCallbackResult);
                        if (pbCallbackResult.isError) {
                            // A DATA_DELETED reply, which getRecord raises when the server lists
                            // the id as deleted, removes the local row before the error is copied
                            // into the result.
                            if (pbCallbackResult.errorCode == ErrorCodes.DATA_DELETED) {
                                try {
                                    SubscribeDaoImpl.INSTANCE.deleteByServerId(Subscribe.class, subscribeId);
                                } catch (SQLException e) {
                                    logException("SubscribeService", "getSubscribeDetailNetSync",
                                            "SubscribeDaoImpl.dao.deleteByServerId", e);
                                }
                            }
                            finalCallbackResult.isError = true;
                            finalCallbackResult.errorCode = pbCallbackResult.errorCode;
                        } else {
                            // A returned subscription is saved locally and converted for display
                            // even if saving fails; with no data the result falls back to localVo,
                            // which is null when there was none.
                            Subscribe sub = (Subscribe) pbCallbackResult.data;
                            if (sub != null) {
                                try {
                                    SubscribeDaoImpl.INSTANCE.insertOrUpdate(sub, sub.subscribeId);
                                } catch (SQLException e) {
                                    logException("SubscribeService", "getSubscribeDetailNetSync",
                                            "SubscribeDaoImpl.dao.insertOrUpdate", e);
                                }
                                finalCallbackResult.data = SubscribeDetailVo.Factory.fromSubscribe(sub);
                            } else {
                                if (localVo != null) {
                                    finalCallbackResult.data = localVo;
                                } else {
                                    finalCallbackResult.data = null;
                                }
                            }
                        }
                    }
                });
            } catch (IOException e) {
                logException("SubscribeService", "getSubscribeDetailNetSync", "SubscribeProtobufNet.getRecord", e);
                // An IOException replaces the prepared result with the network-error result.
                callbackResult = CallbackUtils.netExceptionResult();
            }
        }
        return callbackResult;
    }

    /**
     * 获取本地缓存的全部的订阅信息
     */
    public static List<Subscribe> getSubscribesLocal() throws SQLException {
        logStart("SubscribeService", "getSubscribesLocalSync", "");
        // Rows come back after afterLoad, as an empty list rather than null when nothing matches.
        return SubscribeDaoImpl.INSTANCE.listAll();
    }

    /**
     * 获取本地缓存的已启用的或禁用的订阅信息
     */
    public static List<Subscribe> getBootedSubscribesLocal(boolean isBooted) {
        logStart("SubscribeService", "getSubscribesLocalSync", "isBooted=" + isBooted);
        List<Subscribe> subscribes = null;
        try {
            // On a database error the failure is logged and null is returned, so callers must
            // expect null as well as an empty list.
            subscribes = SubscribeDaoImpl.INSTANCE.listByBooted(isBooted);
        } catch (SQLException e) {
            logException("SubscribeService", "getSubscribesLocalSync", "SubscribeDaoImpl.dao.queryAllByBooted", e);
        }
        return subscribes;
    }

    /**
     * Null ids are skipped and non-positive ids only logged. Ids in SpecialIds.DEFAULT_TYPE_IDS
     * remove the conversation built by buildImListVo; others refresh the conversation for the sid
     * found through SubscribeAccountHelper, but only when that sid is positive.
     */
    private static void sendImNotices(List<Long> subscribeIds) {
        MessageCacheService messageService = new MessageCacheService();
        for (Long subscribeId : subscribeIds) {
            if (subscribeId != null) {
                if (subscribeId <= 0) {
                    AppLogger.error("error", "Error: subscribe subscribeId = " + subscribeId);
                } else {
                    if (SpecialIds.DEFAULT_TYPE_IDS.contains(subscribeId)) {
                        messageService.removeConversation(buildImListVo(subscribeId));
                    } else {
                        long publicAccountSid = SubscribeAccountHelper.getPublicAccountSid(subscribeId);
                        if (publicAccountSid > 0) {
                            messageService.refreshSubscriptionById(publicAccountSid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps ids 10, 6 and 7 to user-type conversation values; any other id returns null.
     */
    private static ImListVO buildImListVo(Long subscribeId) {
        ImListVO vo = null;
        if (subscribeId == 10L) {
            vo = new ImListVO();
            vo.id = 1055495L;
            vo.imType = ImListVO.ImType.USER;
        } else if (subscribeId == 6L) {
            vo = new ImListVO();
            vo.id = SpecialIds.SIXTH_SPECIAL_ID;
            vo.imType = ImListVO.ImType.USER;
        } else if (subscribeId == 7L) {
            vo = new ImListVO();
            vo.id = SpecialIds.SEVENTH_SPECIAL_ID;
            vo.imType = ImListVO.ImType.USER;
        }
        return vo;
    }

    /**
     * 将订阅号会话的未读数清零
     */
    public static void refreshSubscriptionNumber(long serverId) {
        // Sets the unread count to 0 for the subscription-number conversation with this server id;
        // a SQL error is logged and swallowed.
        MessageCacheDao cacheVoDao = new MessageCacheDao();
        try {
            cacheVoDao.updateUnReadCount(
                    serverId,
                    ImListVO.ImType.SUBSCRIPTION_NUMBER, 0);
        } catch (SQLException e) {
            AppLogger.error("exception", e);
        }
    }

    /**
     * Wraps the caller's callback; its handleData stores the data of a successful record-list
     * reply in the local table.
     */
    public static class GetListCallback extends DataHandleCallback {

        public GetListCallback(ResultCallback callback) {
            super(callback);
        }

        @Override
        public <T> void handleData(CallbackResult<T> pbCallbackResult) {
            // An error reply stores nothing locally.
            if (pbCallbackResult.isError) {
                return;
            }
            logStep("SubscribeService", "GetListCallback.handleData");
            SubscribeSyncResult result = (SubscribeSyncResult) pbCallbackResult.data;

            // subs and unsubs are merged so both kinds are written by a single batchInsertOrUpdate
            // call; empty or null lists add nothing.
            List<Subscribe> subscribes = new ArrayList<Subscribe>();

            if (CollectionUtils.isNotEmpty(result.subs)) {
                subscribes.addAll(result.subs);
            }
            if (CollectionUtils.isNotEmpty(result.unsubs)) {
                subscribes.addAll(result.unsubs);
            }

            try {
                SubscribeDaoImpl.INSTANCE.batchInsertOrUpdate(subscribes);
            } catch (SQLException e) {
                logException("SubscribeService", "GetListCallback.handleData",
                        "SubscribeDaoImpl.dao.batchInsertOrUpdate", e);
            }
            // Deletions are applied only when ids are present, and IM notices are sent for those
            // ids even if the delete threw, since that failure is only logged.
            if (CollectionUtils.isNotEmpty(result.delIds)) {
                try {
                    SubscribeDaoImpl.INSTANCE.batchDelete(result.delIds);
                } catch (SQLException e) {
                    logException("SubscribeService", "GetListCallback.handleData",
                            "SubscribeDaoImpl.dao.batchDelete", e);
                }
                sendImNotices(result.delIds);
            }
        }

    }
}
