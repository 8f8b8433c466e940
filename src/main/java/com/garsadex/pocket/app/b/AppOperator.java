/*
 * Builds protobuf requests for the app-center module and sends each through an anonymous
 * ProtoRequest under MODULE plus one action code. Each parser reads the reply with Wire, turns it
 * into the result for the callback, and first calls failed(), which reports a non-zero result as
 * an error and stops. openApps and closeApps share sendIds. The three detail calls share
 * requestDetail and differ only in the DetailReader that picks data out of the same response type.
 * idsReq builds the id-list body used by both paths.
 */
package com.garsadex.pocket.app.b;

import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.protobuf.PB_ACApp;
import com.garsadex.pocket.protobuf.PB_ACAppDetailRsp;
import com.garsadex.pocket.protobuf.PB_ACAppFindRange;
import com.garsadex.pocket.protobuf.PB_ACAppFindReq;
import com.garsadex.pocket.protobuf.PB_ACAppFindRsp;
import com.garsadex.pocket.protobuf.PB_ACAppGetListReq;
import com.garsadex.pocket.protobuf.PB_ACAppGetListRsp;
import com.garsadex.pocket.protobuf.PB_ACAppIdsReq;
import com.garsadex.pocket.protobuf.PB_ACAppListItem;
import com.garsadex.pocket.protobuf.PB_ACH5WhiteListReq;
import com.garsadex.pocket.protobuf.PB_ACH5WhiteListRsp;
import com.garsadex.pocket.protobuf.PB_ACResultRsp;
import com.garsadex.pocket.protobuf.PB_ACWebAppIconListRsp;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用中心的网络请求（模块 MODULE）。调用在当前线程上阻塞，结果经 callback 返回；服务器应答的
 * result 不为 0 时按错误回调。
 */
public class AppOperator {

    /** 应用中心模块号 */
    public static final int MODULE = 21;

    /**
     * Each action code combines MODULE with an index from 1 to 9 through ActionCodes.build.
     * getThirdAppInfo and getAppPacketInfo both send THIRD_INFO.
     */
    public static final int GET_LIST = ActionCodes.build(MODULE, 1);
    public static final int FIND = ActionCodes.build(MODULE, 2);
    public static final int OPEN = ActionCodes.build(MODULE, 3);
    public static final int CLOSE = ActionCodes.build(MODULE, 4);
    public static final int DETAIL = ActionCodes.build(MODULE, 5);
    public static final int THIRD_INFO = ActionCodes.build(MODULE, 6);
    public static final int SET_WEB_STORE = ActionCodes.build(MODULE, 7);
    public static final int WEB_ICONS = ActionCodes.build(MODULE, 8);
    public static final int H5_WHITE_LIST = ActionCodes.build(MODULE, 9);

    /** 查找应用的每页条数 */
    private static final int PAGE_SIZE = 100;

    /**
     * Not instantiable; every entry point is static.
     */
    private AppOperator() {
    }

