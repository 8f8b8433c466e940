/*
 * Builds protobuf requests for subscription records and turns the server replies into
 * ResultCallback results. Each public call creates an anonymous ProtoRequest whose buildRequest
 * supplies the message and whose parseResponse decodes the reply bytes with Wire, then sends it
 * with an action code from ActionCodes. Replies carrying a non-zero result code become error
 * callbacks. Other replies are converted from protobuf to Subscribe objects through
 * SubscribeConverter before being passed on.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_FollowUpType;
import com.garsadex.pocket.protobuf.PB_SubGetRecordListReq;
import com.garsadex.pocket.protobuf.PB_SubGetRecordListRsp;
import com.garsadex.pocket.protobuf.PB_SubGetRecordsReq;
import com.garsadex.pocket.protobuf.PB_SubGetRecordsRsp;
import com.garsadex.pocket.protobuf.PB_SubSetRecordReq;
import com.garsadex.pocket.protobuf.PB_SubSetRecordRsp;
import com.garsadex.pocket.subscribe.model.result.SubscribeSyncResult;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SubscribeProtobufNet {

    /**
     * The request carries the caller's list of known subscriptions plus flag, built by
     * buildRecordListReq when ProtoRequest asks for it; decoding is shared with
     * parseRecordListRsp.
     */
    public static void getRecordList(final List<Subscribe> subscribes, final int flag,
                                     final ResultCallback callback) {

        new ProtoRequest() {

            @Override
            public Message buildRequest() {
                return buildRecordListReq(subscribes, flag);
            }

            @Override
            public void parseResponse(ByteArrayInputStream byteStream, ResultCallback pbCallback) throws IOException {
                parseRecordListRsp(byteStream, pbCallback);
            }

        }.send((short) 70, ActionCodes.SUB_GET_RECORD_LIST, callback);
    }

    public static void setRecordStatus(long subscribeId, int status,
                                       ResultCallback callback) throws IOException {

        final long finalSubscribeId = subscribeId;
        final int finalStatus = status;
        new ProtoRequest() {

            @Override
            public Message buildRequest() {
                PB_SubSetRecordReq req = new PB_SubSetRecordReq();
                req.id = finalSubscribeId;
                req.status = finalStatus;
                return req;
            }

            @Override
            public void parseResponse(ByteArrayInputStream byteStream, ResultCallback pbCallback) throws IOException {
                Wire wire = new Wire();
                PB_SubSetRecordRsp resp = wire.parseFrom(byteStream, PB_SubSetRecordRsp.class);

                Integer exceptionCode = resp.result;
                // A null result code counts as success; on success the server's sub_time becomes
                // the callback data when present, otherwise the callback gets no data, and
                // SubscribeService then stores no new time.
                if (exceptionCode != null && exceptionCode != 0) {
                    CallbackUtils.errorCallback(pbCallback, exceptionCode);
                } else if (resp.sub_time != null) {
                    CallbackUtils.successCallback(pbCallback, resp.sub_time);
                } else {
                    CallbackUtils.successNoDataCallback(pbCallback);
                }
            }
        }.send((short) 70, ActionCodes.SUB_SET_RECORD, callback);
    }

    public static void getRecord(Subscribe subscribe, ResultCallback callback)
            throws IOException {

        final Subscribe finalSubscribe = subscribe;
        new ProtoRequest() {

            @Override
            public Message buildRequest() {
                PB_SubGetRecordsReq req = new PB_SubGetRecordsReq();
                // The single subscription is wrapped in a one-element list because the request
                // message takes a list.
                List<Subscribe> subs = new ArrayList<Subscribe>();
                subs.add(finalSubscribe);
                req.subs = SubscribeConverter.toProtoList(subs);
                return req;
            }

            @Override
            public void parseResponse(ByteArrayInputStream byteStream,
                                      ResultCallback pbCallback) throws IOException {
                Wire wire = new Wire();
                PB_SubGetRecordsRsp resp = wire.parseFrom(byteStream, PB_SubGetRecordsRsp.class);

                Integer exceptionCode = resp.result;

                if (exceptionCode != null && exceptionCode != 0) {
                    CallbackUtils.errorCallback(pbCallback, exceptionCode);
                } else if (CollectionUtils.isNotEmpty(resp.del_ids)) { // 2.1说明是删除
                    CallbackUtils.errorCallback(pbCallback, ErrorCodes.DATA_DELETED);
                } else if (CollectionUtils.isNotEmpty(resp.subs)) { // 2.2说明是更新
                    List<Subscribe> sub = SubscribeConverter.fromProtoList(resp.subs);
                    CallbackUtils.successCallback(pbCallback, sub.get(0));
                } else { // 2.3说明无更新数据
                    CallbackUtils.successNoDataCallback(pbCallback);
                }
            }
        }.send((short) 70, ActionCodes.SUB_GET_RECORDS, callback);
    }

    public static Message buildRecordListReq(List<Subscribe> subscribes, int flag) {
        PB_SubGetRecordListReq req = new PB_SubGetRecordListReq();
        req.subs = SubscribeConverter.toProtoList(subscribes);
        req.flag = flag;
        return req;
    }

    public static void parseRecordListRsp(ByteArrayInputStream byteStream, ResultCallback callback)
            throws IOException {

        Wire wire = new Wire();
        PB_SubGetRecordListRsp resp = wire.parseFrom(byteStream, PB_SubGetRecordListRsp.class);

        Integer exceptionCode = resp.result;
        // A null or zero result is success; the result bundles updated subs, unsubs and deleted
        // ids and is delivered through onResult directly rather than through CallbackUtils.
        if (exceptionCode != null && exceptionCode != 0) {
            CallbackUtils.errorCallback(callback, exceptionCode);
        } else {
            SubscribeSyncResult result = new SubscribeSyncResult();
            result.subs = SubscribeConverter.fromProtoList(resp.subs);
            result.unsubs = SubscribeConverter.fromProtoList(resp.unsubs);
            result.delIds = resp.del_ids;

            CallbackResult<SubscribeSyncResult> callbackResult = new CallbackResult<SubscribeSyncResult>();
            callbackResult.data = result;
            callback.onResult(callbackResult);
        }
    }

    /**
     * Maps subType 0, 11 or 12 to customer follow-up and 1 to sales-chance follow-up; any other
     * value, e.g. 5, returns null, so callers must handle null.
     */
    public static PB_FollowUpType toFollowUpType(int subType) {
        if (subType == 0 ||
                subType == 11 ||
                subType == 12) {
            return PB_FollowUpType.CUSTOMER_FOLLOWUP;
        } else if (subType == 1) {
            return PB_FollowUpType.SALESCHANCE_FOLLOWUP;
        } else {
            return null;
        }
    }
}
