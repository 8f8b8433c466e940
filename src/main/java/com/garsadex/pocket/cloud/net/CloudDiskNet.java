/*
 * Sends cloud-disk requests to the server and turns the replies into ResultCallback calls. Each
 * public method builds an anonymous ProtoRequest and sends it with the short 66 and its own
 * ActionCodes value. getList, create, modify and delete send a Gson JSON body and parse a JSON
 * reply, and set request version 8. getFileNewHash and searchCloud exchange Wire protobuf messages
 * instead. Replies become Cloud objects through CloudDiskMapper. In the JSON replies, a top-level
 * result that is null or 0 means success, any other value goes to CallbackUtils.errorCallback, and
 * per-item failures come back in a separate fails list.
 */
package com.garsadex.pocket.cloud.net;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.pojo.Cloud.CloudType;
import com.garsadex.pocket.utils.StreamUtils;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.vo.AppVersionReq;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_CDGetFileNewHashReq;
import com.garsadex.pocket.protobuf.PB_CDGetFileNewHashRsp;
import com.garsadex.pocket.protobuf.PB_CDSearchReq;
import com.garsadex.pocket.protobuf.PB_CDSearchRsp;
import com.garsadex.pocket.protobuf.PB_CloudDisk;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudDiskNet {
    /**
     * Tag for every AppLogger line here; each full request and response JSON is logged under it.
     */
    private static final String LOG = "CloudProtobufNet";
    // ~~~~~~~~~~~~~~~~~~~~~~获取所有云盘文档~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    /**
     * 获取列表
     *
     * @param id              当前id
     * @param cloudType       所处页签
     * @param lastId          总体最近修改时间点最后一条数据id
     */
    public static void getList(final long id,
                               final CloudType cloudType,
                               final long lastId, final long count, final List<AppVersionReq> locals, final int cloudAclPerType,
                               final ResultCallback onResult) {
        // buildBody and parseResponse run inside ProtoRequest.send, so the final parameters are
        // read when the request is built, not when getList is called.
        ProtoRequest req = new ProtoRequest() {

            @Override
            public byte[] buildBody() {
                JSON_CDGetListReq req = new JSON_CDGetListReq();
                req.id = id;
                // cloudType must be non-null, because its ordinal is read here and again for the
                // flag below.
                req.cloud_disk_type = cloudType.ordinal();
                // A negative count leaves req.count unset, so the field is omitted; 0 and above
                // are sent as given.
                if (count >= 0) {
                    req.count = count;
                }
                // Paging cursor: a positive lastId is sent as a stub record holding only that id,
                // and 0 or less sends no cursor.
                if (lastId > 0) {
                    JSON_CloudDisk lastCloud = new JSON_CloudDisk();
                    lastCloud.id = lastId;
                    req.last_cd = lastCloud;
                }
                List<JSON_CloudDisk> jsonCloudDisks = new ArrayList<JSON_CloudDisk>();
                if (CollectionUtils.isNotEmpty(locals)) {
                    JSON_CloudDisk jsonCloudDisk = null;
                    // Each local entry becomes a stub carrying only id and version.
                    for (AppVersionReq appReq : locals) {
                        jsonCloudDisk = new JSON_CloudDisk();
                        jsonCloudDisk.id = appReq.id;
                        jsonCloudDisk.version = (long) appReq.version;
                        jsonCloudDisks.add(jsonCloudDisk);
                    }
                }
                // locals is always set, and Gson writes an empty list as [] when the caller has
                // none.
                req.locals = jsonCloudDisks;
                // The FILE tab always sends flag 0; every other tab sends the caller's
                // cloudAclPerType.
                if (cloudType == CloudType.FILE) {
                    req.flag = 0;
                } else {
                    req.flag = cloudAclPerType;
                }
                String jsonStr = new Gson().toJson(req);
                AppLogger.info(LOG, "[getList]req json=" + jsonStr);
                // getBytes uses the platform default charset.
                return jsonStr.getBytes();
            }

            @Override
            public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
                String content = readBody(in);
                AppLogger.info(LOG, "[getList]response json=" + content);
                JSON_CDGetListRsp rsp = null;
                try {
                    rsp = new Gson().fromJson(content, JSON_CDGetListRsp.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported as an invalid response, and so is a null parse
                    // result, which Gson gives for an empty body.
                    CallbackUtils.invalidResponseCallback(callback);
                    return;
                }
                if (rsp == null) {
                    CallbackUtils.invalidResponseCallback(callback);
                } else if (rsp.result == null || rsp.result.intValue() == 0) {
                    // On success the three lists are packed together. clouds and removedClouds are
                    // null when the reply omits cds or remove_cds, because toCloudList returns
                    // null for null input.
                    CallbackResult<CloudListResult> callbackResult = new CallbackResult<CloudListResult>();
                    CloudListResult listResult = new CloudListResult();
                    listResult.clouds = CloudDiskMapper.toCloudList(rsp.cds);
                    listResult.removedClouds = CloudDiskMapper.toCloudList(rsp.remove_cds);
                    // dels is passed through without conversion.
                    listResult.dels = rsp.dels;
                    callbackResult.data = listResult;
                    callback.onResult(callbackResult);
                } else {
                    CallbackUtils.errorCallback(callback, rsp.result.intValue());
                }
            }
        };
        // Version 8 is set on each JSON-body request; the two protobuf requests below do not call
        // setVersion.
        req.setVersion((short) 8);
        req.send((short) 66, ActionCodes.CLOUD_GET_LIST, onResult);
    }

    /**
     * Reads the whole reply body as text through StreamUtils; all four JSON parsers share it.
     */
    private static String readBody(ByteArrayInputStream in) throws IOException {
        return StreamUtils.readString(in);
    }

    // 创建云盘文件 - 单条
    public static void createCloud(Cloud cloud, ResultCallback onResult) {
        // Wraps the item in a one-element list, so a single create gets the single-item error
        // handling in createClouds.
        List<Cloud> clouds = new ArrayList<>();
        clouds.add(cloud);
        createClouds(clouds, onResult);
    }

    // 创建云盘文件 - 多条
    public static void createClouds(final List<Cloud> clouds, final ResultCallback onResult) {
        ProtoRequest req = new ProtoRequest() {

            @Override
            public byte[] buildBody() {
                JSON_CDCloudDiskCreateOrModifyReq req = new JSON_CDCloudDiskCreateOrModifyReq();
                List<JSON_CloudDisk> jsonClouds = new ArrayList<JSON_CloudDisk>();
                for (Cloud cloud : clouds) {
                    // Each Cloud goes through toJsonDisk, so an item with serverId 0 is sent
                    // without an id.
                    jsonClouds.add(CloudDiskMapper.toJsonDisk(cloud));
                }
                req.cds = jsonClouds;
                String jsonStr = new Gson().toJson(req);
                AppLogger.info(LOG, "[create]req json=" + jsonStr);

                return jsonStr.getBytes();
            }

            @Override
            public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
                Wire wire = new Wire();
                String content = readBody(in);
                AppLogger.info(LOG, "[create]response json=" + content);
                JSON_CDCloudDiskCreateOrModifyRsp rsp = null;
                try {
                    // Parsing and invalid-response handling follow getList.
                    rsp = new Gson().fromJson(content, JSON_CDCloudDiskCreateOrModifyRsp.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    CallbackUtils.invalidResponseCallback(callback);
                    return;
                }
                if (rsp == null) {
                    CallbackUtils.invalidResponseCallback(callback);
                } else if (rsp.result == null || rsp.result.intValue() == 0) {
                    // Here clouds is still the request list. When exactly one item was sent, its
                    // failure is reported as a plain error carrying that item's code instead of a
                    // result list.
                    if (clouds.size() == 1 && CollectionUtils.isNotEmpty(rsp.fails)) {
                        CallbackUtils.errorCallback(callback, rsp.fails.get(0).result.intValue());
                    } else {
                        CallbackResult<Cloud> callbackResult = new CallbackResult<Cloud>();
                        // From here on, clouds is a new local list of the returned records and
                        // hides the request list.
                        List<Cloud> clouds = CloudDiskMapper.toCloudList(rsp.cds);
                        if (clouds == null) {
                            clouds = new ArrayList<Cloud>();
                        }
                        // Each failure is added after all successes as a placeholder Cloud that
                        // holds only serverId and errorCode. For example, a reply with 2 cds and 1
                        // fail gives a list of 3, and the last one is the placeholder.
                        if (CollectionUtils.isNotEmpty(rsp.fails)) {
                            for (JSON_CDFail fail : rsp.fails) {
                                Cloud cloud = new Cloud();
                                cloud.serverId = fail.id;
                                cloud.errorCode = fail.result;
                                clouds.add(cloud);
                            }
                        }
                        // The batch result is delivered in list, not data; modifyCloud uses data.
                        callbackResult.list = clouds;
                        callback.onResult(callbackResult);
                    }
                } else {
                    CallbackUtils.errorCallback(callback, rsp.result.intValue());
                }
            }
        };
        req.setVersion((short) 8);
        req.send((short) 66, ActionCodes.CLOUD_CREATE, onResult);
    }

    // 修改云盘文件 - 单条
    public static void modifyCloud(final Cloud cloud, final ResultCallback onResult) {
        ProtoRequest req = new ProtoRequest() {

            @Override
            public byte[] buildBody() {
                JSON_CDCloudDiskCreateOrModifyReq req = new JSON_CDCloudDiskCreateOrModifyReq();
                List<JSON_CloudDisk> jsonClouds = new ArrayList<JSON_CloudDisk>();
                // Uses the same create-or-modify body as createClouds with one item; toJsonDisk
                // includes the id only when serverId is positive.
                jsonClouds.add(CloudDiskMapper.toJsonDisk(cloud));
                req.cds = jsonClouds;
                String jsonStr = new Gson().toJson(req);
                AppLogger.info(LOG, "[modify]req json=" + jsonStr);
                return jsonStr.getBytes();
            }

            @Override
            public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
                Wire wire = new Wire();
                String content = readBody(in);
                AppLogger.info(LOG, "[modify]response json=" + content);
                JSON_CDCloudDiskCreateOrModifyRsp rsp = null;
                try {
                    rsp = new Gson().fromJson(content, JSON_CDCloudDiskCreateOrModifyRsp.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    CallbackUtils.invalidResponseCallback(callback);
                    return;
                }
                if (rsp == null) {
                    CallbackUtils.invalidResponseCallback(callback);
                } else if (rsp.result == null || rsp.result.intValue() == 0) {
                    // Any per-item failure fails the whole call with the first failure's code.
                    if (CollectionUtils.isNotEmpty(rsp.fails)) {
                        CallbackUtils.errorCallback(callback, rsp.fails.get(0).result.intValue());
                    } else {
                        CallbackResult<Cloud> callbackResult = new CallbackResult<Cloud>();
                        List<Cloud> clouds = CloudDiskMapper.toCloudList(rsp.cds);
                        // A success that returns no record is reported as CLOUD_UNAVAILABLE;
                        // otherwise the first returned record is the result. The mapped list is
                        // built first but read only when cds is non-empty.
                        if (!CollectionUtils.isNotEmpty(rsp.cds)) {
                            CallbackUtils.errorCallback(callback, ErrorCodes.CLOUD_UNAVAILABLE);
                        } else {
                            callbackResult.data = clouds.get(0);
                            callback.onResult(callbackResult);
                        }
                    }
                } else {
                    CallbackUtils.errorCallback(callback, rsp.result.intValue());
                }
            }
        };
        req.setVersion((short) 8);
        req.send((short) 66, ActionCodes.CLOUD_MODIFY, onResult);
    }

    // 删除云盘文件 - 单条
    public static void deleteCloud(final long id, final ResultCallback onResult) {
        ProtoRequest req = new ProtoRequest() {

            @Override
            public byte[] buildBody() {
                // Sends the create-or-modify body with a stub holding only the id; only the
                // CLOUD_DELETE action code sets this apart from a modify.
                JSON_CDCloudDiskCreateOrModifyReq req = new JSON_CDCloudDiskCreateOrModifyReq();
                JSON_CloudDisk cloud = new JSON_CloudDisk();
                cloud.id = id;
                List<JSON_CloudDisk> jsonClouds = new ArrayList<JSON_CloudDisk>();
                jsonClouds.add(cloud);
                req.cds = jsonClouds;
                String jsonStr = new Gson().toJson(req);
                AppLogger.info(LOG, "[delete]req json=" + jsonStr);
                return jsonStr.getBytes();
            }

            @Override
            public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
                Wire wire = new Wire();
                String content = readBody(in);
                AppLogger.info(LOG, "[delete]response json=" + content);
                JSON_CDCloudDiskCreateOrModifyRsp rsp = null;
                try {
                    rsp = new Gson().fromJson(content, JSON_CDCloudDiskCreateOrModifyRsp.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    CallbackUtils.invalidResponseCallback(callback);
                    return;
                }
                if (rsp == null) {
                    CallbackUtils.invalidResponseCallback(callback);
                } else if (rsp.result == null || rsp.result.intValue() == 0) {
                    if (CollectionUtils.isNotEmpty(rsp.fails)) {
                        // ITEM_NOT_FOUND is turned into CLOUD_UNAVAILABLE, the same code
                        // modifyCloud reports when no record comes back; other failure codes pass
                        // through unchanged.
                        if (rsp.fails.get(0).result != null && rsp.fails.get(0).result.intValue() == ErrorCodes.ITEM_NOT_FOUND) {
                            CallbackUtils.errorCallback(callback, ErrorCodes.CLOUD_UNAVAILABLE);
                        } else {
                            CallbackUtils.errorCallback(callback, rsp.fails.get(0).result.intValue());
                        }
                    } else {
                        // A delete with no failures succeeds without data.
                        CallbackUtils.successNoDataCallback(callback);
                    }
                } else {
                    CallbackUtils.errorCallback(callback, rsp.result.intValue());
                }
            }
        };
        req.setVersion((short) 8);
        req.send((short) 66, ActionCodes.CLOUD_DELETE, onResult);
    }

    /**
     * 获取文件新的hash值. 如果当前hash值有效，则不返回
     */
    public static void getFileNewHash(final long id, final ResultCallback onResult) {
        ProtoRequest<PB_CDGetFileNewHashRsp> request = new ProtoRequest<PB_CDGetFileNewHashRsp>() {

            @Override
            public Message buildRequest() {
                // Only the id is sent, inside a PB_CloudDisk stub.
                PB_CDGetFileNewHashReq req = new PB_CDGetFileNewHashReq();
                req.cd = new PB_CloudDisk();
                req.cd.id = id;
                return req;
            }

            @Override
            public void onResponse(PB_CDGetFileNewHashRsp rsp) throws IOException {
                CallbackResult<Cloud> cb = new CallbackResult<Cloud>();
                cb.data = new Cloud();
                // Only a negative result counts as an error here; null, 0 or positive falls
                // through. Results go to the captured onResult directly.
                if (rsp.result != null && rsp.result < 0) {
                    CallbackUtils.errorCallback(onResult, rsp.result);
                    return;
                } else if (rsp.cd != null) {
                    // A returned cd is mapped with toCloud, which also reads its file key into
                    // hashcode.
                    cb.data = CloudDiskMapper.toCloud(rsp.cd);
                } else {
                    // No cd means no new hash, so the result holds a blank Cloud and empty is set
                    // to true.
                    cb.empty = true;
                }

                onResult.onResult(cb);
            }
        };
        request.send((short) 66, ActionCodes.CLOUD_GET_FILE_NEW_HASH, onResult);
    }

    /**
     * 搜索云盘
     */
    public static void searchCloud(final String keyword, final int count, final long prevTime, final ResultCallback onResult) {
        ProtoRequest<PB_CDSearchRsp> request = new ProtoRequest<PB_CDSearchRsp>() {

            @Override
            public Message buildRequest() {
                PB_CDSearchReq req = new PB_CDSearchReq();
                req.keyword = keyword;
                // A negative count leaves count unset, and prevTime at 0 or below sends no
                // prev_time, as for a first page.
                if (count >= 0) {
                    req.count = count;
                }
                if (prevTime > 0) {
                    req.prev_time = prevTime;
                }
                return req;
            }

            @Override
            public void onResponse(PB_CDSearchRsp rsp) throws IOException {

                List<PB_CloudDisk> cds = rsp.cds;
                List<Cloud> clouds = new ArrayList<>();
                // A null cds gives an empty list rather than null; each record goes through
                // toCloud in reply order.
                if (cds != null) {
                    for (PB_CloudDisk pbCloudDisk : cds) {
                        clouds.add(CloudDiskMapper.toCloud(pbCloudDisk));
                    }
                }
                CallbackResult<SearchPage> cb = new CallbackResult<SearchPage>();
                // The mapped list and the reply's end value are handed to SearchPage together.
                cb.data = new SearchPage(clouds, rsp.end);
                onResult.onResult(cb);
            }
        };
        request.send((short) 66, ActionCodes.CLOUD_SEARCH, onResult);
    }
}