    /**
     * 我的应用：带上本地已开通应用的 id 与版本，返回 AppListResponse（新增、修改、删除）
     */
    public static void getAppList(List<AppVersionReq> localApps, ResultCallback callback) {
        // Each local app becomes a PB_ACApp carrying only id and version. A null localApps sends
        // an empty apps list, not a null field.
        final PB_ACAppGetListReq req = new PB_ACAppGetListReq();
        req.apps = new ArrayList<PB_ACApp>();
        if (localApps != null) {
            for (AppVersionReq local : localApps) {
                PB_ACApp app = new PB_ACApp();
                app.appid = local.id;
                app.version = local.version;
                req.apps.add(app);
            }
        }
        new ProtoRequest<PB_ACAppGetListRsp>() {
            @Override
            public Message buildRequest() {
                return req;
            }

            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                // The reply is parsed in full before the result code is checked.
                PB_ACAppGetListRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACAppGetListRsp.class);
                // On a server error the callback already has the code, so nothing more is
                // reported.
                if (failed(rsp.result, cb)) {
                    return;
                }
                CallbackUtils.successCallback(cb, toListResponse(rsp));
            }
        }.send((short) MODULE, GET_LIST, callback);
    }

    /**
     * Maps each list item to an AppListResult by its numeric type. Type 3 is a deletion that
     * carries only delId (0 when absent). Type 2 is a modification, and any other value, including
     * a null type read as 0, is an addition. Only non-deletions get an App from AppConverter.
     * Example: an item with type 2 and app X gives TYPE_MODIFY with r.app = toApp(X). A null items
     * list adds no entries.
     */
    static AppListResponse toListResponse(PB_ACAppGetListRsp rsp) {
        AppListResponse response = new AppListResponse();
        if (rsp.items != null) {
            for (PB_ACAppListItem item : rsp.items) {
                AppListResponse.AppListResult r = new AppListResponse.AppListResult();
                int type = item.type == null ? 0 : item.type.intValue();
                if (type == 3) {
                    r.type = ContactOperationOptions.TYPE_DEL;
                    r.delId = item.delid == null ? 0 : item.delid.longValue();
                } else {
                    r.type = type == 2 ? ContactOperationOptions.TYPE_MODIFY : ContactOperationOptions.TYPE_ADD;
                    r.app = AppConverter.toApp(item.app);
                }
                response.appList.add(r);
            }
        }
        return response;
    }

    /**
     * 查找应用（keyword 为空时不按名称过滤），返回 AppListPage；lastAppId 为上一页最后一个应用，
     * 第一页为 null
     */
    public static void findApps(final String keyword, final PB_ACAppFindRange range, final Long lastAppId,
                                ResultCallback callback) {
        new ProtoRequest<PB_ACAppFindRsp>() {
            @Override
            public Message buildRequest() {
                PB_ACAppFindReq req = new PB_ACAppFindReq();
                req.keyword = keyword;
                req.range = range;
                // A null lastAppId, meaning the first page, is sent as 0.
                req.lastid = lastAppId == null ? 0L : lastAppId;
                // The requested count is fixed at PAGE_SIZE, and page.pageSize below records that
                // same value.
                req.count = PAGE_SIZE;
                return req;
            }

            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                PB_ACAppFindRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACAppFindRsp.class);
                if (failed(rsp.result, cb)) {
                    return;
                }
                AppListPage page = new AppListPage();
                page.pageSize = PAGE_SIZE;
                if (rsp.apps != null) {
                    for (PB_ACApp pbApp : rsp.apps) {
                        App app = AppConverter.toApp(pbApp);
                        // Apps for which AppConverter.toApp returns null are dropped, so a page
                        // can hold fewer entries than the server sent.
                        if (app != null) {
                            page.appList.add(app);
                        }
                    }
                }
                CallbackUtils.successCallback(cb, page);
            }
        }.send((short) MODULE, FIND, callback);
    }

    /** 开通应用 */
    public static void openApps(List<Long> appIds, ResultCallback callback) {
        sendIds(OPEN, appIds, callback);
    }

    /** 关闭应用 */
    public static void closeApps(List<Long> appIds, ResultCallback callback) {
        sendIds(CLOSE, appIds, callback);
    }

    /**
     * Sends the id list under the given action. Reports success with no data, or the server's
     * error code.
     */
    private static void sendIds(int action, final List<Long> appIds, ResultCallback callback) {
        new ProtoRequest<PB_ACResultRsp>() {
            @Override
            public Message buildRequest() {
                return idsReq(appIds);
            }

            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                PB_ACResultRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACResultRsp.class);
                if (!failed(rsp.result, cb)) {
                    CallbackUtils.successNoDataCallback(cb);
                }
            }
        }.send((short) MODULE, action, callback);
    }

    private static PB_ACAppIdsReq idsReq(List<Long> appIds) {
        PB_ACAppIdsReq req = new PB_ACAppIdsReq();
        // A null list becomes an empty one. Otherwise the ids are copied into a new list, so the
        // request body does not share the caller's list object.
        req.appids = appIds == null ? new ArrayList<Long>() : new ArrayList<Long>(appIds);
        return req;
    }

    /**
     * 网页应用的地址与参数：KeyValue（key 为地址，value 为参数）
     */
    public static void getAppDetail(long appId, ResultCallback callback) {
        requestDetail(DETAIL, appId, new DetailReader() {
            @Override
            public Object read(PB_ACAppDetailRsp rsp) {
                KeyValue keyValue = new KeyValue();
                keyValue.key = rsp.url;
                keyValue.value = rsp.params;
                return keyValue;
            }
        }, callback);
    }

    /**
     * 第三方应用的安卓信息（PB_ACThirdAppAndroidInfo，没有时 data 为 null）
     */
    public static void getThirdAppInfo(long appId, ResultCallback callback) {
        requestDetail(THIRD_INFO, appId, new DetailReader() {
            @Override
            public Object read(PB_ACAppDetailRsp rsp) {
                return rsp.third;
            }
        }, callback);
    }

    /**
     * 第三方应用的包名（String，没有时 data 为 null）
     */
    public static void getAppPacketInfo(long appId, ResultCallback callback) {
        requestDetail(THIRD_INFO, appId, new DetailReader() {
            @Override
            public Object read(PB_ACAppDetailRsp rsp) {
                return rsp.third == null ? null : rsp.third.packet_name;
            }
        }, callback);
    }

    /**
     * Picks the value to report from a detail response, letting the three detail calls share one
     * request and parse path.
     */
    private interface DetailReader {
        Object read(PB_ACAppDetailRsp rsp);
    }

    /**
     * Sends a one-id request under action. On success, whatever the reader returns, null included,
     * becomes the callback data. Example: getAppPacketInfo with rsp.third absent reports success
     * with null data.
     */
    private static void requestDetail(int action, final long appId, final DetailReader reader, ResultCallback callback) {
        new ProtoRequest<PB_ACAppDetailRsp>() {
            @Override
            public Message buildRequest() {
                // The long appId is boxed into a one-element list so it reuses the same id-list
                // body as open and close.
                return idsReq(Collections.singletonList(appId));
            }

            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                PB_ACAppDetailRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACAppDetailRsp.class);
                if (!failed(rsp.result, cb)) {
                    CallbackUtils.successCallback(cb, reader.read(rsp));
                }
            }
        }.send((short) MODULE, action, callback);
    }

    /**
     * 保存收藏的网页：带 url 的为新增或修改，只带 appID 的为删除
     */
    public static void setWebAppStoreApps(final List<App> apps, ResultCallback callback) {
        // Reuses the list request message as the body, with apps converted by
        // AppConverter.toPbAppList, and sends it under SET_WEB_STORE instead of GET_LIST.
        new ProtoRequest<PB_ACResultRsp>() {
            @Override
            public Message buildRequest() {
                PB_ACAppGetListReq req = new PB_ACAppGetListReq();
                req.apps = AppConverter.toPbAppList(apps);
                return req;
            }

            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                PB_ACResultRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACResultRsp.class);
                if (!failed(rsp.result, cb)) {
                    CallbackUtils.successNoDataCallback(cb);
                }
            }
        }.send((short) MODULE, SET_WEB_STORE, callback);
    }

    /**
     * 网页应用可选的图标，结果在 list 里（Attachment）
     */
    public static void getWebAppIconList(ResultCallback callback) throws IOException {
        new ProtoRequest<PB_ACWebAppIconListRsp>() {
            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                PB_ACWebAppIconListRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACWebAppIconListRsp.class);
                if (failed(rsp.result, cb)) {
                    return;
                }
                // Icons are converted one by one in server order. A null icon list yields an empty
                // list rather than null.
                List<Attachment> icons = new ArrayList<Attachment>();
                if (rsp.icons != null) {
                    for (PB_Attachment pb : rsp.icons) {
                        icons.add(AttachmentConverter.toAttachment(pb));
                    }
                }
                // Unlike the other calls, this one fills CallbackResult.list itself and calls
                // onResult directly instead of going through CallbackUtils.
                ResultCallback.CallbackResult<Attachment> result = new ResultCallback.CallbackResult<Attachment>();
                result.list = icons;
                cb.onResult(result);
            }
        }.send((short) MODULE, WEB_ICONS, callback);
    }

    /**
     * H5白名单：带上本地版本，返回 H5WhiteListResponse
     */
    public static void getH5WhiteList(final int localVersion, ResultCallback callback) {
        new ProtoRequest<PB_ACH5WhiteListRsp>() {
            @Override
            public Message buildRequest() {
                PB_ACH5WhiteListReq req = new PB_ACH5WhiteListReq();
                // The local version is sent so the server can compare it with its own.
                req.version = localVersion;
                return req;
            }

            @Override
            public void parseResponse(java.io.ByteArrayInputStream in, ResultCallback cb) throws IOException {
                PB_ACH5WhiteListRsp rsp = new com.squareup.wire.Wire().parseFrom(in, PB_ACH5WhiteListRsp.class);
                if (!failed(rsp.result, cb)) {
                    // The server's hosts and version are passed on as received.
                    CallbackUtils.successCallback(cb, new H5WhiteListResponse(rsp.hosts, rsp.version));
                }
            }
        }.send((short) MODULE, H5_WHITE_LIST, callback);
    }

    /**
     * 应答的 result 不为 0 时按错误回调，返回 true
     */
    private static boolean failed(Integer result, ResultCallback callback) {
        // A null result counts as success. Only a non-null, non-zero code triggers errorCallback
        // with that code.
        if (result != null && result.intValue() != 0) {
            CallbackUtils.errorCallback(callback, result.intValue());
            return true;
        }
        return false;
    }
}
